/*
 * Opens the help and about entries of the help-and-about list and checks that each shows the
 * server's page in a WebFragment. setUp signs in, so NetConfig holds helpUrl and aboutUrl from the
 * server's config. openItem builds the list in an EmptyActivity by fragment class name, clicks an
 * entry, and builds the page from the intent that click starts. tearDown closes the server through
 * TestSupport.tearDown.
 */
package com.zenteza.crbtcool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.telmerex.net.NetConfig;
import com.zenteza.crbtcool.R;
import com.zenteza.stub.server.ImusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** “帮助与关于”里的帮助、关于在 WebFragment 中打开服务器配置的页面；页面发 finish 关闭该页 */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

	private ImusicApplication app;
	private ImusicServer server;

	@Before
	public void setUp() throws Exception {
		app = (ImusicApplication) RuntimeEnvironment.getApplication();
		server = TestSupport.signIn(app);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown(server);
	}

	/** 点“帮助与关于”的第 position 项，打开它启动的 WebFragment 页面 */
	private EmptyActivity openItem(int position) {
		Intent intent = new Intent(app, EmptyActivity.class);
		// EmptyActivity is told which fragment to host through the "className" extra.
		intent.putExtra("className", com.zenteza.crbtcool.ui.helpAbout.MainFragment.class.getName());
		intent.putExtra("title", app.getString(R.string.update_helper));
		EmptyActivity helpAbout = Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();
		// Idling lets the fragment attach and fill its list before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) helpAbout.findViewById(android.R.id.list);
		// The item view comes from the adapter because the list may not have laid out its
		// children.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

		Intent next = shadowOf(helpAbout).getNextStartedActivity();
		assertEquals(WebFragment.class.getName(), next.getStringExtra(EmptyActivity.FRAGMENT_CLASS_NAME));
		// The page title is the helpAbout entry at the same position as the clicked row.
		assertEquals(app.getResources().getStringArray(R.array.helpAbout)[position], next.getStringExtra("title"));
		EmptyActivity page = Robolectric.buildActivity(EmptyActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	@Test
	public void helpAndAboutItemsShowTheServerPages() {
		// The pages sit beside the command path: a URL ending in /imusic becomes its base, and
		// /page/help is added to that.
		String base = server.getHttpUrl().replace("/imusic", "");
		assertEquals(base + "/page/help", NetConfig.getStringConfig("helpUrl", null));
		assertEquals(base + "/page/about", NetConfig.getStringConfig("aboutUrl", null));

		// Positions 1 and 2 open help and about in that order.
		assertEquals(base + "/page/help", TestSupport.page(openItem(1).getWindow().getDecorView()).getLastLoadedUrl());
		assertEquals(base + "/page/about", TestSupport.page(openItem(2).getWindow().getDecorView()).getLastLoadedUrl());
	}

	@Test
	public void finishMessageFromThePageClosesIt() {
		EmptyActivity page = openItem(1);

		// The page calls the bridge with service, action, callback id and a JSON array whose first
		// element names the message.
		TestSupport.bridge(page.getWindow().getDecorView()).exec("MessageManage", "post_msg", "MessageManage1",
				"[\"finish\",{}]");

		// The close takes effect inside exec, with no looper idle needed.
		assertTrue(page.isFinishing());
	}
}
