/*
 * Calls TbsUtil.init on the Robolectric application. It then checks that both QbSdk loader
 * settings are true, that downloads without Wi-Fi are allowed, that the X5 environment was
 * initialised, and that no "tbs init error" line was logged under LogUtil.
 */
package com.mellenor.tplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.smtt.sdk.QbSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TbsUtilTest {

    @Test
    public void initConfiguresAndStartsTheX5Sdk() {
        TbsUtil.init(RuntimeEnvironment.getApplication());
        assertEquals(true, QbSdk.getSettings().get("use_speedy_classloader"));
        assertEquals(true, QbSdk.getSettings().get("use_dexloader_service"));
        assertTrue(QbSdk.getDownloadWithoutWifi());
        assertTrue(QbSdk.getIsInitX5Environment());
        assertFalse(ShadowLog.getLogsForTag("LogUtil").stream().anyMatch(l -> l.msg.contains("tbs init error")));
    }
}
