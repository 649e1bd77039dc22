/*
 * Plays the URL from its arguments in a full-size VideoView centred in a FrameLayout. Playback
 * starts as soon as the view is created and stops when the view is destroyed. play() is the hook
 * subclasses override to change how the URL is played, and they share the protected videoView
 * field.
 */
package com.mellenor.tplayer.activity.views.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mellenor.tplayer.utils.LogUtil;

/**
 * 直播：直接播放直播流（不经过缓存）
 */
public class LiveFragment extends Fragment {
    private static final String TAG = "LiveFragment";

    /**
     * Created in onCreateView and nulled in onDestroyView; play() dereferences it, so it must only
     * run between those two.
     */
    protected VideoView videoView;

    public static LiveFragment newInstance(String url) {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(requireContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView = new VideoView(requireContext());
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        play(requireArguments().getString("url"));
    }

    protected void play(String url) {
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
        LogUtil.info(TAG, "live url={}", url);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the stream once the view is gone; nulling the field lets subclass methods detect a
        // destroyed view.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }
}
