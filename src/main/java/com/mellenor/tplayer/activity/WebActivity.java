/*
 * Shows a WebFragment built from the url and delay extras of the starting intent in the
 * webContainer view. Back opens LaunchActivity and finishes this activity.
 */
package com.mellenor.tplayer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mellenor.tplayer.R;
import com.mellenor.tplayer.activity.base.BaseActivity;
import com.mellenor.tplayer.activity.views.fragments.WebFragment;
import com.mellenor.tplayer.utils.LogUtil;

public class WebActivity extends BaseActivity {
    private static final String TAG = "WebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Without a delay extra, the delay is 0.
        int delay = intent.getIntExtra("delay",0);
        Fragment fragment = WebFragment.newInstance(url,delay);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.webContainer,fragment);
        // commitAllowingStateLoss does not throw if state was already saved; this transaction may
        // then be lost on restore.
        transaction.commitAllowingStateLoss();
        LogUtil.info(TAG,"web url={},delay={} load.",url,delay);
    }

    /**
     * 返回键回到启动页
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to a new LaunchActivity instead of the previous screen. Every key returns
        // false.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
        return false;
    }
}
