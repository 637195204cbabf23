package com.zenteza.crbtcool.ui.advise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.TestSupport;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 意见反馈：提交意见（空的被拒），我的意见列表，回复页里评价回复、追问 */
@RunWith(RobolectricTestRunner.class)
public class FunctionListTest {

	private ImusicServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void adviceIsSentAndItsRepliesListed() throws Exception {
		// The server is started inside the test, so tearDown relies on this line having run.
		server = TestSupport.server((ImusicApplication) RuntimeEnvironment.getApplication());
		// ShortcutService routes the tile value; the activity it starts is built and returned.
		EmptyActivity functions = TestSupport.<EmptyActivity>tile(Robolectric.setupActivity(SherlockFragmentActivity.class), "sys://suggestion").get();
		ListView menu = (ListView) functions.findViewById(R.id.lvFunction);

		TestSupport.clickItem(menu, 0);
		EmptyActivity add = TestSupport.next(functions);
		add.findViewById(R.id.btnCommit).performClick();
		// An empty submission is rejected with a toast before anything is sent.
		assertEquals("请填写您的意见", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.edtAdvise)).setText("希望能按歌手筛选下载列表");
		add.findViewById(R.id.btnCommit).performClick();
		// The add page finishes only once the server has accepted the advice.
		TestSupport.waitFor("sent", add::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		TestSupport.clickItem(menu, 1);
		EmptyActivity mine = TestSupport.next(functions);
		final ListView advises = (ListView) mine.findViewById(R.id.playlist);
		// The list must be shown and hold exactly the one entry the server returns.
		TestSupport.waitFor("listed", () -> advises.isShown() && advises.getAdapter().getCount() == 1);
		View item = advises.getAdapter().getView(0, null, advises);
		assertEquals("希望能按歌手筛选下载列表", ((TextView) item.findViewById(R.id.txtAdviseMsg)).getText().toString());
		// The status text shows the advice already has a reply.
		assertEquals("已回复", ((TextView) item.findViewById(R.id.txtMode)).getText().toString());

		item.findViewById(R.id.btnDetail).performClick();
		EmptyActivity replies = TestSupport.next(mine);
		final LinearLayout thread = (LinearLayout) replies.findViewById(R.id.llAdvise);
		// Two children: the advice itself and one reply.
		TestSupport.waitFor("replies", () -> thread.getChildCount() == 2);
		final View answer = thread.getChildAt(1);
		assertTrue(((TextView) answer.findViewById(R.id.txtContent)).getText().toString().startsWith("您好"));
		answer.findViewById(R.id.btnFeedback3).performClick();
		// The button turns selected only after the rating call returns.
		TestSupport.waitFor("rated", () -> answer.findViewById(R.id.btnFeedback3).isSelected());
		assertEquals("感谢您的评价", ShadowToast.getTextOfLatestToast());

		replies.findViewById(R.id.btnSendAdvise).performClick();
		// An empty follow-up is rejected with its own toast.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) replies.findViewById(R.id.edtAdvise)).setText("什么时候能上线？");
		replies.findViewById(R.id.btnSendAdvise).performClick();
		// The follow-up and its answer take the thread from two children to four.
		TestSupport.waitFor("asked again", () -> thread.getChildCount() == 4);
	}
}
