/*
 * Shows the platform's video list as a two-column grid of cards and opens the player when a card
 * is tapped. The list widget calls getData for each page, and calls getItemViewLayout and
 * onRenderView for each row. requestData starts that cycle at page 1, and it relies on
 * onActivityCreated having wired the list first. A search bar opens the video search page in a
 * browser.
 */
package com.bravivio.wp.fragment.user;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.wp.R;
import com.bravivio.wp.activity.UserPlayVideoActivity;
import com.bravivio.wp.entity.VideoEntity;
import com.bravivio.wp.fragment.BaseFragment;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.utils.AppUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MainVideoFragment extends BaseFragment implements OnBravivioRecyclerDataListener<VideoEntity> {

    /**
     * Assigned in onActivityCreated; requestData dereferences it, so calling requestData before
     * then fails on a null reference.
     */
    private BravivioRecyclerView<VideoEntity> recyclerView;

    @Override
    public void getData(final int page, final PageDataCallBack<VideoEntity> callBack) {
        // Every page asks for list type 1 with start video id -1; only the page number changes
        // between calls.
        ServerRequest.showVideo(page, 1, -1, new SimpleHttpCallBack<List<VideoEntity>>(){
            @Override
            public void onCallBackEntity(boolean success, String msg, List<VideoEntity> entity) {
                super.onCallBackEntity(success, msg, entity);
                // Only a successful response reaches the list, so on failure loadData is never
                // called for that page.
                if (success) {
                    callBack.loadData(page, entity);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        // Auto-loading is switched off here, which makes requestData the place that asks for page
        // 1.
        recyclerView.setAutoLoad(false);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(manager);
        // This decoration pairs with the two-span grid above, because its left-margin rule assumes
        // exactly two columns.
        recyclerView.addItemDecoration(new DataItemDecoration());
        findViewById(R.id.llVideoSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.searchVideoUrl());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_video_user, null);
    }

    @Override
    public void requestData() {
        recyclerView.loadData(1);
    }

    @Override
    public void onRenderView(final VideoEntity video, int position, int bravivioViewType, BravivioViewHolder holder) {
        holder.setTextView(R.id.tvVideoTime, video.getVideoDurationStr());
        holder.setTextView(R.id.tvVideoTitle, video.getVideoTitle());
        ImageView imgVideoThumb = holder.getView(R.id.imgVideoThumb);
        // Thumbnail height follows the screen width, not the cell: on a 1080 px wide screen it is
        // (int)(0.3 × 1080) = 324 px.
        ViewUtils.setSize(imgVideoThumb, ViewGroup.LayoutParams.MATCH_PARENT, (int) (0.3 * DensityUtils.getWidthInPx()));
        String thumbUrl = AppUtils.getThumbUrl(video.getVideoFile(), true);
        // A thumbnail stored on the video wins; when it is null or empty, the URL that
        // AppUtils.getThumbUrl derived from the video file is shown.
        if(StringUtils.isNotEmpty(video.getVideoThumb())) {
            AppUtils.displayImage(imgVideoThumb, video.getVideoThumb());
        } else {
            AppUtils.displayImage(imgVideoThumb, thumbUrl);
        }

        holder.onClick(R.id.llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole entity goes to the player as a JSON string under EXTRA_START_JOB, so
                // the player side must parse it back as a VideoEntity.
                getActivity(UserPlayVideoActivity.class)
                        .putExtra(UserPlayVideoActivity.EXTRA_START_JOB, JSON.toJSONString(video))
                        .startActivity();
            }
        });

        // Visibility is set in both branches because holders are reused, and a badge left visible
        // would otherwise carry over to rows whose videoTop is not 1.
        if(video.getVideoTop() == 1) {
            holder.setVisibility(R.id.tvTop, View.VISIBLE);
        } else {
            holder.setVisibility(R.id.tvTop, View.GONE);
        }
    }

    @Override
    public int getItemViewLayout(VideoEntity video, int position, int bravivioViewType) {
        return R.layout.view_item_video;
    }

    /**
     * 两列网格的间距
     */
    public static class DataItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            // With two columns and single-span items, even adapter positions fall in the left
            // column.
            int index = parent.getChildAdapterPosition(view);
            outRect.top = DensityUtils.dip2px(8);
            outRect.right = DensityUtils.dip2px(8);
            // Every item gets 8dp above it and to its right, and left-column items also get 8dp on
            // their left. As a result the left edge, the gap between the columns and the right
            // edge all come out 8dp wide.
            if(index%2==0) {
                outRect.left = DensityUtils.dip2px(8);
            }
        }
    }
}
