/*
 * Plays one video, given as a URL string in the launching intent, with an ExoPlayer shown in the
 * layout's player view. onCreate inflates the layout, finds the view and builds a player that
 * streams the URL as a progressive source with DRM turned off, starting playback at once. The
 * player is held only by the view, so the lifecycle callbacks reach it through
 * playerView.getPlayer(): onPause stops playback, onStart resumes it and onDestroy releases it.
 * When the URL is null or empty, no player is built and those callbacks do nothing.
 */
package com.bravivio.android.base.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bravivio.android.base.R;
import com.bravivio.android.base.utils.DialogUtils;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import org.apache.commons.lang3.StringUtils;

public class BravivioVideoPlayerActivity extends BravivioBaseSlidingActivity {

    private PlayerView playerView;

    /**
     * 视频作路径
     */
    public static String EXTRA_VIDEO_URL = "video_url";


    private void initPlayer() {
        String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        // StringUtils.isEmpty is true for null as well as "", so a missing extra also shows the
        // alert, and the activity closes once the button is pressed.
        if (StringUtils.isEmpty(url)) {
            DialogUtils.alert(context, "系统提醒", "视频无效！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext());
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(getContext())
                .setLoadControl(new DefaultLoadControl())
                .setTrackSelector(trackSelector)
                .build();

        //创建带宽计量
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();
        // The user agent is built from the application's name, and passing the bandwidth meter
        // lets it measure each transfer from this factory.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                Util.getUserAgent(getContext(), getContext().getApplicationInfo().name),
                bandwidthMeter);
        Uri uri = Uri.parse(url);
        player.setMediaSource(
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(DrmSessionManager.DRM_UNSUPPORTED)
                        .createMediaSource(MediaItem.fromUri(uri)));
        // prepare starts loading, and play sets playWhenReady, so playback begins once enough data
        // is buffered.
        player.prepare();
        player.play();
        playerView.setPlayer(player);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_video_player);

        playerView = findViewById(R.id.android_base_exoplayer);
        initPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null && playerView.getPlayer() != null) {
            // A released player cannot be used again.
            playerView.getPlayer().release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().setPlayWhenReady(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start, play() has already set this flag, so the call changes nothing.
        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().setPlayWhenReady(true);
        }
    }
}
