/*
 * Walks the My CRBT page through one session. It buys a second CRBT with the stub set to paid and
 * waits for both to be listed with the first marked default. It then switches to random mode and
 * sets the second song as default, which first needs consent to return to fixed mode. Last, it
 * deletes the first song through its item menu. TestSupport.runServices is called before list
 * checks that depend on synced data, and each change is awaited with waitFor.
 */
package com.zenteza.crbtcool.ui.myself.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.model.PlayModel;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.MainActivity;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的彩铃：cr_list 列出（观察者在 crbtcool.db 上刷新），切随机模式，设默认（先回到固定模式），删除 */
@RunWith(RobolectricTestRunner.class)
public class LcoalMusicRingingTest {

	private ImusicServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads a row's TextView from a fresh item view built by the adapter, so it works whether or
	 * not that row is laid out on screen.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Same polling check as the other dialog tests: the latest dialog is showing and contains the
	 * text.
	 */
	private static void dialogShows(String text) throws Exception {
		TestSupport.waitFor(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
	}

	@Test
	public void myCrbtsAreListedModeChangedAndDefaultSet() throws Exception {
		ImusicApplication app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.server(app);
		SherlockFragmentActivity host = Robolectric.setupActivity(SherlockFragmentActivity.class);

		// 订购第二首彩铃：测试自己把计费替身置为已付款
		server.setPaid(true);
		PlayModel crbt = new PlayModel();
		crbt.resID = 301;
		// Starts the purchase flow; the test confirms, waits for the success dialog and closes it.
		ServiceManager.getInstance().purchaseCRBT(host, crbt);
		dialogShows("确认订购");
		TestSupport.click("确认订购");
		dialogShows("订购成功");
		TestSupport.click("确定");

		MainActivity activity = TestSupport.<MainActivity>tile(host, "sys://myCrRing").get();
		final ListView list = (ListView) activity.findViewById(R.id.playlist);
		// Runs the queued services so the list loads both CRBTs: 雨巷(彩铃版) first and marked default,
		// the other unmarked.
		TestSupport.runServices(app);
		TestSupport.waitFor("listed", () -> list.isShown() && list.getAdapter().getCount() == 2);
		assertEquals("雨巷(彩铃版)", text(list, 0, R.id.txtMusicName));
		assertEquals("默认", text(list, 0, R.id.txt_default));
		assertEquals("", text(list, 1, R.id.txt_default));

		// Confirming the mode switch selects the random button and shows the success toast.
		activity.findViewById(R.id.random_mode_btn).performClick();
		TestSupport.click("确定");
		TestSupport.waitFor("random", () -> activity.findViewById(R.id.random_mode_btn).isSelected());
		assertEquals("播放模式设置成功", ShadowToast.getTextOfLatestToast());

		// 随机模式下设默认要先同意切回固定模式
		TestSupport.clickItem(list, 1);
		// The first 确定 agrees to go back to fixed mode, which selects the fix button at once; the
		// second confirms the new default.
		TestSupport.click("确定");
		assertTrue(activity.findViewById(R.id.fix_mode_btn).isSelected());
		TestSupport.click("确定");
		TestSupport.waitFor("set", () -> "已设为默认彩铃".equals(ShadowToast.getTextOfLatestToast()));
		// Services run again so the list shows the default on row 1 and clears it from row 0.
		TestSupport.runServices(app);
		TestSupport.waitFor("default moved", () -> "默认".equals(text(list, 1, R.id.txt_default)));
		assertEquals("", text(list, 0, R.id.txt_default));
		// Setting a default leaves random mode off.
		assertFalse(activity.findViewById(R.id.random_mode_btn).isSelected());

		// 菜单里删掉原来的那首：cr_delete
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgMenu).performClick();
		// Entry 5 of the item menu's list is delete; after confirming, one row is left and it is
		// 晨光(彩铃版).
		TestSupport.clickItem(TestSupport.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), 5);
		TestSupport.click("确定");
		TestSupport.waitFor("deleted", () -> list.getAdapter().getCount() == 1);
		assertEquals("彩铃已删除", ShadowToast.getTextOfLatestToast());
		assertEquals("晨光(彩铃版)", text(list, 0, R.id.txtMusicName));
	}
}
