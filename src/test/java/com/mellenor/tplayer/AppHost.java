package com.mellenor.tplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellenor.tplayer.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (`bash stubs/start.sh`): runs the app from LaunchActivity under Robolectric as its host
 * for start.seconds, as the screen "demo-screen". It opens each activity the app starts, ends the
 * ones the app finishes, sends its alarms when they are due, pumps the main looper in real time, and
 * every few seconds writes the current screen, with any dialog over it, to target/screens/screen.png
 * and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppHost {
    static final String HW = "demo-screen";

    @Test
    public void run() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, HW);
        // the storage permission as a person grants it at the first start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        List<ActivityController<? extends Activity>> live = new ArrayList<>();
        live.add(Robolectric.buildActivity(LaunchActivity.class).setup());
        File dir = new File("target/screens");
        dir.mkdirs();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 600) * 1000;
        long nextShot = 0;
        while (System.currentTimeMillis() < end) {
            long before = System.currentTimeMillis();
            // as on a device: a due alarm (RTC ones by the wall clock) sends its intent in the same
            // installation, as restart (13) needs
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.triggerAtTime <= (alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
            // as on a device: the finishing activity pauses before the next one resumes, and is
            // destroyed before an activity that the next one starts opens
            List<ActivityController<? extends Activity>> ending = new ArrayList<>();
            for (ActivityController<? extends Activity> c : live) {
                if (c.get().isFinishing()) {
                    ending.add(c.pause());
                }
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                live.add(Robolectric.buildActivity(cls, next).setup());
            }
            for (ActivityController<? extends Activity> c : ending) {
                c.stop().destroy();
                live.remove(c);
            }
            if (live.isEmpty()) {
                if (alarms.peekNextScheduledAlarm() == null) {
                    System.out.println("[host] the app finished");
                    return;
                }
            } else if (before >= nextShot) {
                nextShot = before + 3000;
                shoot(live.get(live.size() - 1).get(), new File(dir, "screen.png"));
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
        }
    }

    private static void shoot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // a dialog this activity shows (a pushed message, 8) is drawn centred over it; as on a
        // device, one that a destroyed activity left shows no more
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
                canvas.save();
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
                collectTexts(window, texts);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] " + activity.getClass().getSimpleName() + " -> " + file + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
