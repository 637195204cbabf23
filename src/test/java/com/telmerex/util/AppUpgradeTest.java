/*
 * Opens the help-and-about fragment inside EmptyActivity against the stub server, clicks its first
 * list item and waits for a dialog. Each test then confirms that dialog with the "sure" button.
 * With external storage mounted, the download must end in an install intent for a non-empty file
 * and set hasUpgrade. With storage removed, a toast asks for a card instead.
 */
package com.telmerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.crbtcool.ui.helpAbout.MainFragment;
import com.zenteza.stub.server.ImusicServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** “帮助与关于”里检查更新：服务器有新版本时提示，确定后把安装包下到 SD 卡并交给安装器；没有 SD 卡则提示插卡 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

    private ImusicApplication app;
    private ImusicServer server;
    private EmptyActivity help;

    @Before
    public void setUp() throws Exception {
        app = (ImusicApplication) RuntimeEnvironment.getApplication();
        server = TestSupport.server(app);
        help = Robolectric.buildActivity(EmptyActivity.class, new Intent(app, EmptyActivity.class)
                .putExtra(EmptyActivity.FRAGMENT_CLASS_NAME, MainFragment.class.getName())).setup().get();
        ListView items = (ListView) help.findViewById(android.R.id.list);
        // Clicking position 0 starts the update check. The view and id arguments are just
        // forwarded to the item click listener.
        items.performItemClick(null, 0, 0);
        // The check is asynchronous, so setup polls until a dialog exists. Both tests then rely on
        // it being the latest dialog.
        TestSupport.run("update offered", () -> ShadowDialog.getLatestDialog() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // The storage state is set after the dialog appears but before confirming, so it only
        // affects what happens on confirm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "新版本9.0.0：新增歌词搜索，修复若干问题。") != null);

        TestSupport.click(app.getString(R.string.sure));

        Intent[] install = new Intent[1];
        // Polls until the download finishes and an activity start is recorded. The assignment
        // inside the lambda keeps the intent for the assertions that follow.
        TestSupport.run("installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The data URI points at the downloaded package, and a non-zero length shows bytes were
        // written.
        assertTrue(new File(install[0].getData().getPath()).length() > 0);
        assertTrue(app.hasUpgrade);
    }

    @Test
    public void withoutSdCardAsksToInsertOne() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        TestSupport.click(app.getString(R.string.sure));

        assertEquals(app.getString(R.string.insert_sdCard), ShadowToast.getTextOfLatestToast());
    }
}
