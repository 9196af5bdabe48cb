/*
 * Plays a vertically paged feed of job videos, starting from one passed as a JSON extra. The list
 * snaps one item per page, and each time scrolling settles it waits 200 ms and posts "OnPlayVideo"
 * plus the visible video's id; lifecycle callbacks post pause, resume and destroy events. getData
 * requests pages keyed by the start video's id and puts the start video first on page 1. Each row
 * shows a job summary, the recruiter avatar, chat, details and report links, and a praise toggle
 * whose state lives in the icon's tag, where null means not praised.
 */
package com.bravivio.wp.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.wp.R;
import com.bravivio.wp.entity.JobEntity;
import com.bravivio.wp.entity.VideoEntity;
import com.bravivio.wp.server.ServerRequest;
import com.bravivio.wp.views.SelfVideoView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户端 视频播放
 */
public class UserPlayVideoActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<VideoEntity> {

    /**
     * Intent extra key; its value must be a VideoEntity serialized as JSON.
     */
    public static String EXTRA_START_JOB = "EXTRA_START_JOB";

    private BravivioRecyclerView<VideoEntity> recyclerView;

    /**
     * Sent as the anchor id in every page request, and matched in onRenderView to auto-play its
     * row once.
     */
    private VideoEntity startVideo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        if (getIntent() != null) {
            // A missing extra leaves startVideo null, which shows a toast and finishes the screen.
            startVideo = JSON.parseObject(getIntent().getStringExtra(EXTRA_START_JOB), VideoEntity.class);
        }
        if (startVideo == null) {
            toast("播放失败！数据无效！");
            finish();
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setAutoLoad(false);
        recyclerView.getSuperRecyclerView().setVerticalScrollBarEnabled(false);
        recyclerView.getSuperRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Every state change cancels the pending autoPlay, so only an idle state that
                // lasts 200 ms triggers playback; touching the list again within that delay
                // cancels it.
                handler.removeCallbacks(autoPlay);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.postDelayed(autoPlay, 200);
                }
            }
        });
        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView.getSuperRecyclerView());
        // Starts loading page 1, which getData answers with the start video in first place.
        recyclerView.loadData(1);
    }

    /**
     * After snapping, the first visible position is taken as the current video; id 17 posts
     * "OnPlayVideo17" for the view that holds that id.
     */
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            VideoEntity videoEntity = recyclerView.getData().get(position);
            org.greenrobot.eventbus.EventBus.getDefault().post("OnPlayVideo" + videoEntity.getVideoId());
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().post("OnDestroyVideo");
    }

    @Override
    protected void onPause() {
        super.onPause();
        org.greenrobot.eventbus.EventBus.getDefault().post("OnPauseVideo");
    }

    @Override
    protected void onResume() {
        super.onResume();
        org.greenrobot.eventbus.EventBus.getDefault().post("OnResumeVideo");
    }

    /**
     * Set once the start video's row has been told to play, so rows rendered again later never
     * auto-play a second time.
     */
    private boolean initFirst;

    @Override
    public int getItemViewLayout(final VideoEntity video, int position, int bravivioViewType) {
        return R.layout.view_item_video_play;
    }

    @Override
    public void onRenderView(final VideoEntity video, int position, int bravivioViewType, BravivioViewHolder holder) {
        final JobEntity job = video.getJob();
        holder.setTextView(R.id.tvJobTitle, job.getJobTitle());

        // Shows min and max as whole numbers, e.g. 8 and 12 give "8-12K"; an hourly salary above
        // zero replaces this with the hourly text.
        holder.setTextView(R.id.tvJobMoney, NumberUtils.formatToInt(job.getJobSalaryMin()) + "-" + NumberUtils.formatToInt(job.getJobSalaryMax()) + "K");
        if (job.getJobSalaryHour() > 0) {
            holder.setTextView(R.id.tvJobMoney, "时薪" + NumberUtils.formatToInt(job.getJobSalaryHour()) + "K");
        }
        holder.onClick(R.id.imgUserHead, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, "招聘人", ServerRequest.recruiterInfoUrl(video.getRecruiter().getRecruiterCode()));
            }
        });
        // Joined with " | ": location, then the experience minimum, then the formal-job text only
        // when getJobFormal is above zero.
        List<String> infos = new ArrayList<>();
        infos.add(job.getJobCity() + " " + job.getJobArea());
        infos.add("经验要求" + job.getJobAgeMin() + "年");
        if (job.getJobFormal() > 0) {
            infos.add(job.getJobFormalStr());
        }
        holder.setTextView(R.id.tvJobInfo, StringUtils.join(infos, " | "));
        holder.displayImage(R.id.imgUserHead, video.getRecruiter().getRecruiterHeadImg());
        final ImageView imgPraise = holder.getView(R.id.imgPraise);
        final TextView tvPraiseCount = holder.getView(R.id.tvPraiseCount);
        tvPraiseCount.setText(String.valueOf(video.getPraiseCount()));
        // The icon starts white without the Praised tag, and turns red with it only when the server
        // reports a count above zero.
        checkPraise(imgPraise, video.getVideoId());
        holder.onClick(R.id.llPraise, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means not praised, so a tap sends a praise; any tag sends a cancel.
                if (imgPraise.getTag() == null) {
                    praise(imgPraise, tvPraiseCount, video.getVideoId());
                } else {
                    cancelPraise(imgPraise, tvPraiseCount, video.getVideoId());
                }
            }
        });
        holder.onClick(R.id.imgChat, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startSingleChat(context, video.getRecruiter().getRecruiterCode());
            }
        });

        SelfVideoView selfVideoView = holder.getView(R.id.selfVideoView);
        // Rows are reused by the RecyclerView, so the player is released before it is bound to
        // this row's video.
        selfVideoView.release();
        // Keeps the text before the first "@", or the whole string if there is none, and uses it
        // for both the video and its thumbnail.
        String videoUrl = video.getVideoFile().split("@")[0];
        selfVideoView.setVideoUrl(videoUrl);
        selfVideoView.setThumbUrl(videoUrl);
        selfVideoView.setVideoId(video.getVideoId());
        // A double tap always sends a praise and never a cancel, even when the row is already
        // praised.
        selfVideoView.setOnDbClick(new Runnable() {
            @Override
            public void run() {
                praise(imgPraise, tvPraiseCount, video.getVideoId());
            }
        });
        if (!initFirst && video.getVideoId() == startVideo.getVideoId()) {
            selfVideoView.play();
            initFirst = true;
        }
        holder.onClick(R.id.llInfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.jobDetailsUrl(video.getTargetType(), video.getTargetId()));
            }
        });
        holder.onClick(R.id.llReport, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.jobReportUrl(video.getTargetType(), video.getTargetId()));
            }
        });
    }

    /**
     * Resets to white with no tag before the request, so a reused row does not keep the red state
     * of the video it showed before.
     */
    private void checkPraise(final ImageView imgPraise, int videoId) {
        Drawable drawable = imgPraise.getDrawable();
        drawable = ImageUtils.tintDrawable(drawable, ColorStateList.valueOf(Color.WHITE));
        imgPraise.setImageDrawable(drawable);
        imgPraise.setTag(null);
        ServerRequest.checkPraiseVideo(videoId, new SimpleHttpCallBack<Integer>() {
            @Override
            public void onCallBackEntity(boolean success, String message, Integer count) {
                super.onCallBackEntity(success, message, count);
                if (success && NumberUtils.formatToInt(count) > 0) {
                    Drawable drawable = imgPraise.getDrawable();
                    drawable = ImageUtils.tintDrawable(drawable, ColorStateList.valueOf(Color.RED));
                    imgPraise.setImageDrawable(drawable);
                    imgPraise.setTag("Praised");
                }
            }
        });
    }

    /**
     * On success the icon turns white, the tag is cleared and the count shown drops by one, read
     * back from the text, so "5" becomes "4".
     */
    private void cancelPraise(final ImageView imgPraise, final TextView tvPraiseCount, int videoId) {
        ServerRequest.delPraiseVideo(videoId, new SimpleHttpCallBack<Integer>() {
            @Override
            public void onCallBackEntity(boolean success, String message, Integer count) {
                super.onCallBackEntity(success, message, count);
                if (success) {
                    Drawable drawable = imgPraise.getDrawable();
                    drawable = ImageUtils.tintDrawable(drawable, ColorStateList.valueOf(Color.WHITE));
                    imgPraise.setImageDrawable(drawable);
                    imgPraise.setTag(null);
                    tvPraiseCount.setText(String.valueOf(NumberUtils.formatToInt(tvPraiseCount.getText()) - 1));
                }
            }
        });
    }

    /**
     * Overrides onCallBack rather than onCallBackEntity since no reply body is used; on success
     * the icon turns red, is tagged Praised and the count goes up by one, e.g. "4" to "5".
     */
    private void praise(final ImageView imgPraise, final TextView tvPraiseCount, int videoId) {
        ServerRequest.praiseVideo(videoId, new SimpleHttpCallBack<Object>() {
            @Override
            public void onCallBack(boolean success, String message, Object data) {
                super.onCallBack(success, message, data);
                if (success) {
                    Drawable drawable = imgPraise.getDrawable();
                    drawable = ImageUtils.tintDrawable(drawable, ColorStateList.valueOf(Color.RED));
                    imgPraise.setImageDrawable(drawable);
                    imgPraise.setTag("Praised");
                    tvPraiseCount.setText(String.valueOf(NumberUtils.formatToInt(tvPraiseCount.getText()) + 1));
                }
            }
        });

    }

    /**
     * Requests the given page with 1 and the start video's id; page 1 gets the start video put at
     * index 0 so playback opens on it, and a failure shows the message and ends loading through
     * loadDone.
     */
    @Override
    public void getData(final int page, final PageDataCallBack<VideoEntity> pageDataCallBack) {
        if (startVideo == null) {
            toast("播放失败！数据无效！");
            finish();
            return;
        }
        ServerRequest.showVideo(page, 1, startVideo.getVideoId(), new SimpleHttpCallBack<List<VideoEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<VideoEntity> videoEntities) {
                super.onCallBackEntity(success, message, videoEntities);
                if (success) {
                    if (page == 1) {
                        videoEntities.add(0, startVideo);
                    }
                    pageDataCallBack.loadData(page, videoEntities);
                } else {
                    toast(message);
                    pageDataCallBack.loadDone();
                }
            }
        });
    }
}
