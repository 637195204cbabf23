/*
 * Robolectric tests for sending a song to a friend. The present flow rejects a too-short number
 * with a toast, then takes a valid one through the confirm dialog to the unpaid result and keeps
 * the typed sender name. The recommend flow fills the number from a contact picked through the
 * stub contacts provider, then finishes the page with a toast naming the song, friend and number.
 * Each test starts from a bare SherlockFragmentActivity host and reaches the input page through
 * TestSupport.next.
 */
package com.zenteza.crbtcool.ui.commendPresent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telmerex.model.PlayModel;
import com.telmerex.util.ServiceManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 赠送 / 推荐给好友：号码校验，赠送走计费对话框（替身答“未付款”），推荐给从通讯录选的人 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

	/**
	 * Stub backend started by setUp for every test and stopped in tearDown.
	 */
	private ImusicServer server;
	/**
	 * Bare host activity; the page under test is the activity it starts next.
	 */
	private SherlockFragmentActivity host;

	/** 通讯录替身：一个联系人“小林”，号码 +86 139-1234-5678 */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * A query whose path starts with /data/phones gets one row in the caller's own projection:
		 * the number, then 1 and 5. MatrixCursor.addRow needs exactly as many values as columns,
		 * so that projection must have three columns or addRow throws.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.getPath().startsWith("/data/phones")) {
				MatrixCursor c = new MatrixCursor(projection);
				c.addRow(new Object[] { "+86 139-1234-5678", 1, 5 });
				return c;
			}
			// Every other URI, including the lookup for the picked contact, gets a single
			// id-and-name row with id 7, matching the URI the test returns from the picker.
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
			c.addRow(new Object[] { 7, "小林" });
			return c;
		}

		/**
		 * Type and write calls return null or 0; only query carries data.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server((ImusicApplication) RuntimeEnvironment.getApplication());
		host = Robolectric.setupActivity(SherlockFragmentActivity.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the minimal PlayModel the ServiceManager entry points take; only resource id, type
	 * and music type are set.
	 */
	private static PlayModel res(long resId, int type, int musicType) {
		PlayModel model = new PlayModel();
		model.resID = resId;
		model.type = type;
		model.musicType = musicType;
		return model;
	}

	/**
	 * Polls until the latest dialog is showing and its view tree contains the text; the isShowing
	 * check keeps a dismissed dialog that is still the latest from matching.
	 */
	private static void dialogShows(String text) throws Exception {
		TestSupport.waitFor(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
	}

	@Test
	public void presentToATypedNumberReachesTheUnpaidDialog() throws Exception {
		// Starts the present page from the host; its fields are read from the activity returned by
		// TestSupport.next.
		ServiceManager.getInstance().presentCRBT(host, res(302, 4, 2));
		EmptyActivity page = TestSupport.next(host);
		((EditText) page.findViewById(R.id.edtName)).setText("小林");
		EditText phone = (EditText) page.findViewById(R.id.edtPhoneNum);
		// Five digits are rejected before any dialog appears, so the toast can be checked right
		// after the click.
		phone.setText("13912");
		page.findViewById(R.id.btnCommit).performClick();
		assertEquals("号码格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());

		// An eleven-digit number passes the check and leads to the confirm dialog, then to the
		// unpaid reply.
		phone.setText("13912345678");
		page.findViewById(R.id.btnCommit).performClick();
		dialogShows("确认赠送");
		TestSupport.click("确认赠送");
		dialogShows("支付未完成");
		// The typed sender name ends up in the "imusic" preferences under NICK_NAME.
		assertEquals("小林", page.getSharedPreferences("imusic", 0).getString("NICK_NAME", null));
	}

	@Test
	public void songIsRecommendedToAContact() throws Exception {
		// Registers the stub under the contacts authority before the page queries contacts, so the
		// picked URI resolves against it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ServiceManager.getInstance().commendRes(host, res(101, 5, 0), false);
		final EmptyActivity page = TestSupport.next(host);
		((EditText) page.findViewById(R.id.edtName)).setText("阿雨");
		page.findViewById(R.id.btnSelectPhone).performClick();
		// The select button starts ACTION_PICK for a result; the test answers it itself with the
		// content URI of contact 7.
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// The stub stores "+86 139-1234-5678", yet the field must read 13912345678, so the page
		// strips the prefix and separators.
		assertEquals("13912345678", ((EditText) page.findViewById(R.id.edtPhoneNum)).getText().toString());

		page.findViewById(R.id.btnCommit).performClick();
		// Commit finishes the page; the toast combines the song title, the typed name and the
		// picked number.
		TestSupport.waitFor("recommended", page::isFinishing);
		assertEquals("已将《晨光》推荐给阿雨(13912345678)", ShadowToast.getTextOfLatestToast());
	}
}
