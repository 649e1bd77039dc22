/*
 * Overrides play() to stream the URL through the application's caching proxy. On completion or on
 * error it posts 1601 through the application handler. resumePlay restarts the current video from
 * the beginning.
 */
package com.mellenor.tplayer.activity.views.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.utils.LogUtil;

/**
 * 视频节目：通过缓存代理播放，播放完成或出错时发送 1601 播放下一个
 */
public class VideoFragment extends LiveFragment {
    private static final String TAG = "VideoFragment";

    public static VideoFragment newInstance(String url) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void play(final String url) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtil.info(TAG, "play complete url={}", url);
                MellenorApplication.sendMessage(1601);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.error(TAG, "play error url={} what={} extra={}", url, what, extra);
                MellenorApplication.sendMessage(1601);
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and skips the completion listener, giving one 1601 per failure.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(MellenorApplication.getProxy().getProxyUrl(url)));
        videoView.start();
    }

    /**
     * 从头重新播放
     */
    public void resumePlay() {
        // Does nothing once the view has been destroyed and videoView is null.
        if (videoView != null) {
            videoView.seekTo(0);
            videoView.start();
        }
    }
}
