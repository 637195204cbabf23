/*
 * Builds a LinearLayout holding one TextView from an inline XML string. It checks that attributes
 * written without a namespace prefix are applied and that ids are registered by name.
 */
package com.telmerex.util.xmlparser4view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 模块布局 XML 经各 ViewParser 子类建成视图 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewXMLUtilTest {

    @Test
    public void layoutXmlBecomesViews() {
        // fill_parent is expected to become MATCH_PARENT, and "#ff0000" to become opaque red,
        // 0xffff0000.
        String xml = "<LinearLayout orientation=\"vertical\" gravity=\"center\">"
                + "<TextView id=\"@+id/title\" text=\"在线\" textColor=\"#ff0000\" layout_width=\"fill_parent\"/></LinearLayout>";
        ViewXMLUtil util = new ViewXMLUtil(RuntimeEnvironment.getApplication());
        LinearLayout root = (LinearLayout) util.createViewFromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertEquals(Gravity.CENTER, root.getGravity());
        // getId2view is keyed by the name after "@+id/", so "title" finds the created TextView.
        TextView title = (TextView) util.getId2view().get("title");
        assertEquals(root, title.getParent());
        assertEquals("在线", title.getText().toString());
        assertEquals(0xffff0000, title.getCurrentTextColor());
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, title.getLayoutParams().width);
    }
}
