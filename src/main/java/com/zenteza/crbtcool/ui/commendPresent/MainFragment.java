/*
 * Builds the screen where the user sends a ringtone resource to a phone number, as either a
 * recommendation or a present, together with a sender nickname and a message. show() packs the
 * resource id, the mode and the type into an Intent for EmptyActivity, along with a composed
 * title. createView() reads those values back from the fragment arguments, inflates the skinned
 * layout and wires up the inputs. On commit, the click handler checks the phone number and calls
 * one of four request methods according to mode and type. Each of those sends a command through
 * NetworkManager and reacts in a QuietHandler with a web dialog, a local dialog or a toast. The
 * contact picker fills the phone field through onActivityResult and getPhoneNumber.
 */
package com.zenteza.crbtcool.ui.commendPresent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.imusic.cmd.CmdCrPresentLocal;
import com.telmerex.imusic.cmd.CmdResPresentLocal;
import com.telmerex.net.NetConfig;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdResCommend;
import com.telmerex.net.imusic.CmdResPresent;
import com.telmerex.net.imusic.crbt.CmdCrCommend;
import com.telmerex.net.imusic.crbt.CmdCrPresent;
import com.telmerex.net.imusic.element.DialogElement;
import com.telmerex.util.JSONUtil;
import com.telmerex.util.SharedPreferencesUtil;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as the content of EmptyActivity through IShowInEmptyActivity. The fields isCommend, type
 * and resID are set once in createView from the arguments, and every request method reads them
 * when it builds its command.
 */
public class MainFragment extends BaseFragment implements
		EmptyActivity.IShowInEmptyActivity {

	/**
	 * Preference key and config file name under which the nickname is stored through
	 * SharedPreferencesUtil. CFG_NAME also serves as the log tag in the commit handler.
	 */
	private static final String KEY_NAME = "NICK_NAME";
	private static final String CFG_NAME = "imusic";

	private EditText edtName, edtPhoneNum;
	private EditText edtContent;
	private boolean isCommend;// 是否为推荐
	/**
	 * Holds one of the TYPE_ constants. It selects the default message, which request method runs
	 * and the resType value sent.
	 */
	private int type;
	private Button btnCommit;
	private TextView txtInfo;
	private View view;
	/**
	 * Request code for the contact picker. onActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int REQUEST_CODE = 1;
	/**
	 * Time in milliseconds of the last recorded commit click, used by the two-second debounce in
	 * initButton.
	 */
	private long lastClickCommitBtn;
	/**
	 * Timestamp that presentCRBTLocal compares against a one-second window before it sends a
	 * request.
	 */
	private long lastClickCTBTTime;

	public static final int RESULT_CODE = 2;
	/**
	 * The four resource types. show() appends a matching title suffix, and the commit handler
	 * groups CRBT with RINGBOX and MUSIC with RING.
	 */
	public static final int TYPE_MUSIC = 0;
	public static final int TYPE_RING = 1;
	public static final int TYPE_CRBT = 2;
	public static final int TYPE_RINGBOX = 3;
	/**
	 * Id of the resource being sent. It is copied into every outgoing request.
	 */
	private long resID;
	/**
	 * @param context
	 *            上下文
	 * @param resID
	 *            资源id
	 * @param isCommend
	 *            是否为 推荐铃声
	 * @param type
	 *            类型 全曲 彩铃 震铃 铃音盒
	 */
	public static void show(Context context, long resID, boolean isCommend,
							int type) {
		// The extra keys written here must match the ones createView reads back from
		// getArguments(). The className extra carries this fragment's class name.
		Intent intent = new Intent(context, EmptyActivity.class);
		intent.putExtra("className", MainFragment.class.getName());
		intent.putExtra("resID", resID);
		intent.putExtra("isCommend", isCommend);
		intent.putExtra("type", type);
		// The title is the mode word followed by the type word. For example, isCommend true with
		// TYPE_CRBT gives the recommand string followed by the crbt string. An unknown type leaves
		// only the mode word.
		String titleName = "";
		if (isCommend) {
			titleName += context.getString(R.string.recommand);
		} else {
			titleName += context.getString(R.string.Presentation);
		}
		switch (type) {
			case TYPE_MUSIC:
				titleName += context.getString(R.string.The_whole_song);
				break;
			case TYPE_RING:
				titleName += context.getString(R.string.vibrate_ring);
				break;
			case TYPE_CRBT:
				titleName += context.getString(R.string.crbt);
				break;

			case TYPE_RINGBOX:
				titleName += context.getString(R.string.music_box);
				break;
		}
		intent.putExtra("title", titleName);
		context.startActivity(intent);
	}

	@Override
	protected View createView() {
		// Bundle getters return false or 0 for an absent key, so a missing type reads as
		// TYPE_MUSIC and a missing resID as 0.
		Bundle bundle = this.getArguments();
		isCommend = bundle.getBoolean("isCommend");
		type = bundle.getInt("type");
		resID = bundle.getLong("resID");

		// The layout is inflated through SkinManager so that setSkin can later restyle the views
		// found inside this root view.
		view = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.commend_present);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		view.setLayoutParams(params);

		edtName = (EditText) view.findViewById(R.id.edtName);
		edtContent = (EditText) view.findViewById(R.id.edtContent);
		// This must run after type and isCommend are assigned above, because getDefaultContent
		// reads both.
		edtContent.setText(getDefaultContent());
		edtPhoneNum = (EditText) view.findViewById(R.id.edtPhoneNum);
		txtInfo = (TextView) view.findViewById(R.id.txtInfo);
		txtInfo.setText(isCommend ? getStrings(R.string.recommand_to) : getStrings(R.string.presentation_to));

		// A saved nickname prefills the name field and moves focus to the phone field. Otherwise
		// focus starts on the name field.
		String nickName = SharedPreferencesUtil.getStringConfig(
				getSherlockActivity(), CFG_NAME, KEY_NAME, "");
		if (!TextUtils.isEmpty(nickName)) {
			edtName.setText(nickName);
			requestFocus(edtPhoneNum);
		} else
			requestFocus(edtName);
		// Saves the trimmed nickname after every edit, so the next time this screen opens the
		// field is prefilled. Clearing the field stores an empty string, which takes the
		// focus-on-name branch above.
		edtName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence paramCharSequence,
									  int paramInt1, int paramInt2, int paramInt3) {
			}

			@Override
			public void beforeTextChanged(CharSequence paramCharSequence,
										  int paramInt1, int paramInt2, int paramInt3) {
			}

			@Override
			public void afterTextChanged(Editable paramEditable) {
				if (paramEditable != null)
					SharedPreferencesUtil.setConfig(getSherlockActivity(),
							CFG_NAME, KEY_NAME, paramEditable.toString().trim());
			}
		});

		initButton(view);
		return view;
	}

	/**
	 * Returns this instance for the EmptyActivity interface.
	 */
	@Override
	public Fragment getFragment() {
		return this;
	}

	/**
	 * 默认的留言
	 *
	 * @return
	 */
	private String getDefaultContent() {
		// Picks a server-config key by type and mode. For example, TYPE_RING with isCommend false
		// reads presentZlText. An unknown type, or a key with no configured value, yields the
		// empty string.
		String defaultCon = "";
		switch (type) {
			case TYPE_MUSIC:
				defaultCon = isCommend ? NetConfig.getStringConfig(
						"commendFullText", "") : NetConfig.getStringConfig(
						"presentFullText", "");
				break;
			case TYPE_RING:
				defaultCon = isCommend ? NetConfig.getStringConfig(
						"commendZlText", "") : NetConfig.getStringConfig(
						"presentZlText", "");
				break;
			case TYPE_CRBT:
				defaultCon = isCommend ? NetConfig.getStringConfig(
						"commendClText", "") : NetConfig.getStringConfig(
						"presentClText", "");
				break;
			case TYPE_RINGBOX:
				defaultCon = isCommend ? NetConfig.getStringConfig(
						"commendRingBoxText", "") : NetConfig.getStringConfig(
						"presentRingBoxText", "");
				break;
		}
		return defaultCon;
	}

	/**
	 * Sends a present request for a CRBT from the form fields, with no resType. When the reply
	 * carries nextHtml, that page is shown in a web dialog. When nextHtml is empty, nothing
	 * visible happens and the screen stays open.
	 */
	private void presentCRBT() {
		// The AtomicReference lets the anonymous listener read the dialog id, which becomes known
		// only after showWebDialog returns.
		final AtomicReference<String> webDlgFlag = new AtomicReference<String>();

		CmdCrPresent cmd = new CmdCrPresent();
		cmd.request.resId = resID;
		cmd.request.nickName = edtName.getText().toString();
		cmd.request.phone = edtPhoneNum.getText().toString();
		cmd.request.message = edtContent.getText().toString();

		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {

					@Override
					protected void networkEnd(Object caller) {
						CmdCrPresent cmd = (CmdCrPresent) caller;
						if (!TextUtils.isEmpty(cmd.response.nextHtml)) {
							webDlgFlag
									.set(DialogManager.showWebDialog(
											MainFragment.this.getSherlockActivity(),
											getStrings(R.string.prompt),
											null,
											cmd.response.nextHtml,
											new DroidGap.DroidGapListener(context) {

												@Override
												public void handleMessage(
														String message,
														String extraData) {
													// A "finish" message from the web page closes the
													// dialog by its stored id, when one was recorded,
													// and then finishes the activity.
													if ("finish"
															.equals(message)) {
														if (!TextUtils
																.isEmpty(webDlgFlag
																		.get()))
															DialogManager
																	.closeDialog(webDlgFlag
																			.get());
														MainFragment.this
																.finish();
													}
												}
											}));
						}
					}

					@Override
					protected void networkError(Object caller, String errorID,
												String message) {
						// On error, the server message is shown, falling back to the generic
						// network failure text, and the screen closes.
						Toast.makeText(
								context,
								TextUtils.isEmpty(message) ? getStrings(R.string.net_conected_fail)
										: message, Toast.LENGTH_SHORT).show();
						MainFragment.this.finish();
					}

				});
	}

	/**
	 * Same flow as presentCRBT, but it uses CmdResPresent, which also sends a resType.
	 */
	private void presentRes() {
		final AtomicReference<String> webDlgFlag = new AtomicReference<String>();
		CmdResPresent cmd = new CmdResPresent();
		cmd.request.resId = resID;
		// TYPE_RING maps to 2; every other type maps to 5.
		cmd.request.resType = type == TYPE_RING ? 2 : 5;
		cmd.request.nickName = edtName.getText().toString();
		cmd.request.phone = edtPhoneNum.getText().toString();
		cmd.request.message = edtContent.getText().toString();
		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {

					@Override
					protected void networkEnd(Object caller) {
						CmdResPresent cmd = (CmdResPresent) caller;
						if (!TextUtils.isEmpty(cmd.response.nextHtml)) {
							webDlgFlag
									.set(DialogManager.showWebDialog(
											MainFragment.this.getSherlockActivity(),
											getStrings(R.string.prompt),
											null,
											cmd.response.nextHtml,
											new DroidGap.DroidGapListener(context) {

												@Override
												public void handleMessage(
														String message,
														String extraData) {
													if ("finish"
															.equals(message)) {
														if (!TextUtils
																.isEmpty(webDlgFlag
																		.get()))
															DialogManager
																	.closeDialog(webDlgFlag
																			.get());
														MainFragment.this
																.finish();
													}
												}
											}));
						}

					}

					@Override
					protected void networkError(Object caller, String errorID,
												String message) {
						Toast.makeText(
								context,
								TextUtils.isEmpty(message) ? getStrings(R.string.net_conected_fail)
										: message, Toast.LENGTH_SHORT).show();
						MainFragment.this.finish();
					}

				});
	}

	/**
	 * Recommendation request for a CRBT or a ring box. Unlike the present flows, a reply without
	 * nextHtml still produces a toast and closes the screen.
	 */
	private void commendCrbt() {
		final AtomicReference<String> webDlgFlag = new AtomicReference<String>();

		CmdCrCommend cmd = new CmdCrCommend();
		cmd.request.resId = resID;
		cmd.request.nickName = edtName.getText().toString();
		cmd.request.phone = edtPhoneNum.getText().toString();
		cmd.request.message = edtContent.getText().toString();

		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {
					@Override
					protected void networkEnd(Object caller) {
						// Label for the fallback messages: the crbt text for TYPE_CRBT and the
						// music box text for any other type.
						String typeStrng = type == TYPE_CRBT ? getStrings(R.string.crbt)
								: getStrings(R.string.music_box);
						// A caller of any other class is treated as a failure and reported with
						// the type label.
						if (caller instanceof CmdCrCommend) {
							final CmdCrCommend cmd = (CmdCrCommend) caller;
							if (!TextUtils.isEmpty(cmd.response.nextHtml)) {
								webDlgFlag
										.set(DialogManager.showWebDialog(
												MainFragment.this.getSherlockActivity(),
												getStrings(R.string.prompt),
												null,
												cmd.response.nextHtml,
												new DroidGap.DroidGapListener(context) {

													@Override
													public void handleMessage(
															String message,
															String extraData) {
														if ("finish"
																.equals(message)) {
															if (!TextUtils
																	.isEmpty(webDlgFlag
																			.get()))
																DialogManager
																		.closeDialog(webDlgFlag
																				.get());
															MainFragment.this
																	.finish();
														}
													}
												}));
							} else {
								// A non-empty resInfo from the server wins. Otherwise, resCode 0
								// selects the success format string and any other code selects the
								// failure one. The type label is substituted into either.
								String msg = (!TextUtils
										.isEmpty(cmd.response.resInfo)) ? cmd.response.resInfo
										: String.format(
										cmd.response.resCode == 0 ? getStrings(R.string.recommand_success)
												: getStrings(R.string.recommand_fail),
										typeStrng);
										Toast.makeText(context, msg,
										Toast.LENGTH_SHORT).show();
								MainFragment.this.finish();
							}
						} else {
								Toast.makeText(
										context,
										String.format(getStrings(R.string.recommand_fail),
										typeStrng), Toast.LENGTH_SHORT).show();
							MainFragment.this.finish();
						}
					}

					@Override
					protected void networkError(Object caller, String errorID,
												String message) {
						Toast.makeText(
								context,
								TextUtils.isEmpty(message) ? getStrings(R.string.net_conected_fail)
										: message, Toast.LENGTH_SHORT).show();
						MainFragment.this.finish();
					}
				});
	}

	/**
	 * Recommendation request for a full song or a vibrate ring, sending resType the same way
	 * presentRes does. Its fallback toasts use song_rec_suc or song_rec_fail, with no type label.
	 */
	private void commendRes() {
		final AtomicReference<String> webDlgFlag = new AtomicReference<String>();

		CmdResCommend cmd = new CmdResCommend();
		cmd.request.resId = resID;
		cmd.request.resType = type == TYPE_RING ? 2 : 5;
		cmd.request.nickName = edtName.getText().toString();
		cmd.request.phone = edtPhoneNum.getText().toString();
		cmd.request.message = edtContent.getText().toString();

		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {
					@Override
					protected void networkEnd(Object caller) {
						if (caller instanceof CmdResCommend) {
							CmdResCommend cmd = (CmdResCommend) caller;
							if (!TextUtils.isEmpty(cmd.response.nextHtml)) {
								webDlgFlag
										.set(DialogManager.showWebDialog(
												MainFragment.this.getSherlockActivity(),
												getStrings(R.string.prompt),
												null,
												cmd.response.nextHtml,
												new DroidGap.DroidGapListener(context) {

													@Override
													public void handleMessage(
															String message,
															String extraData) {
														if ("finish"
																.equals(message)) {
															if (!TextUtils
																	.isEmpty(webDlgFlag
																			.get()))
																DialogManager
																		.closeDialog(webDlgFlag
																				.get());
															MainFragment.this
																	.finish();
														}
													}
												}));
							} else {
								// The server text is preferred. Otherwise resCode 0 means success
								// and any other value means failure.
								String msg = cmd.response.resInfo;
								if (TextUtils.isEmpty(msg))
									msg = cmd.response.resCode == 0 ? getStrings(R.string.song_rec_suc)
											: getStrings(R.string.song_rec_fail);
								Toast.makeText(context, msg,
										Toast.LENGTH_SHORT).show();
								MainFragment.this.finish();
							}
						} else {
							Toast.makeText(context, R.string.song_rec_fail,
									Toast.LENGTH_SHORT).show();
							MainFragment.this.finish();
						}
					}

					@Override
					protected void networkError(Object caller, String errorID,
												String message) {
						Toast.makeText(
								context,
								TextUtils.isEmpty(message) ? getStrings(R.string.net_conected_fail)
										: message, Toast.LENGTH_SHORT).show();
						MainFragment.this.finish();
					}
				});
	}

	/**
	 * Disabled while the contact picker is open and re-enabled in onActivityResult, so repeated
	 * taps cannot stack picker launches.
	 */
	private ImageButton btnSelectPhone;

	/**
	 * Must run after the views are found in createView, since the handlers read the edit fields
	 * and the isCommend and type fields.
	 */
	private void initButton(View view) {
		btnCommit = (Button) view.findViewById(R.id.btnCommit);
		btnCommit.setText(isCommend ? getStrings(R.string.recommand) : getStrings(R.string.Presentation));
		btnCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops clicks that come within 2000 ms of the last recorded click. The timestamp
				// is updated at the end of the handler unless the length check returns early. A
				// rejected length can therefore be corrected and resubmitted at once.
				long now = System.currentTimeMillis();
				if (now - lastClickCommitBtn < 2000) {
					Log.d(CFG_NAME, "click commitBtn too fast...");
					return;
				}
				String phoneNum = edtPhoneNum.getText().toString();
				if (TextUtils.isEmpty(phoneNum)) {
					Toast.makeText(getSherlockActivity(),
							R.string.pls_input_phoNumber, Toast.LENGTH_SHORT)
							.show();
					requestFocus(edtPhoneNum);
				} else if (!(phoneNum.length() >= 6 && phoneNum.length() <= 16)) {
					Toast.makeText(getSherlockActivity(),
							R.string.wrong_num_input_again, Toast.LENGTH_SHORT)
							.show();
					requestFocus(edtPhoneNum);
					return;
				} else {
					// Recommendations go directly to the network flows. Presents use the Local
					// flows, which show a progress dialog and then a dialog described by the
					// server.
					if (isCommend) {
						switch (type) {
							case TYPE_CRBT:
							case TYPE_RINGBOX:
								commendCrbt();
								break;
							case TYPE_MUSIC:
							case TYPE_RING:
								commendRes();
								break;
						}
					} else {
						switch (type) {
							case TYPE_CRBT:
							case TYPE_RINGBOX:
								presentCRBTLocal(v.getContext());
								break;
							case TYPE_MUSIC:
							case TYPE_RING:
								presentResLocal(v.getContext());
								break;
						}
					}
				}
				lastClickCommitBtn = now;
			}
		});
		btnSelectPhone = (ImageButton) view.findViewById(R.id.btnSelectPhone);
		btnSelectPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button stays disabled until onActivityResult re-enables it.
				btnSelectPhone.setEnabled(false);
				if (Build.VERSION.SDK_INT >= 7) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, REQUEST_CODE);
				}

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The button is re-enabled for every result, including a cancel or a different request
		// code.
		super.onActivityResult(requestCode, resultCode, data);
		btnSelectPhone.setEnabled(true);
		if (Build.VERSION.SDK_INT >= 7 && requestCode == REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			// getPhoneNumber returns an empty string when nothing is found, so the trim check
			// keeps the current entry. The cursor then moves to the end of the text for further
			// typing.
			String number = getPhoneNumber(getSherlockActivity(), data);
			if (!TextUtils.isEmpty(number.trim())) {
				edtPhoneNum.setText(number);
				edtPhoneNum.setSelection(edtPhoneNum.length());
			}
		}
	}

	/**
	 * 从选中的联系人中取电话号码，优先取默认号码
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public static String getPhoneNumber(Context context, Intent data) {
		// Reads the picked contact's id, queries that contact's phone rows sorted by row id, and
		// takes the first row's number unless a row is marked super-primary, in which case that
		// row wins. It then removes spaces, strips a leading +86 and drops dashes. For example,
		// "+86 123-4567" becomes "1234567".
		String phoneNumber = "";
		Uri contactData = data.getData();
		ContentResolver cr = context.getContentResolver();

		// Any exception, including one from a null cursor, is caught below and the value built so
		// far is returned. The first cursor is closed in finally.
		Cursor c = cr.query(contactData, null, null, null, null);

		try {
			if (c.moveToFirst()) {
				final String CONTACT_ID = ContactsContract.Data.CONTACT_ID;
				final String IS_SUPER_PRIMARY = ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY;
				final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
				final String DATA_ID = ContactsContract.CommonDataKinds.Phone._ID;

				String contactId = c.getString(c
						.getColumnIndex(ContactsContract.Contacts._ID));
				String[] projection = {NUMBER, IS_SUPER_PRIMARY, DATA_ID};
				// The contact id is concatenated directly into the selection, producing a filter
				// of the form CONTACT_ID=<id>.
				String selection = CONTACT_ID + "=" + contactId;
				String sortOrder = DATA_ID;

				// 查询电话
				// 获取指定ID的电话号
				Cursor c2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection,
						null, sortOrder);
				if (c2 != null)
					if (c2.moveToFirst()) {
						int is_super_primary_index = c2
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY);
						// Walks every phone row: the first row sets a default, and the first row
						// with IS_SUPER_PRIMARY equal to 1 replaces it and ends the loop.
						while (!c2.isAfterLast()) {
							String number = c2.getString(c2
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							int is_super_primary = c2
									.getInt(is_super_primary_index);
							if (c2.isFirst())
								phoneNumber = number;
							if (is_super_primary == 1) {
								phoneNumber = number;
								break;
							}
							c2.moveToNext();
						}
					}
				phoneNumber = phoneNumber.trim().replace(" ", "");
				// A cleaned number shorter than three characters makes substring throw. The catch
				// then returns the number with spaces already removed.
				if (phoneNumber.substring(0, 3).equals("+86"))
					phoneNumber = phoneNumber.substring(3);
				phoneNumber = checkUnuseLink(phoneNumber);
				if (c2 != null) {
					c2.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return phoneNumber;
	}

	/**
	 * Removes every '-' by splitting on it and joining the pieces. For example, "123-4567" gives
	 * "1234567".
	 */
	private static String checkUnuseLink(String num) {
		StringBuffer re = new StringBuffer();
		String[] nums = num.split("-");
		for (int i = 0; i < nums.length; i++) {
			re.append(nums[i]);
		}
		return re.toString();
	}

	/**
	 * Focuses the view, then shows the soft keyboard once the view is on screen. It polls every
	 * 100 ms through a main-looper Handler until isShown returns true.
	 */
	private void requestFocus(final View view) {
		if (view == null)
			return;
		view.requestFocus();
		Handler hander = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (view.isShown()) {
					// 自动弹出键盘
					InputMethodManager inputManager = (InputMethodManager) view
                            .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(view, 0);
				} else {
					// The view is not yet displayed, so this reschedules the same check 100 ms
					// later.
					sendEmptyMessageDelayed(0, 100);
				}
			};
		};
		if (view.isShown())
			hander.sendEmptyMessage(0);
		else
			hander.sendEmptyMessageDelayed(0, 100);
	}

	@Override
	protected void setSkin() {
		// Calls ResManager.getInstance before styling. It dereferences view, btnSelectPhone and
		// btnCommit, so createView and initButton must already have run.
		Context context = getSherlockActivity();
		ResManager.getInstance(context);
		SkinManager skinManager = SkinManager.getInstance();
		skinManager.setStyle(view, "MAIN_BG");
		// The three labels share TEXT_3. txtInfo then also receives INPUT_GROUP_HEADER, and
		// btnCommit receives TEXT_3 followed by BUTTON_STANDALONG, in that order.
		Integer[] ids = new Integer[] { R.id.txtNameText, R.id.txtPhoneNumText, R.id.txtInfo };
		for (int id : Arrays.asList(ids)) {
			skinManager.setStyle((TextView) view.findViewById(id), "TEXT_3");
		}
		skinManager.setStyle(view.findViewById(R.id.edtName), "INPUT_TEXT");
		skinManager.setStyle(view.findViewById(R.id.edtPhoneNum), "INPUT_TEXT");
		skinManager.setStyle(view.findViewById(R.id.txtInfo), "INPUT_GROUP_HEADER");
		skinManager.setStyle(view.findViewById(R.id.llButtonBar), "FOOTER");
		skinManager.setStyle(edtContent, "INPUT_TEXT_AREA");
		skinManager.setStyle(btnSelectPhone, "INPUT_TEXT_PHONE_NUMBER_ICON");
		skinManager.setStyle(btnCommit, "TEXT_3");
		skinManager.setStyle(btnCommit, "BUTTON_STANDALONG");
	}

	/**
	 * Present flow for a CRBT or a ring box. It shows a "giving" progress dialog, sends
	 * CmdCrPresentLocal and builds a local dialog from the reply's title, message and buttons. A
	 * reply is handled only while the progress dialog is still showing.
	 */
	private void presentCRBTLocal(Context context) {
		// Returns early when called within one second of lastClickCTBTTime and refreshes that
		// time.
		if (System.currentTimeMillis() - lastClickCTBTTime < 1000) {
			lastClickCTBTTime = System.currentTimeMillis();
			return;
		}
		AtomicReference<String> localProgressFlag = new AtomicReference<String>();
		localProgressFlag.set(DialogManager.showProgressDialog(context,
				getStrings(R.string.giving_now)));

		final AtomicReference<String> localDialogFlag = new AtomicReference<String>();

		CmdCrPresentLocal cmd = new CmdCrPresentLocal();
		cmd.request.resId = resID;
		cmd.request.nickName = edtName.getText().toString();
		cmd.request.phone = edtPhoneNum.getText().toString();
		cmd.request.message = edtContent.getText().toString();

		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {

					@Override
					protected void networkEnd(Object caller) {
						if (DialogManager.isProgressShowing(localProgressFlag.get())) {

							CmdCrPresentLocal cmd = (CmdCrPresentLocal) caller;
							int type = cmd.response.result.type;
							String title = cmd.response.result.title;
							String message = cmd.response.result.message;
							List<DialogElement.Button> buttons = cmd.response.result.buttons;
							DialogManager.LocalCallInterface localCallInterface = new DialogManager.LocalCallInterface() {

								@Override
								public void onFinished(String jsonStr) {

									try {
										if (!TextUtils.isEmpty(jsonStr)) {
											JSONObject retJson = new JSONObject(
													jsonStr);

											String type = JSONUtil.getString(
													retJson, "type", null);
											if ("finish".equals(type)) {
												MainFragment.this.finish();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							};
							localDialogFlag
									.set(DialogManager.showLocalDialog(context,
											title, message, false,
											buttons,
											localCallInterface));
							// The progress dialog is closed after the local dialog is shown.
							DialogManager.closeDialog(localProgressFlag.get());
						}

					}

					@Override
					protected void networkError(Object caller, String errorID,
												String message) {
						// On error, this still tries to build a local dialog from the reply
						// fields. If reading them throws, it toasts the error message or the
						// generic failure text instead. The screen stays open in both cases.
						if (DialogManager.isProgressShowing(localProgressFlag.get())) {
							try {
								CmdCrPresentLocal cmd = (CmdCrPresentLocal) caller;
								String title = cmd.response.result.title;
								String msg = cmd.response.result.message;
								List<DialogElement.Button> buttons = cmd.response.result.buttons;
								localDialogFlag.set(DialogManager.showLocalDialog(
										context, title, msg, false,
										buttons, null));
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(
										context,
										TextUtils.isEmpty(message) ? getStrings(R.string.net_conected_fail)
												: message, Toast.LENGTH_SHORT).show();
							}
							DialogManager.closeDialog(localProgressFlag.get());
						}
					}

				});
	}

	/**
	 * Same flow as presentCRBTLocal, but it uses CmdResPresentLocal, sends resType 2 for TYPE_RING
	 * and 5 for other types, and has no one-second guard.
	 */
	private void presentResLocal(Context context) {
		AtomicReference<String> localProgressFlag = new AtomicReference<String>();
		localProgressFlag.set(DialogManager.showProgressDialog(context,
				getStrings(R.string.giving_now)));

		final AtomicReference<String> localDialogFlag = new AtomicReference<String>();

		CmdResPresentLocal cmd = new CmdResPresentLocal();
		cmd.request.resId = resID;
		cmd.request.resType = type == TYPE_RING ? 2 : 5;
		cmd.request.nickName = edtName.getText().toString();
		cmd.request.phone = edtPhoneNum.getText().toString();
		cmd.request.message = edtContent.getText().toString();
		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {

					@Override
					protected void networkEnd(Object caller) {
						// Replies that arrive after the progress dialog has gone are dropped
						// without any UI change.
						if (DialogManager.isProgressShowing(localProgressFlag.get())) {

							CmdResPresentLocal cmd = (CmdResPresentLocal) caller;
							int type = cmd.response.result.type;
							String title = cmd.response.result.title;
							String message = cmd.response.result.message;
							List<DialogElement.Button> buttons = cmd.response.result.buttons;
							DialogManager.LocalCallInterface localCallInterface = new DialogManager.LocalCallInterface() {

								@Override
								public void onFinished(String jsonStr) {

									try {
										if (!TextUtils.isEmpty(jsonStr)) {
											JSONObject retJson = new JSONObject(
													jsonStr);

											String type = JSONUtil.getString(
													retJson, "type", null);
											if ("finish".equals(type)) {
												MainFragment.this.finish();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							};
							localDialogFlag
									.set(DialogManager.showLocalDialog(context,
											title, message, false,
											buttons,
											localCallInterface));
							DialogManager.closeDialog(localProgressFlag.get());
						}

					}

					@Override
					protected void networkError(Object caller, String errorID,
												String message) {
						// Uses the same fallback as presentCRBTLocal: a dialog built from the
						// reply fields, otherwise a toast. The progress dialog then closes.
						if (DialogManager.isProgressShowing(localProgressFlag.get())) {
							try {
								CmdResPresentLocal cmd = (CmdResPresentLocal) caller;
								String title = cmd.response.result.title;
								String msg = cmd.response.result.message;
								List<DialogElement.Button> buttons = cmd.response.result.buttons;
								localDialogFlag.set(DialogManager.showLocalDialog(
										context, title, msg, false,
										buttons, null));
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(
										context,
										TextUtils.isEmpty(message) ? getStrings(R.string.net_conected_fail)
												: message, Toast.LENGTH_SHORT).show();
							}
							DialogManager.closeDialog(localProgressFlag.get());
						}
					}

				});
	}

	/**
	 * Finishes the host activity. A detached fragment has no activity, so a callback that arrives
	 * late does nothing here.
	 */
	private void finish() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().finish();
		}
	}

}
