/*
 * A list-row video player that shows a cover image until the first frame renders, with playback
 * driven by string events on the default EventBus. The view registers on attach, and on detach it
 * unregisters and releases, so a recycled row keeps no player. play() builds one SimpleExoPlayer
 * on first use, pointed at the proxied URL, and release() tears it down and brings the cover back.
 * The current flag marks the view last asked to play, so a resume event restarts only that one.
 */
package com.bravivio.wp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.utils.AppUtils;
import com.bravivio.wp.utils.LikeViewHelper;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 视频播放控件：先显示封面，播放地址经视频缓存（WPApplication.getProxy）。
 * 事件 "OnPlayVideo"+视频ID 播放本视频，其他视频的该事件使本视频暂停；"OnPauseVideo" 暂停，
 * "OnResumeVideo" 继续播放当前视频，"OnDestroyVideo" 释放播放器。双击显示点赞动画并执行 onDbClick。
 */
public class SelfVideoView extends RelativeLayout {

    private final PlayerView playerView;
    private final ImageView imgThumb;
    private final GestureDetector gestureDetector;

    private SimpleExoPlayer player;
    private String videoUrl;
    private int videoId;
    private Runnable onDbClick;

    /**
     * 本视频是当前播放的视频（界面回到前台时继续播放）
     */
    private boolean current;

    public SelfVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_self_video, this, true);
        playerView = findViewById(R.id.playerView);
        playerView.setUseController(false);
        imgThumb = findViewById(R.id.imgThumb);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming to this detector;
                // returning false would mean a double tap is never recognised.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                LikeViewHelper.showLike(e, SelfVideoView.this);
                if (onDbClick != null) {
                    onDbClick.run();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumption follows the detector, and since onDown returns true, every gesture that
        // starts here stays with this view; only a double tap acts.
        return gestureDetector.onTouchEvent(event);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * 封面：视频的截图
     */
    public void setThumbUrl(String thumbUrl) {
        AppUtils.displayImage(imgThumb, AppUtils.getThumbUrl(thumbUrl, true));
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setOnDbClick(Runnable onDbClick) {
        this.onDbClick = onDbClick;
    }

    /**
     * 播放；播放器已建好时从暂停处继续
     */
    public void play() {
        current = true;
        // Only the first call builds the player; later calls reuse it, so a paused video continues
        // from its position without reloading. videoUrl must be set before the first play, because
        // the media item is fixed here.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(getContext()).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    // Hiding the cover only once a frame is rendered avoids a blank area while the
                    // video buffers.
                    imgThumb.setVisibility(GONE);
                }
            });
            playerView.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(WPApplication.getProxy(getContext()).getProxyUrl(videoUrl)));
            player.prepare();
        }
        player.play();
    }

    private void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 释放播放器，重新显示封面
     */
    public void release() {
        // Clearing current means a later OnResumeVideo will not restart a released view.
        current = false;
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        // Restores the cover so the row looks as it did before playback.
        imgThumb.setVisibility(VISIBLE);
    }

    @Subscribe
    public void onEvent(String event) {
        // The exact match must be tested before the prefix, or this view would pause on its own
        // play event. With videoId 12, "OnPlayVideo12" plays, while "OnPlayVideo7" pauses and
        // clears current.
        if (event.equals("OnPlayVideo" + videoId)) {
            play();
        } else if (event.startsWith("OnPlayVideo")) {
            // Another video now owns playback, so this one must not restart on a later resume
            // event.
            current = false;
            pause();
        } else if (event.equals("OnPauseVideo")) {
            pause();
        } else if (event.equals("OnResumeVideo")) {
            if (current) {
                play();
            }
        } else if (event.equals("OnDestroyVideo")) {
            release();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach can happen more than once, and EventBus rejects registering the same subscriber
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 离开屏幕（行被回收）时停止播放
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering before release stops events from reaching a row that has left the screen.
        EventBus.getDefault().unregister(this);
        release();
    }
}
