/*
 * Fills its container with one ImageView and loads the URL from the arguments into it through
 * Glide at screen size. It then asks the application handler to post 1601 after showTime
 * milliseconds. The fullScreen flag chooses stretching (FIT_XY) or an aspect-preserving fit
 * (FIT_CENTER). Arguments go in through newInstance and are read back in onCreateView and
 * onViewCreated.
 */
package com.mellenor.tplayer.activity.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.utils.GlideUtil;
import com.mellenor.tplayer.utils.LogUtil;

/**
 * 图片节目：showTime 毫秒后发送 1601 播放下一个
 */
public class ImageFragment extends Fragment {
    private static final String TAG = "ImageFragment";

    public static ImageFragment newInstance(String url, Long showTime, Boolean fullScreen) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        // showTime and fullScreen are unboxed here, so a null for either throws a
        // NullPointerException.
        args.putLong("showTime", showTime);
        args.putBoolean("fullScreen", fullScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(requireContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(requireArguments().getBoolean("fullScreen") ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = requireArguments().getString("url");
        long showTime = requireArguments().getLong("showTime");
        // 与预加载相同的参数，使用已缓存的图片
        Glide.with(this)
                .load(url)
                .apply(GlideUtil.createRequestOptions(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT))
                .into((ImageView) view);
        LogUtil.info(TAG, "show url={} showTime={}", url, showTime);
        // Sent when the view is created, not when the image finishes loading, so the delay counts
        // from view creation.
        MellenorApplication.sendMessage(1601, showTime);
    }
}
