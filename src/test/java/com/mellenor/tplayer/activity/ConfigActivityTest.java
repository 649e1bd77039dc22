/*
 * Exercises ConfigActivity opened with TOKEN and isSvip extras. The player choice switches freely.
 * Without the membership, the image and time buttons only show a toast and store nothing. The
 * focused button gets the highlighted background and white text. With the membership, the display
 * time moves in steps clamped to a range, and the default button, once confirmed, clears the
 * stored settings. Unbind, the back button and the back key each finish the screen and relaunch
 * LaunchActivity. Unbind also clears the stored token and orientation and sends an unbind request
 * with CLEAR_TOP on the relaunch intent.
 */
package com.mellenor.tplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.Backend;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.utils.ConfigUtil;
import com.mellenor.tplayer.utils.SpUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfigActivityTest extends AppTestBase {
    private ConfigActivity cfg;

    /**
     * Each call starts a new activity that the base class tracks and destroys after the test, and
     * cfg points at the newest one.
     */
    private void open(boolean svip) {
        cfg = start(ConfigActivity.class, new Intent(app, ConfigActivity.class).putExtra("TOKEN", HW).putExtra("isSvip", svip));
    }

    private String text(int id) {
        return ((TextView) cfg.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        cfg.findViewById(id).performClick();
    }

    /**
     * The neutral button is the confirming choice in these dialogs; idling runs the work it posts
     * before the test reads the result.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerChoiceSwitchesAndWithoutSvipImageAndTimeAreRefused() {
        open(false);
        assertEquals("未启用", text(R.id.txtCfgTbs));
        click(R.id.btnCfgPlayer2);
        assertEquals("播放器(备)", text(R.id.txtCfgPlayer));
        click(R.id.btnCfgPlayer1);
        assertEquals("播放器(主)", text(R.id.txtCfgPlayer));

        int[] locked = {R.id.btnCfgImage1, R.id.btnCfgImage2, R.id.btnCfgTime1, R.id.btnCfgTime2};
        for (int id : locked) {
            // The toast record is reset before each click, so the latest toast belongs to that
            // click.
            ShadowToast.reset();
            click(id);
            assertEquals("您还未开通高级会员", ShadowToast.getTextOfLatestToast());
        }
        // The concatenation is empty only when both keys read back empty, so a refused click
        // stored nothing.
        assertEquals("", SpUtil.get(app, "image_scaled") + SpUtil.get(app, "image_show_time"));

        // Focus styling: the focused button is highlighted, every other one is plain.
        Button unbind = cfg.findViewById(R.id.btnCfgUnbind);
        Button back = cfg.findViewById(R.id.btnCfgBack);
        // Under touch mode requestFocus fails on a button that is not focusable in touch mode.
        unbind.setFocusableInTouchMode(true);
        assertTrue(unbind.requestFocus());
        assertEquals(R.drawable.button_navigation, shadowOf(unbind.getBackground()).getCreatedFromResId());
        assertEquals(app.getColor(R.color.colorWhite), unbind.getCurrentTextColor());
        assertEquals(R.drawable.button_navigation_cancle, shadowOf(back.getBackground()).getCreatedFromResId());
        assertEquals(app.getColor(R.color.colorMainRed), back.getCurrentTextColor());
    }

    @Test
    public void svipSettingsStoreWithinBoundsAndResetClearsThem() {
        open(true);
        // One press from the unset state shows 16.
        click(R.id.btnCfgTime1);
        assertEquals("16 秒", text(R.id.txtCfgTime));
        // The value is written straight to storage, and the screen reads it on its next click:
        // from 59, two presses up end at 60, not 61.
        ConfigUtil.setImageShowTime(app, 59);
        click(R.id.btnCfgTime1);
        click(R.id.btnCfgTime1);
        assertEquals("60 秒", text(R.id.txtCfgTime));
        // From 4, two presses down end at 3, not 2, so the time is held between 3 and 60.
        ConfigUtil.setImageShowTime(app, 4);
        click(R.id.btnCfgTime2);
        click(R.id.btnCfgTime2);
        assertEquals("3 秒", text(R.id.txtCfgTime));

        click(R.id.btnCfgImage2);
        assertEquals("全屏", text(R.id.txtCfgImage));
        click(R.id.btnCfgImage1);
        assertEquals("默认", text(R.id.txtCfgImage));
        // The player is switched to the backup first, so the reset's effect on it shows.
        click(R.id.btnCfgPlayer2);

        click(R.id.btnCfgDefault);
        confirm();
        assertEquals("播放器(主)", text(R.id.txtCfgPlayer));
        assertEquals("缺省", text(R.id.txtCfgImage));
        assertEquals("缺省", text(R.id.txtCfgTime));
        assertEquals("", SpUtil.get(app, "player_type") + SpUtil.get(app, "image_scaled") + SpUtil.get(app, "image_show_time"));
    }

    @Test
    public void unbindClearsTheScreenAndBackButtonAndKeyRelaunch() throws Exception {
        // The screen is bound first, so the unbind works on a bound screen.
        Backend.bind(HW);
        SpUtil.set(app, "token", HW);
        // The orientation is stored so the test can see unbind clear it as well as the token.
        SpUtil.set(app, Constants.SCREEN_ORIENTATION_SETTING, "1");
        open(false);
        click(R.id.btnCfgUnbind);
        confirm();
        Intent relaunch = nextStarted(LaunchActivity.class, 1000);
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(cfg.isFinishing());
        assertEquals("", SpUtil.get(app, "token") + SpUtil.get(app, Constants.SCREEN_ORIENTATION_SETTING));
        // The unbind request is sent asynchronously, so the test polls the backend for it.
        until("unbind request", () -> Backend.lastRequest("/mapi/touping/unbind") != null, 5000);
        assertEquals(HW, Backend.lastRequest("/mapi/touping/unbind").getJSONObject("form").getString("hwCode"));

        // Each nextStarted consumes one started intent, so every check sees only the relaunch
        // caused by its own activity.
        open(false);
        click(R.id.btnCfgBack);
        nextStarted(LaunchActivity.class, 1000);
        assertTrue(cfg.isFinishing());

        open(false);
        assertFalse(cfg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        nextStarted(LaunchActivity.class, 1000);
        assertTrue(cfg.isFinishing());
    }
}
