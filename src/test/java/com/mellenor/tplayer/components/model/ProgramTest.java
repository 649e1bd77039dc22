/*
 * Checks how Program reads a JSON object: the defaults for an empty object, values taken from the
 * configs string, top-level keys winning over configs, and a configs string that is not JSON
 * leaving the top-level type intact. Also checks that converJson2Program gives an empty list for
 * null and one Program per array entry, even for an entry that is not an object.
 */
package com.mellenor.tplayer.components.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    @Test
    public void jsonDefaultsConfigsFallbacksAndTopLevelPrecedence() throws Exception {
        Program d = new Program(new JSONObject());
        // In order these are type 1, list type 1, show position 3, show and hide time 10000, then
        // an empty url (the double space), font colour null, speed 3, text size 20 and float size
        // 300.
        assertEquals("1 1 3 10000 10000  null 3 20 300",
                d.getType() + " " + d.getListType() + " " + d.getShowPosition() + " " + d.getShowTime() + " "
                        + d.getHideTime() + " " + d.getUrl() + " " + d.getFontColor() + " " + d.getMarqueeSpeed() + " "
                        + d.getMarqueeTextSize() + " " + d.getFloatSize());

        Program c = new Program(new JSONObject().put("showTime", 8000).put("speed", 9)
                .put("configs", "{\"showTime\":5000,\"hideTime\":6000,\"speed\":7,\"textSize\":30,\"floatSize\":120}"));
        // showTime 8000 comes from the top level over 5000 in configs, while hideTime, text size
        // and float size come from configs. Speed stays 3, neither 9 nor 7. Both colours are
        // filled only here, not for the empty object.
        assertEquals("8000 6000 3 30 120 #FFFFFF #C4C4C4",
                c.getShowTime() + " " + c.getHideTime() + " " + c.getMarqueeSpeed() + " " + c.getMarqueeTextSize() + " "
                        + c.getFloatSize() + " " + c.getFontColor() + " " + c.getBgColor());

        Program bad = new Program(new JSONObject().put("type", 2).put("configs", "not json"));
        assertEquals(Integer.valueOf(2), bad.getType());
        assertNull(bad.getFontColor());
    }

    @Test
    public void converJson2ProgramKeepsOneProgramPerEntry() throws Exception {
        assertTrue(Program.converJson2Program(null).isEmpty());
        List<Program> list = Program.converJson2Program(new JSONArray("[{\"type\":2,\"url\":\"demo/a.png\"},\"x\"]"));
        assertEquals(2, list.size());
        assertEquals("demo/a.png", list.get(0).getUrl());
        assertNull(list.get(1).getType());
    }
}
