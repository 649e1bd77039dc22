/*
 * Shows a URL in a full-size WebView with JavaScript enabled. When delay is positive, it asks the
 * application handler to post 1601 after delay milliseconds. With zero or a negative delay it
 * schedules nothing, and the page stays until something else moves on.
 */
package com.mellenor.tplayer.activity.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mellenor.tplayer.MellenorApplication;
import com.mellenor.tplayer.utils.LogUtil;

/**
 * 网页节目：delay > 0 时，delay 毫秒后发送 1601 播放下一个
 */
public class WebFragment extends Fragment {
    private static final String TAG = "WebFragment";

    private WebView webView;

    public static WebFragment newInstance(String url, long delay) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putLong("delay", delay);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = requireArguments().getString("url");
        long delay = requireArguments().getLong("delay");
        webView.loadUrl(url);
        LogUtil.info(TAG, "load url={} delay={}", url, delay);
        // Example: delay 30000 posts 1601 after 30 seconds; delay 0 posts nothing.
        if (delay > 0) {
            MellenorApplication.sendMessage(1601, delay);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Releases the WebView's resources and clears the field so nothing touches the
            // destroyed view.
            webView.destroy();
            webView = null;
        }
    }
}
