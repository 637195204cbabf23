/*
 * Shows a feedback form and sends the text the user enters. createView builds the views and sets
 * up three things: tapping the surrounding layout focuses the field and raises the keyboard, input
 * is capped in length, and the commit button sends the text. The button rejects blank text.
 * Otherwise it sends a CmdSendAdvise through NetworkManager, and the QuietHandler callbacks report
 * the outcome with a toast. A response closes the screen, but a network error leaves it open with
 * the text still in place, so the user can press commit again.
 */
package com.zenteza.crbtcool.ui.advise;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdSendAdvise;
import com.telmerex.util.AppUtils;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

public class AddAdvise extends BaseFragment implements EmptyActivity.IShowInEmptyActivity {
	private View contentView;
	private TextView txtHint;
	private EditText edtAdvise;
	private Button btnCommit;

	public static void show(Context context) {
		Intent intent = new Intent(context, EmptyActivity.class);
		intent.putExtra("className", AddAdvise.class.getName());
		intent.putExtra("title", context.getString(R.string.add_advise));
		// Unlike WebFragment.show, no FLAG_ACTIVITY_NEW_TASK is set, so the context should be one
		// that can start activities without it, such as an Activity.
		context.startActivity(intent);
	}

	@Override
	public View createView() {

		contentView = SkinManager.getInstance().layoutInflate(
				getSherlockActivity(), R.layout.add_advise);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		txtHint = (TextView) contentView.findViewById(R.id.txtHint);
		edtAdvise = (EditText) contentView.findViewById(R.id.edtAdvise);
		btnCommit = (Button) contentView.findViewById(R.id.btnCommit);
		LinearLayout svAdvise = (LinearLayout) contentView
				.findViewById(R.id.svAdvise);
		// Makes a tap anywhere in this layout act like a tap on the field itself, opening the
		// keyboard for it.
		svAdvise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edtAdvise.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSherlockActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edtAdvise, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		// The LengthFilter truncates typed or pasted input at 200 characters, so at most 200 are
		// sent.
		edtAdvise.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				200) });
		btnCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Editable text = edtAdvise.getText();
				// Text made only of spaces trims to empty and gets the prompt toast, yet the text
				// that is sent keeps its surrounding spaces.
				if (TextUtils.isEmpty(text.toString().trim())) {
					Toast.makeText(getSherlockActivity(),
							R.string.pls_write_addvise, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getSherlockActivity(),
							R.string.commiting_advise, Toast.LENGTH_SHORT)
							.show();
					final CmdSendAdvise cmd = new CmdSendAdvise();
					cmd.request.content = text.toString();
					NetworkManager.getInstance().connector(
							getSherlockActivity(), cmd,
							new QuietHandler(getSherlockActivity()) {

								@Override
								protected void networkEnd(Object result) {
									if (result instanceof CmdSendAdvise) {
										CmdSendAdvise cmd = (CmdSendAdvise) result;
										String msg = cmd.response.resInfo;
										// Any non-empty resInfo from the server is shown as given.
										// Only when resInfo is empty does resCode decide: 0 gives
										// commit_success, while any other value, for example 5,
										// gives commit_fail.
										if (TextUtils.isEmpty(msg)) {
											if (cmd.response.resCode == 0) {
												msg = context
														.getString(R.string.commit_success);
											} else {
												msg = context
														.getString(R.string.commit_fail);
											}
										}
										Toast.makeText(context, msg,
												Toast.LENGTH_SHORT).show();
										// Closes the screen whether the server reported success or
										// failure.
										getSherlockActivity().finish();
									}
								}

								@Override
								protected void networkError(Object object,
										String errorCode, String errorInfo) {
									// Falls back to commit_fail when no error text comes back. The
									// screen stays open here, unlike in networkEnd.
									if (TextUtils.isEmpty(errorInfo)) {
										errorInfo = context
												.getString(R.string.commit_fail);
									}
									Toast.makeText(context, errorInfo,
											Toast.LENGTH_SHORT).show();
								}
							});
				}
			}
		});
		return contentView;
	}

	@Override
	public SherlockFragment getFragment() {
		return new AddAdvise();
	}

	@Override
	protected void setSkin() {

		ResManager rm = ResManager.getInstance(getSherlockActivity());
		// Re-applies the background, text styles and button drawable from the current skin
		// resources.
		contentView.setBackgroundDrawable(AppUtils.getSkinDrawable(
				getSherlockActivity(), "MAIN_BG"));
		SkinManager sm = SkinManager.getInstance();
		sm.setStyle(txtHint, "TEXT_2");
		sm.setStyle(edtAdvise, "TEXT_2");
		btnCommit.setBackgroundDrawable(rm
				.getDrawable(R.drawable.playlist_edit_btn_bg));
	}
}
