// Stand-in for the Aliyun player SDK's factory; not the vendor's code. createAliPlayer returns a
// plain renderer: prepare (with auto-play) reads the data source on a background thread and
// reports, on the main looper, state 3 (started) and rendering start on the first bytes, state 6
// (completion) after the last, state 7 (error) on any failure. After release nothing more is
// reported. snapshot hands over a one-colour bitmap of the display's size.
package com.aliyun.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.aliyun.player.source.UrlSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AliPlayerFactory {

    public static AliPlayer createAliPlayer(Context context) {
        return new Renderer();
    }

    private static class Renderer implements AliPlayer {
        private static final int STATE_STARTED = 3;
        private static final int STATE_COMPLETION = 6;
        private static final int STATE_ERROR = 7;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private UrlSource source;
        private SurfaceHolder display;
        private boolean autoPlay;
        private OnStateChangedListener stateChangedListener;
        private OnRenderingStartListener renderingStartListener;
        private OnSnapShotListener snapShotListener;
        // Each prepare gets an id; events of an older one (or after release) are dropped.
        private volatile int playId;
        private volatile boolean released;

        @Override
        public void setDataSource(UrlSource source) {
            this.source = source;
        }

        @Override
        public void setDisplay(SurfaceHolder holder) {
            display = holder;
        }

        @Override
        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        @Override
        public void setOnStateChangedListener(OnStateChangedListener listener) {
            stateChangedListener = listener;
        }

        @Override
        public void setOnRenderingStartListener(OnRenderingStartListener listener) {
            renderingStartListener = listener;
        }

        @Override
        public void setOnSnapShotListener(OnSnapShotListener listener) {
            snapShotListener = listener;
        }

        @Override
        public void prepare() {
            // This stand-in has no start(): without auto-play it only keeps the source.
            if (released || !autoPlay) {
                return;
            }
            final int id = ++playId;
            final String uri = source != null ? source.getUri() : null;
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(id, uri);
                }
            }, "AliPlayer-reader");
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void snapshot() {
            int w = 16;
            int h = 16;
            if (display != null) {
                Rect frame = display.getSurfaceFrame();
                if (frame != null && frame.width() > 0 && frame.height() > 0) {
                    w = frame.width();
                    h = frame.height();
                }
            }
            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.DKGRAY);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released && snapShotListener != null) {
                        snapShotListener.onSnapShot(bitmap, bitmap.getWidth(), bitmap.getHeight());
                    }
                }
            });
        }

        @Override
        public void release() {
            // Only flags change here, and the reader thread stops at its next loop check;
            // AliPlayer's release also stops playback and frees the native player.
            released = true;
            playId++;
        }

        private void read(int id, String uri) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(uri).openConnection();
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[8192];
                long total = 0;
                int n;
                // Bytes are read as fast as the network gives them, so completion comes when the
                // download ends, not after the media's play time as with AliPlayer.
                while (id == playId && (n = in.read(buf)) != -1) {
                    // Rendering start fires on the first bytes read, with nothing decoded;
                    // AliPlayer fires it when the first video frame is drawn.
                    if (total == 0 && n > 0) {
                        report(id, STATE_STARTED, true);
                    }
                    total += n;
                }
                in.close();
                report(id, total > 0 ? STATE_COMPLETION : STATE_ERROR, false);
            } catch (Exception e) {
                report(id, STATE_ERROR, false);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void report(final int id, final int state, final boolean renderingStart) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (id != playId || released) {
                        return;
                    }
                    if (stateChangedListener != null) {
                        stateChangedListener.onStateChanged(state);
                    }
                    if (renderingStart && renderingStartListener != null && id == playId && !released) {
                        renderingStartListener.onRenderingStart();
                    }
                }
            });
        }
    }
}
