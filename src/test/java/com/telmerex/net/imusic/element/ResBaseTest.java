/*
 * Checks that ResBase.getResListFormJSONArray builds one subclass per JSON entry, chosen by
 * resType, and drops entries it cannot type.
 */
package com.telmerex.net.imusic.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResBaseTest {

    @Test
    public void resourceListIsParsedByTypeAndSkipsUnknownEntries() throws Exception {
        // There are four entries: resType 5, expected as Ring; 32, expected as Catalog; one with
        // no resType; and 4, expected as ColorRing. Only the untyped entry is dropped, so three
        // remain in input order.
        JSONArray array = new JSONArray("[{\"resType\":5,\"resId\":7,\"resName\":\"月亮代表我的心\"},"
                + "{\"resType\":32,\"resId\":1,\"resName\":\"在线\"},{\"resName\":\"no type\"},{\"resType\":4,\"resId\":9}]");
        List<ResBase> list = ResBase.getResListFormJSONArray(array);
        assertEquals(3, list.size());
        assertTrue(list.get(0) instanceof Ring);
        assertEquals("月亮代表我的心", list.get(0).resName);
        // resId is read as a Long, so the comparison uses Long.valueOf rather than an int.
        assertEquals(Long.valueOf(7), list.get(0).resId);
        assertTrue(list.get(1) instanceof Catalog);
        assertTrue(list.get(2) instanceof ColorRing);
    }
}
