package com.bravivio.android.base.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * 音频播放：全局只有一个播放器，新的播放会先停止旧的
 */
public class MediaUtils {

    private static MediaPlayer mediaPlayer;

    /**
     * The current play's onComplete
     */
    private static Runnable onPlayComplete;

    /**
     * 当前播放器；未播放时为 null
     */
    public static MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Stops whatever is playing, then plays url. inCall plays through the earpiece (voice-call
     * stream, speaker off), otherwise through the speaker. onComplete runs on the main thread
     * when playback ends by itself, fails or is stopped.
     */
    public static void playUrl(Context context, String url, boolean loop, boolean inCall, final Runnable onComplete) {
        stopMedia(context);
        final AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(!inCall);
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        onPlayComplete = onComplete;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(inCall ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        player.setLooping(loop);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish(player, audioManager, onComplete);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish(player, audioManager, onComplete);
                return true;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Posted, so the caller finishes its own start-up before the end is reported.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finish(player, audioManager, onComplete);
                }
            });
        }
    }

    /**
     * Releases the player that ended and, if it is still the current one, clears it and restores
     * normal audio routing before running onComplete (a stopped player's ran in stopMedia).
     */
    private static void finish(MediaPlayer player, AudioManager audioManager, Runnable onComplete) {
        player.release();
        if (mediaPlayer == player) {
            mediaPlayer = null;
            onPlayComplete = null;
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * 停止并释放当前播放；它的 onComplete 如播放结束时一样执行
     */
    public static void stopMedia(Context context) {
        MediaPlayer player = mediaPlayer;
        Runnable onComplete = onPlayComplete;
        mediaPlayer = null;
        onPlayComplete = null;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            player.release();
        }
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
