package com.mellenor.tplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mellenor.tplayer.AppTestBase;
import com.mellenor.tplayer.Backend;
import com.mellenor.tplayer.utils.SpUtil;

import org.json.JSONObject;
import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void launchOpensLoginAndABindLogsInAndOpensThePlaylist() throws Exception {
        LaunchActivity launch = start(LaunchActivity.class, null);
        Intent login = nextStarted(LoginActivity.class, 1000);
        assertTrue(launch.isFinishing());

        start(LoginActivity.class, login);
        until("socket of the screen", () -> sockets(HW) > 0, 10000);
        Backend.playlist(HW, new JSONObject().put("main", new org.json.JSONArray()));
        assertEquals(1, Backend.bind(HW));

        Intent play = nextStarted(PlayActivity.class, 10000);
        assertEquals(HW, play.getStringExtra("hwCode"));
        assertEquals("{\"main\":[]}", play.getStringExtra("playlist"));
        assertEquals(HW, SpUtil.get(app, "token"));
    }

    private static int sockets(String hw) {
        try {
            return Backend.records().getJSONObject("sockets").optInt(hw);
        } catch (Exception e) {
            return 0;
        }
    }
}
