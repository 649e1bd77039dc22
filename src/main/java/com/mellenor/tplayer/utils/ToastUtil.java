package com.mellenor.tplayer.utils;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * The last shown toast is held statically so the next show cancels it, keeping at most one on
 * screen.
 */
public class ToastUtil {
    /**
     * Volatile because show can be called from any thread.
     */
    private static volatile ToastUtil globalBoast = null;
    private Toast internalToast;

    private ToastUtil(Toast internalToast) {
        if (internalToast == null) {
            throw new NullPointerException("Boast.Boast(Toast) requires a non-null parameter.");
        }

        this.internalToast = internalToast;
    }

    public static void show(Context context, CharSequence text) {
        try {
            // A thread without a looper gets one prepared, since Toast needs a looper on the
            // calling thread.
            if(Looper.myLooper() == null){
                Looper.prepare();
            }
            makeText(context, text, Toast.LENGTH_SHORT).showThis();
            // After Looper.prepare above, myLooper is never null, so this branch does not run.
            if(Looper.myLooper() == null){
                Looper.loop();
            }

            LogUtil.info("ToastUtil","text:"+text);
        } catch (Exception e) {
            // e is passed as a format argument, not as the throwable. With no "{}" in the message
            // it does not appear in the log.
            LogUtil.error("ToastUtil","text:"+text, e);
        }
    }

    public void cancel() {
        internalToast.cancel();
    }

    private static ToastUtil makeText(Context context, CharSequence text, int duration) {
        return new ToastUtil(Toast.makeText(context, text, duration));
    }

    private void showThis() {
        showThis(true);
    }

    private void showThis(boolean cancelPrevious) {
        // Clear any old Toast messages before showing this one, if desired
        if (cancelPrevious && globalBoast != null) {
            globalBoast.cancel();
        }

        globalBoast = this;

        internalToast.show();
    }
}
