/*
 * Shows short toasts so that each new toast cancels the one shown before it, through the static
 * globalToast reference. A call from a thread without a Looper is reposted to the main thread,
 * where the reposted call runs with a Looper. Any error while showing is logged, not thrown.
 */
package com.mellenor.tplayer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    /**
     * The most recently shown wrapper; volatile so that a write on one thread is visible on
     * others.
     */
    private static volatile ToastUtil globalToast = null;
    private Toast internalToast;

    /**
     * The null check makes internalToast non-null for every instance, which cancel and showThis
     * depend on.
     */
    private ToastUtil(Toast internalToast) {
        if (internalToast == null) {
            throw new NullPointerException("ToastUtil(Toast) requires a non-null parameter.");
        }

        this.internalToast = internalToast;
    }

    public static void show(Context context, CharSequence text) {
        try {
            // Toast needs a running looper on the calling thread, so a thread without one hands
            // the toast to the main thread.
            if(Looper.myLooper() == null){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The reposted call runs on the main thread, which has a Looper, so it is
                        // shown there and not reposted again.
                        show(context, text);
                    }
                });
                return;
            }
            makeText(context, text, Toast.LENGTH_SHORT).showThis();

            // Logged only when the toast is shown on this thread, not when it is reposted.
            LogUtil.info("ToastUtil","text:"+text);
        } catch (Exception e) {
            LogUtil.error("ToastUtil", e, "text:"+text);
        }
    }

    /**
     * Cancels only this instance's Toast.
     */
    public void cancel() {
        internalToast.cancel();
    }

    private static ToastUtil makeText(Context context, CharSequence text, int duration) {
        return new ToastUtil(Toast.makeText(context, text, duration));
    }

    private void showThis() {
        showThis(true);
    }

    /**
     * Only showThis() calls this, always with true, so the previous toast is always cancelled.
     */
    private void showThis(boolean cancelPrevious) {
        // Clear any old Toast messages before showing this one, if desired
        if (cancelPrevious && globalToast != null) {
            globalToast.cancel();
        }

        // The reference is replaced before show, so the next call cancels this toast.
        globalToast = this;

        internalToast.show();
    }
}
