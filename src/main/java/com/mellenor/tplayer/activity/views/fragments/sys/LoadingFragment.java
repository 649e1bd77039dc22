/*
 * Shows a loading message in an inflated layout. setText writes the new text into the arguments
 * bundle and, if the view exists, into the TextView. Text set while no view exists therefore
 * appears when the view is next created.
 */
package com.mellenor.tplayer.activity.views.fragments.sys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mellenor.tplayer.R;

/**
 * 加载中提示
 */
public class LoadingFragment extends Fragment {

    private static final String ARG_TEXT = "text";

    private TextView textView;

    public static LoadingFragment newInstance(String text) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        textView = view.findViewById(R.id.loadingText);
        // Shows no text when the fragment has no arguments, as with the framework's no-argument
        // constructor.
        textView.setText(getArguments() != null ? getArguments().getString(ARG_TEXT) : null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setText after the view is destroyed only updates the arguments.
        textView = null;
    }

    public void setText(String text) {
        if (getArguments() != null) {
            getArguments().putString(ARG_TEXT, text);
        }
        if (textView != null) {
            textView.setText(text);
        }
    }
}
