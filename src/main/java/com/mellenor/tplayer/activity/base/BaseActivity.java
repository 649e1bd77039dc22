/*
 * Keeps each activity registered in ActvityContainer for its lifetime, applies the orientation
 * chosen by DeviceUtil, and keeps the static screen size fields in Constants in step with it. On
 * the first create, while SCREEN_ORIENTATION_TYPE is still 0, it records whether the display is
 * wider than it is tall and fills SCREEN_WIDTH and SCREEN_HEIGHT. Later creates recompute the size
 * only when the orientation being applied differs from the one already requested.
 */
package com.mellenor.tplayer.activity.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.utils.DeviceUtil;
import com.mellenor.tplayer.utils.LogUtil;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy, so the container holds the activity only
        // between these two callbacks.
        ActvityContainer.getInstance().addActivity(this);
        int screenOrientation = DeviceUtil.getScreenOrientation(this);
        // Read before setRequestedOrientation so that the check below can tell whether the
        // orientation is actually changing.
        int requestedOrientation  = getRequestedOrientation();
        // 0 means not yet classified; because the field is static, this block runs only while no
        // earlier create has set it.
        if (Constants.SCREEN_ORIENTATION_TYPE == 0){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // For example, metrics of 1920x1080 give 1; 1080x1920 gives 2, and so does a square
            // display, since the test is strict.
            if (displayMetrics.widthPixels > displayMetrics.heightPixels){
                Constants.SCREEN_ORIENTATION_TYPE = 1;
            }else {
                Constants.SCREEN_ORIENTATION_TYPE = 2;
            }
            // This still sees the orientation requested before the setRequestedOrientation call
            // below, so the size can be recomputed again at the check that follows.
            resetScreenResolution();
            LogUtil.info(TAG,"SCREEN_ORIENTATION_TYPE={}",Constants.SCREEN_ORIENTATION_TYPE);
        }
        setRequestedOrientation(screenOrientation);
        if (requestedOrientation != screenOrientation){
            resetScreenResolution();
            LogUtil.info(TAG,"setRequestedOrientation screenOrientation={},targetOrientation={}",requestedOrientation,screenOrientation);
        }
    }

    /**
     * Orders width and height by the requested orientation rather than by the raw metrics. For
     * example, metrics of 1080x1920 under LANDSCAPE give SCREEN_WIDTH 1920 and SCREEN_HEIGHT 1080,
     * and under PORTRAIT give 1080 and 1920.
     */
    protected void resetScreenResolution(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int orientation = this.getRequestedOrientation();
        switch (orientation){
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:{
                Constants.SCREEN_WIDTH = Math.max(displayMetrics.widthPixels,displayMetrics.heightPixels);
                Constants.SCREEN_HEIGHT = Math.min(displayMetrics.widthPixels,displayMetrics.heightPixels);
                LogUtil.info(TAG,"resetScreenResolution LANDSCAPE width={},height={}",Constants.SCREEN_WIDTH,Constants.SCREEN_HEIGHT);
                break;
            }
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:{
                Constants.SCREEN_WIDTH = Math.min(displayMetrics.widthPixels,displayMetrics.heightPixels);
                Constants.SCREEN_HEIGHT = Math.max(displayMetrics.widthPixels,displayMetrics.heightPixels);
                LogUtil.info(TAG,"resetScreenResolution PORTRAIT width={},height={}",Constants.SCREEN_WIDTH,Constants.SCREEN_HEIGHT);
                break;
            }
            // Any other value, such as unspecified or sensor, copies the metrics unchanged.
            default:{
                Constants.SCREEN_WIDTH = displayMetrics.widthPixels;
                Constants.SCREEN_HEIGHT = displayMetrics.heightPixels;
                LogUtil.info(TAG,"resetScreenResolution DEFAULT width={},height={}",Constants.SCREEN_WIDTH,Constants.SCREEN_HEIGHT);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActvityContainer.getInstance().removeActivity(this);
    }
}
