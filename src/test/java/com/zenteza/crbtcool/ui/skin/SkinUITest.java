/*
 * Robolectric test of the skin page against a local ImusicServer. setUp fetches the application
 * and a server from TestSupport and marks external storage mounted; tearDown stops the server. The
 * test opens SkinUI from a bare activity and lets services run so the list fills. It then
 * downloads the second skin, applies it, and checks the stored default id and the last broadcast.
 * Each stage is gated by a TestSupport.run condition on what the page shows.
 */
package com.zenteza.crbtcool.ui.skin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** 换肤页：列出 get_skin_list 同步来的皮肤，下载、安装并使用其中一个 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SkinUITest.ObserversOnBinderThread.class)
public class SkinUITest {

    /**
     * 宿主适配：设备上没带 Handler 的 ContentObserver 由 binder 线程回调（SkinUI 再 runOnUiThread 排到主线程），
     * Robolectric 却在 notifyChange 所在线程同步回调，会在 DefaultDAO 的写事务里重入读库。这里改回另一线程回调。
     */
    @Implements(ContentResolver.class)
    public static class ObserversOnBinderThread extends ShadowContentResolver {
        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer) {
            // Each notification gets a new thread and the call returns at once, so the writer's
            // transaction ends before observers run; the order among several notifications is not
            // fixed.
            new Thread(() -> ObserversOnBinderThread.super.notifyChange(uri, observer)).start();
        }
    }

    private ImusicApplication app;
    private ImusicServer server;

    @Before
    public void setUp() throws Exception {
        app = (ImusicApplication) RuntimeEnvironment.getApplication();
        server = TestSupport.server(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsSkinsThenDownloadsAndAppliesOne() throws Exception {
        SherlockFragmentActivity from = Robolectric.setupActivity(SherlockFragmentActivity.class);
        SkinUI.show(from);
        EmptyActivity page = TestSupport.next(from);
        // Robolectric does not start services by itself, so they are run here before the list is
        // expected to fill.
        TestSupport.runServices(app);
        ListView list = (ListView) page.findViewById(R.id.lvSkin);
        TestSupport.run("skins listed", () -> list.getAdapter().getCount() == 3);

        // Position 1 is the second row; a null convertView makes getView build a fresh row from
        // the adapter's current state.
        View blue = list.getAdapter().getView(1, null, list);
        assertEquals("海蓝", ((TextView) blue.findViewById(R.id.txtSkinName)).getText().toString());
        Button button = (Button) blue.findViewById(R.id.btnSkin);
        assertEquals(app.getString(R.string.download), button.getText().toString());
        button.performClick();
        // The row is rebuilt on every check rather than reusing button, so the label reflects the
        // adapter after the install.
        TestSupport.run("installed", () -> app.getString(R.string.use).equals(
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.btnSkin)).getText().toString()));

        list.getAdapter().getView(1, null, list).findViewById(R.id.btnSkin).performClick();
        TestSupport.run("applied", () -> page.isFinishing());

        assertEquals("1", SkinManager.getInstance().getDefaultSkinId(app));
        // Only the latest broadcast is checked, so any broadcasts sent earlier in the test do not
        // affect the result.
        assertEquals(SkinManager.SKIN_CHANGE_BROADCAST_ACTION, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }
}
