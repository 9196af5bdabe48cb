/*
 * Lets the user pick images, and videos when EXTRA_VIDEO is set, from a four-column grid. onCreate
 * loads each MediaStore source into items, sorts the merged list, and binds the adapter. Tapping a
 * cell calls onItemClick, which either returns at once (single pick) or toggles the item in
 * checkedItems and refreshes the count button. returnResult splits checkedItems into image and
 * video paths and delivers them.
 */
package com.bravivio.android.base.activity.image;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.R;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相册：the device's images (and videos when EXTRA_VIDEO is true) from MediaStore, newest first.
 * Up to EXTRA_MAX_SELECT items are picked; with a maximum of 1 the first tap returns. The picked
 * paths go back both with setResult and as an Intent posted on EventBus, whose EXTRA_DO_ACTION is
 * the caller's action or, by default, this class's simple name.
 */
public class BravivioAlbumActivity extends BravivioBaseSlidingActivity {

    /**
     * int, how many items may be picked (default 9)
     */
    public static final String EXTRA_MAX_SELECT = AConstant.BravivioAlbumActivity.EXTRA_MAX_SELECT.name();
    /**
     * boolean, videos are listed too
     */
    public static final String EXTRA_VIDEO = AConstant.BravivioAlbumActivity.EXTRA_VIDEO.name();
    /**
     * String[], the picked images in picking order
     */
    public static final String RESULT_IMAGES_PATH = AConstant.BravivioAlbumActivity.RESULT_IMAGES_PATH.name();
    /**
     * String, the first picked image
     */
    public static final String RESULT_SINGLE_IMAGES_PATH = AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name();
    /**
     * String[], the picked videos in picking order
     */
    public static final String RESULT_VIDEO_PATH = AConstant.BravivioAlbumActivity.RESULT_VIDEO_PATH.name();

    /**
     * Used both as the grid's span count and to size each cell.
     */
    private static final int COLUMNS = 4;

    /**
     * Every loaded row, newest first; adapter positions index straight into this list.
     */
    private final List<MediaItem> items = new ArrayList<>();
    /**
     * The picks in tap order. MediaItem does not override equals, so remove and contains match by
     * object identity, and each loaded row is a distinct object.
     */
    private final List<MediaItem> checkedItems = new ArrayList<>();
    private int maxSelect;
    private TextView tvOk;
    private AlbumAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_album);
        setTitle("相册");

        // A value of 1 or less turns on single-pick mode in onItemClick.
        maxSelect = getIntent().getIntExtra(EXTRA_MAX_SELECT, 9);
        boolean withVideo = getIntent().getBooleanExtra(EXTRA_VIDEO, false);

        // Each call appends to items, so videos join the images in one list.
        loadMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        if (withVideo) {
            loadMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        }
        // Images and videos are merged into one list, newest first.
        Collections.sort(items, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                // Putting b before a gives descending order; for example, dateAdded 200 sorts
                // ahead of 100. Long.compare avoids the overflow a subtraction could cause.
                return Long.compare(b.dateAdded, a.dateAdded);
            }
        });

        RecyclerView recyclerView = getView(R.id.android_base_album_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, COLUMNS));
        adapter = new AlbumAdapter();
        recyclerView.setAdapter(adapter);

        tvOk = getView(R.id.android_base_album_ok);
        tvOk.setOnClickListener(this);
        // A single pick returns on tap, so the finish button is only for several.
        tvOk.setVisibility(maxSelect > 1 ? View.VISIBLE : View.GONE);
        // Starts at "完成(0/9)" with the button disabled under the default limit.
        showCheckedCount();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Nothing is returned while no item is checked.
        if (v.getId() == R.id.android_base_album_ok && !checkedItems.isEmpty()) {
            returnResult();
        }
    }

    private void loadMedia(Uri uri, boolean video) {
        // Column 0 is the file path and column 1 the date added, matching the getString and
        // getLong calls below.
        Cursor cursor = getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor simply adds nothing from this source.
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped.
                if (StringUtils.isNotEmpty(path)) {
                    items.add(new MediaItem(path, video, cursor.getLong(1)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void onItemClick(int position) {
        MediaItem item = items.get(position);
        // A single pick replaces any earlier choice and returns at once.
        if (maxSelect <= 1) {
            checkedItems.clear();
            checkedItems.add(item);
            returnResult();
            return;
        }
        // A successful remove means the item was already checked, so the tap unchecks it.
        // Otherwise the tap adds it, unless the limit is reached: with maxSelect 3 and three items
        // checked, a fourth tap only shows the toast.
        if (!checkedItems.remove(item)) {
            if (checkedItems.size() >= maxSelect) {
                toast("最多只能选择" + maxSelect + "个");
                return;
            }
            checkedItems.add(item);
        }
        // Only the tapped cell is rebound, which updates its check mark.
        adapter.notifyItemChanged(position);
        showCheckedCount();
    }

    private void showCheckedCount() {
        tvOk.setText("完成(" + checkedItems.size() + "/" + maxSelect + ")");
        tvOk.setEnabled(!checkedItems.isEmpty());
    }

    /**
     * The result carries the caller's extras, the action name and the picked paths.
     */
    private void returnResult() {
        List<String> images = new ArrayList<>();
        List<String> videos = new ArrayList<>();
        for (MediaItem item : checkedItems) {
            (item.video ? videos : images).add(item.path);
        }
        Intent intent = new Intent();
        // Copying the launch extras hands the caller's own keys back with the result.
        intent.putExtras(getIntent());
        intent.putExtra("EXTRA_DO_ACTION", getActionName());
        intent.putExtra(RESULT_IMAGES_PATH, images.toArray(new String[0]));
        intent.putExtra(RESULT_VIDEO_PATH, videos.toArray(new String[0]));
        // The single-image extra is set only when at least one image was picked.
        if (!images.isEmpty()) {
            intent.putExtra(RESULT_SINGLE_IMAGES_PATH, images.get(0));
        }
        setResult(RESULT_OK, intent);
        // Posting on EventBus also reaches listeners that did not start this screen for a result.
        EventBus.getDefault().post(intent);
        finish();
    }

    private static class MediaItem {
        final String path;
        final boolean video;
        final long dateAdded;

        MediaItem(String path, boolean video, long dateAdded) {
            this.path = path;
            this.video = video;
            this.dateAdded = dateAdded;
        }
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder> {

        @NonNull
        @Override
        public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.android_base_item_album, parent, false);
            // Square cells filling the width.
            view.getLayoutParams().height = (int) (DensityUtils.getWidthInPx() / COLUMNS);
            return new AlbumHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
            MediaItem item = items.get(position);
            ImageUtils.displayImage(holder.imgItem, ImageUtils.formatImagePath(item.path));
            holder.imgCheck.setVisibility(checkedItems.contains(item) ? View.VISIBLE : View.GONE);
            holder.tvVideo.setVisibility(item.video ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class AlbumHolder extends RecyclerView.ViewHolder {
        final ImageView imgItem;
        final ImageView imgCheck;
        final TextView tvVideo;

        AlbumHolder(View itemView) {
            super(itemView);
            imgItem = itemView.findViewById(R.id.android_base_album_img);
            imgCheck = itemView.findViewById(R.id.android_base_album_check);
            tvVideo = itemView.findViewById(R.id.android_base_album_video);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Taps are ignored while the holder has no adapter position.
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(position);
                    }
                }
            });
        }
    }
}
