/*
 * Pages full-screen through a set of images, some of which may be videos. onCreate reads the path,
 * thumbnail and name arrays. When no path array is given, it falls back to EXTRA_FIRST_PATH alone,
 * or to no items at all. The pager opens at the first path, and the page listener updates the
 * index label. Each page decides from its file name whether it is a video, showing the thumbnail
 * and a play mark for a video. Tapping a video starts the video player, and tapping an image
 * closes the screen.
 */
package com.bravivio.android.base.activity.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.R;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.activity.BravivioVideoPlayerActivity;
import com.bravivio.android.base.utils.ImageUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;

/**
 * 查看图片：pages through EXTRA_IMAGES_PATH (urls or local paths), opening at EXTRA_FIRST_PATH, with
 * the position shown as "2/5". An item whose EXTRA_FILE_NAME ends in ".mp4" is a video: its
 * thumbnail (EXTRA_THUMB_IMAGES_PATH) is shown and a tap plays it. A tap on an image closes.
 */
public class BravivioShowImageActivity extends BravivioBaseSlidingActivity {

    /**
     * String[], thumbnails, index for index with EXTRA_IMAGES_PATH
     */
    public static final String EXTRA_THUMB_IMAGES_PATH = "EXTRA_THUMB_IMAGES_PATH";
    /**
     * String[], the images (or videos) to page through
     */
    public static final String EXTRA_IMAGES_PATH = "EXTRA_IMAGES_PATH";
    /**
     * String[], file names, index for index with EXTRA_IMAGES_PATH
     */
    public static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";
    /**
     * String, the item shown first; alone it is the only item
     */
    public static final String EXTRA_FIRST_PATH = "EXTRA_FIRST_PATH";

    /**
     * Never null after onCreate; it may be empty.
     */
    private String[] images;
    /**
     * May be null or shorter than images; every read checks the bounds first.
     */
    private String[] thumbs;
    private String[] names;
    private TextView tvIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_show_image);

        String firstPath = getIntent().getStringExtra(EXTRA_FIRST_PATH);
        images = getIntent().getStringArrayExtra(EXTRA_IMAGES_PATH);
        thumbs = getIntent().getStringArrayExtra(EXTRA_THUMB_IMAGES_PATH);
        names = getIntent().getStringArrayExtra(EXTRA_FILE_NAME);
        // A null or empty path array leaves at most one item, the first path.
        if (images == null || images.length == 0) {
            images = StringUtils.isEmpty(firstPath) ? new String[0] : new String[]{firstPath};
        }

        tvIndex = getView(R.id.android_base_show_index);
        ViewPager viewPager = getView(R.id.android_base_show_viewPager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // An unknown first path opens the first item.
        int firstIndex = Math.max(0, Arrays.asList(images).indexOf(firstPath));
        viewPager.setCurrentItem(firstIndex, false);
        // Called directly because onPageSelected does not fire when the pager is already on the
        // start page, such as index 0.
        showIndex(firstIndex);
    }

    private void showIndex(int position) {
        // Shows "2/5" at position 1 of five items, and nothing when there are no items.
        tvIndex.setText(images.length == 0 ? "" : (position + 1) + "/" + images.length);
    }

    private boolean isVideo(int position) {
        // A missing or short name array, or a null name, means the page shows an image.
        return names != null && position < names.length && names[position] != null && names[position].endsWith(".mp4");
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.android_base_item_show_image, container, false);
            ImageView imgShow = view.findViewById(R.id.android_base_show_img);
            final boolean video = isVideo(position);
            // Null when no thumbnail is given for this position; for a video, that null path is
            // what gets displayed.
            String thumb = thumbs != null && position < thumbs.length ? thumbs[position] : null;
            ImageUtils.displayImage(imgShow, ImageUtils.formatImagePath(video ? thumb : images[position]));
            view.findViewById(R.id.android_base_show_play).setVisibility(video ? View.VISIBLE : View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a video, the page's own path goes to the player as its URL.
                    if (video) {
                        Intent intent = new Intent(context, BravivioVideoPlayerActivity.class);
                        intent.putExtra(BravivioVideoPlayerActivity.EXTRA_VIDEO_URL, images[position]);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                }
            });
            // The page view itself is the key object, which is what isViewFromObject's identity
            // check expects.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
