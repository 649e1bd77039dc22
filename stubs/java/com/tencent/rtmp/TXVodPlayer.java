// Stand-in for the Tencent LiteAV SDK's VOD player; not the vendor's code. A plain renderer:
// startPlay reads the stream on a background thread and reports, on the main looper, 2003
// (first frame) on the first bytes, 2006 (end) after the last, -2301 on any failure.
// stopPlay stops reading and nothing more is reported; resume plays the same url again;
// snapshot hands over a one-colour bitmap of the view's size.
package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TXVodPlayer {
    private static final int PLAY_EVT_RCV_FIRST_I_FRAME = 2003;
    private static final int PLAY_EVT_PLAY_END = 2006;
    private static final int PLAY_ERR_NET_DISCONNECT = -2301;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TXCloudVideoView playerView;
    private ITXVodPlayListener listener;
    private String url;
    // Each play gets an id; events of an older play (or after stopPlay) are dropped.
    private volatile int playId;

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public int startPlay(final String url) {
        this.url = url;
        final int id = ++playId;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(id, url);
            }
        }, "TXVodPlayer-reader");
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        playId++;
        return 0;
    }

    public void resume() {
        if (url != null) {
            startPlay(url);
        }
    }

    public void snapshot(final TXLivePlayer.ITXSnapshotListener snapshotListener) {
        int w = 16;
        int h = 16;
        if (playerView != null && playerView.getWidth() > 0 && playerView.getHeight() > 0) {
            w = playerView.getWidth();
            h = playerView.getHeight();
        }
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        handler.post(new Runnable() {
            @Override
            public void run() {
                snapshotListener.onSnapshot(bitmap);
            }
        });
    }

    private void read(int id, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            while (id == playId && (n = in.read(buf)) != -1) {
                if (total == 0 && n > 0) {
                    report(id, PLAY_EVT_RCV_FIRST_I_FRAME);
                }
                total += n;
            }
            in.close();
            report(id, total > 0 ? PLAY_EVT_PLAY_END : PLAY_ERR_NET_DISCONNECT);
        } catch (Exception e) {
            report(id, PLAY_ERR_NET_DISCONNECT);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void report(final int id, final int event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id == playId && listener != null) {
                    listener.onPlayEvent(TXVodPlayer.this, event, new Bundle());
                }
            }
        });
    }
}
