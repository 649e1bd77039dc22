// Stand-in for the Aliyun player SDK's player interface: the listeners and calls the app uses; not the vendor's code.
package com.aliyun.player;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.aliyun.player.source.UrlSource;

public interface IPlayer {

    interface OnStateChangedListener {
        void onStateChanged(int newState);
    }

    interface OnRenderingStartListener {
        void onRenderingStart();
    }

    interface OnSnapShotListener {
        void onSnapShot(Bitmap bm, int with, int height);
    }

    void setDataSource(UrlSource source);

    void setDisplay(SurfaceHolder holder);

    void setAutoPlay(boolean autoPlay);

    void setOnStateChangedListener(OnStateChangedListener listener);

    void setOnRenderingStartListener(OnRenderingStartListener listener);

    void setOnSnapShotListener(OnSnapShotListener listener);

    void prepare();

    void snapshot();

    void release();
}
