/*
 * Opens the login screen, then finishes itself so Back cannot return here, with a fade between the
 * two screens.
 */
package com.mellenor.tplayer.activity;

import android.content.Intent;
import android.os.Bundle;

import com.mellenor.tplayer.R;
import com.mellenor.tplayer.activity.base.BaseActivity;

/**
 * 启动页：直接进入登录页
 */
public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        // Called after startActivity and finish so the fade animations replace the default
        // transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
