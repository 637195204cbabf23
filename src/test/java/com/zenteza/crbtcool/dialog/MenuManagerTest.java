/*
 * Exercises the main menu that the MENU key pops up over a MainActivity, clicking its grid items
 * by position. Position 0 opens settings and 1 opens the help fragment inside EmptyActivity.
 * Position 2 toggles night brightness, 3 sets a sleep alarm, 4 starts a share Intent, and 5 asks
 * before exiting. menu() is the shared step: it opens the popup, clicks one position, idles the
 * main looper and requires the popup to have closed.
 */
package com.zenteza.crbtcool.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.BrightnessUtil;
import com.telmerex.model.PlayModel;
import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.crbtcool.ui.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** MENU 键弹出的主菜单：设置、版本更新/帮助、夜间模式、睡眠定时、分享、退出 */
@RunWith(RobolectricTestRunner.class)
public class MenuManagerTest {

    private ImusicApplication app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (ImusicApplication) RuntimeEnvironment.getApplication();
        // setupActivity runs create, start and resume, so the activity can take key events
        // straight away.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        // Static state outlives each test in the same JVM, so the brightness flag is cleared to
        // keep test order from mattering.
        BrightnessUtil.isBrightness = false;
    }

    /** 按 MENU 键，点菜单第 position 项 */
    private void menu(int position) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The popup is taken as the application's most recent PopupWindow, so it must be read
        // right after the key press.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.gv_menu);
        // A view built from the adapter at that position stands in for the tapped cell. The looper
        // is idled so posted work, such as closing the popup, runs before the checks.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
    }

    private static ListView list(View v) {
        // Depth-first search that stops at the first ListView found. It returns null when the tree
        // holds none, including for a plain leaf view.
        for (int i = 0; !(v instanceof ListView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    @Test
    public void itemsOpenSettingsHelpAndShare() {
        NetConfig.init(app);
        // NetConfig is initialised before setConfig; the share Intent's text is later compared
        // with this exact value.
        NetConfig.setConfig("shareClientText", "爱音乐客户端，快来试试！", false);

        menu(0);
        // getNextStartedActivity consumes the started Intent, so each check must follow its own
        // click.
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(1);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(com.zenteza.crbtcool.ui.helpAbout.MainFragment.class.getName(), help.getStringExtra(EmptyActivity.FRAGMENT_CLASS_NAME));
        menu(4);
        // The started Intent carries the real ACTION_SEND Intent in EXTRA_INTENT, the way a
        // chooser Intent does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("爱音乐客户端，快来试试！", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nightModeDimsTheScreenAndBack() {
        menu(2);
        // The first toggle sets window brightness to exactly 0.1. The second sets
        // BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system setting.
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0);
        menu(2);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void sleepTimerSetsAlarm() {
        menu(3);
        ListView choices = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Picks list position 1 in the timer dialog and confirms with the settings-labelled
        // button.
        choices.performItemClick(null, 1, 1);
        TestSupport.click(activity.getString(R.string.setting));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Exact equality holds because Robolectric's clock does not advance on its own between
        // scheduling and this read; the alarm must be 10 × 60 × 1000 = 600000 ms ahead of now.
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, alarm.getTriggerAtMs());
    }

    @Test
    public void exitAsksThenClearsQueueAndClosesEveryScreen() {
        // One PlayModel row gives exit something to clear.
        new DefaultDAO(app).insert(new PlayModel());
        MainActivity under = activity;
        // A second MainActivity is opened on top, so the test can require exit to finish both
        // screens, not only the one the menu belongs to.
        activity = Robolectric.setupActivity(MainActivity.class);

        menu(5);
        assertTrue(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.sure_to_exit_imusic)) != null);
        TestSupport.click(activity.getString(R.string.sure));

        // The exited flag and the empty PlayModel table are checked at once; both activities are
        // required to be finishing only after the looper has been idled.
        assertTrue(app.getHasExited());
        assertTrue(new DefaultDAO(app).queryToModel(PlayModel.class, true, null, null, null).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing() && under.isFinishing());
    }
}
