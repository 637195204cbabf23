/*
 * Shows the thread of one advise inside EmptyActivity and lets the user rate answers and post a
 * follow-up. show() stores the advise in a static field and starts EmptyActivity with this class
 * name; createView later reads that field, so show() must run first, and if the field is null
 * initAdvise finishes the activity. initAdvise fetches the replies for the advise id and rebuilds
 * the container with one inflated row per reply. Answer rows carry feedback buttons that go
 * through sendAdviseFeedback, and the send button posts text and then calls initAdvise again to
 * reload the thread.
 */
package com.zenteza.crbtcool.ui.advise;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetAdviseReplyList;
import com.telmerex.net.imusic.CmdSendAdvise;
import com.telmerex.net.imusic.CmdSendAdviseFeedback;
import com.telmerex.net.imusic.element.Advise;
import com.telmerex.net.imusic.element.AdviseReply;
import com.telmerex.util.AppUtils;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdviseReplyList extends BaseFragment implements EmptyActivity.IShowInEmptyActivity {
	/**
	 * Static because show() is static and passes the advise to the fragment only through this
	 * field; each call overwrites it, so the screen shows the advise most recently passed to
	 * show().
	 */
	private static Advise advise;

	/**
	 * 添加一条提问或回复视图
	 */
	private void addAdvise(final LinearLayout llAdvise,
			final AdviseReply adviseReply) {
		final ResManager resManager = ResManager
				.getInstance(getSherlockActivity());
		View contentView = null;
		TextView txtContent = null;
		// Type 0 builds a question row with a date and a state text; any other type builds an
		// answer row with four feedback buttons.
		if (adviseReply.type == 0) {
			contentView = SkinManager.getInstance().layoutInflate(
					getSherlockActivity(),
					R.layout.advise_reply_list_item_query);
			ImageView imgQuery = (ImageView) contentView
					.findViewById(R.id.imgQuery);
			imgQuery.setImageDrawable(resManager
					.getDrawable(R.drawable.advise_reply_query_icon));
			txtContent = (TextView) contentView.findViewById(R.id.txtContent);
			txtContent.setBackgroundDrawable(resManager
					.getDrawable(R.drawable.advise_reply_query_content_bg));
			TextView txtTime = (TextView) contentView
					.findViewById(R.id.txtTime);
			txtTime.setTextColor(resManager
					.getColor(R.color.default_textcolor));
			TextView txtState = (TextView) contentView
					.findViewById(R.id.txtState);
			txtState.setTextColor(resManager
					.getColor(R.color.advise_mode_textcolor));
			String time = "";
			if (!TextUtils.isEmpty(adviseReply.time)) {

				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				// Keeps only the part before the first space, so a time that has a clock part
				// after the date is cut down to its date.
				if (adviseReply.time.contains(" ")) {
					time = adviseReply.time.split(" ")[0];
				} else {
					time = adviseReply.time;
				}
				// Today's date in the same yyyy-MM-dd pattern is compared as text; on a match the
				// today string replaces the date, otherwise the date part is shown as it is.
				if (simpleDateFormat.format(calendar.getTime()).equals(time)) {
					time = getStrings(R.string.today);
				}
			}
			txtTime.setText(time);
			txtState.setText(adviseReply.flag);
		} else {

			contentView = SkinManager.getInstance().layoutInflate(
					getSherlockActivity(),
					R.layout.advise_reply_list_item_answer);
			ImageView imgAnswer = (ImageView) contentView
					.findViewById(R.id.imgAnswer);
			imgAnswer
					.setImageDrawable(resManager
							.getDrawable(R.drawable.advise_replay_answer_icon));
			txtContent = (TextView) contentView.findViewById(R.id.txtContent);
			txtContent.setBackgroundDrawable(resManager
					.getDrawable(R.drawable.advise_reply_answer_content_bg));
			final List<View> feedbackList = new ArrayList<View>();
			feedbackList.add(contentView.findViewById(R.id.btnFeedback1));
			feedbackList.add(contentView.findViewById(R.id.btnFeedback2));
			feedbackList.add(contentView.findViewById(R.id.btnFeedback3));
			feedbackList.add(contentView.findViewById(R.id.btnFeedback4));
			// feedback is 1-based, so a value of 3 gives index 2 and only the third button is
			// selected; 0 or any value outside 1 to 4 matches no button, so none is selected.
			int selectedIndex = adviseReply.feedback - 1;
			int size = feedbackList.size();
			for (int i = 0; i < size; i++) {
				View btnFeedback = feedbackList.get(i);
				btnFeedback.setBackgroundDrawable(resManager
						.getDrawable(R.drawable.feedback));
				btnFeedback.setSelected(selectedIndex == i);
				// Each listener captures its own 1-based value, so the second button sends 2. The
				// whole list is passed so the highlight can be moved once the server confirms.
				final int feedbackValue = i + 1;
				btnFeedback.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendAdviseFeedback(feedbackList, adviseReply.id,
								feedbackValue);
					}
				});
			}
		}
		// Runs for both row kinds, since each branch assigns txtContent.
		txtContent.setTextColor(resManager
				.getColor(R.color.default_textcolor));
		txtContent.setText(adviseReply.content);

		llAdvise.addView(contentView);
	}

	/**
	 * isToast is true only for the first load from createView; the reload after sending passes
	 * false, so no second progress toast appears.
	 */
	private void initAdvise(final View contentView, boolean isToast) {
		if (advise == null) {
			getSherlockActivity().finish();
			return;
		}
		if (isToast) {
			Toast.makeText(getSherlockActivity(),
					R.string.getting_advise_answer_list, Toast.LENGTH_SHORT)
					.show();
		}
		final LinearLayout llAdvise = (LinearLayout) contentView
				.findViewById(R.id.llAdvise);

		CmdGetAdviseReplyList cmd = new CmdGetAdviseReplyList();
		cmd.request.adviseId = advise.id;
		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {
					@Override
					protected void networkEnd(Object resulObj) {
						if (resulObj instanceof CmdGetAdviseReplyList) {
							final List<AdviseReply> advises = ((CmdGetAdviseReplyList) resulObj).response.results;
							// Rows are cleared only when the response has results, so a null or
							// empty result leaves the rows already on screen in place.
							if (advises != null && advises.size() > 0) {
								llAdvise.removeAllViews();
								for (AdviseReply adviseReply : advises) {
									addAdvise(llAdvise, adviseReply);
								}
							}
						}
					}
				});
	}

	private void initBtn(final View contentView) {
		ResManager resManager = ResManager
				.getInstance(getSherlockActivity());
		final EditText edtAdvise = (EditText) contentView
				.findViewById(R.id.edtAdvise);
		edtAdvise.setBackgroundDrawable(resManager
				.getDrawable(R.drawable.edittext_bg));
		// Limits input to 200 characters.
		edtAdvise.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
		Button btnSendAdvise = (Button) contentView
				.findViewById(R.id.btnSendAdvise);
		SkinManager.getInstance().setStyle(btnSendAdvise,
				"BUTTON_EMBED");
		btnSendAdvise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Editable text = edtAdvise.getText();
				// Input that is empty or only whitespace shows a prompt and sends no request; the
				// text that is sent is not trimmed.
				if (TextUtils.isEmpty(text.toString().trim())) {
					Toast.makeText(getSherlockActivity(), R.string.input_advise,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getSherlockActivity(),
							R.string.committing_supply_advise,
							Toast.LENGTH_SHORT).show();
					CmdSendAdvise cmd = new CmdSendAdvise();
					cmd.request.adviseId = advise.id;
					cmd.request.content = text.toString();
					NetworkManager.getInstance().connector(getSherlockActivity(),
							cmd, new QuietHandler(getSherlockActivity()) {
								@Override
								protected void networkEnd(Object resulObj) {
									if (resulObj instanceof CmdSendAdvise) {
										// The thread is reloaded whatever resCode says, before the
										// result toast is shown.
										initAdvise(AdviseReplyList.this
												.getView(), false);
										CmdSendAdvise _cmd = (CmdSendAdvise) resulObj;
										String resInfo = _cmd.response.resInfo;
										// The server message is preferred; when it is empty,
										// resCode 0 picks the success string and any other code
										// picks the failure string.
										if(TextUtils.isEmpty(resInfo)){
											if(_cmd.response.resCode == 0){
												resInfo = getStrings(R.string.send_satisfaction_success);
											}else{
												resInfo = getStrings(R.string.send_satisfaction_fail);
											}
										}
										// The input is cleared on both success and failure.
										edtAdvise.setText("");
										Toast.makeText(
												context,
												resInfo,
												Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			}
		});
	}
	/**
	 * 发送反馈
	 * @param feedbackList
	 * @param replyId
	 * @param feedback
	 */
	private void sendAdviseFeedback(final List<View> feedbackList,int replyId,final int feedback) {
		// Posts the rating for one reply. The highlight moves only after a response with resCode
		// 0, so after a failure the previously selected button stays selected.
		Toast.makeText(getSherlockActivity(),
				R.string.sending_satisfaction, Toast.LENGTH_SHORT)
				.show();
		CmdSendAdviseFeedback cmd = new CmdSendAdviseFeedback();
		cmd.request.feedback = feedback;
		cmd.request.replyId = replyId;
		NetworkManager.getInstance().connector(getSherlockActivity(), cmd,
				new QuietHandler(getSherlockActivity()) {
					@Override
					protected void networkEnd(Object resulObj) {
						if (resulObj instanceof CmdSendAdviseFeedback) {
							CmdSendAdviseFeedback _cmd = (CmdSendAdviseFeedback) resulObj;
							String resInfo = _cmd.response.resInfo;
							if(TextUtils.isEmpty(resInfo)){
								if(_cmd.response.resCode == 0){
									resInfo = getStrings(R.string.send_satisfaction_success);
								}else{
									resInfo = getStrings(R.string.send_satisfaction_fail);
								}
							}
							Toast.makeText(
									context,
									resInfo,
									Toast.LENGTH_SHORT).show();
							if(_cmd.response.resCode == 0){
								int size = feedbackList.size();
								for (int i = 0; i < size; i++) {
									View btnFeedback = feedbackList.get(i);
									btnFeedback.setSelected(feedback-1 == i);
								}
							}
						}
					}
				});
	}
	/**
	 * The advise is stored before the activity starts, so it is already set when the fragment
	 * builds its view; the title is passed as an extra.
	 */
	public static void show(Context context, Advise advise) {
		AdviseReplyList.advise = advise;
		Intent intent = new Intent(context, EmptyActivity.class);
		intent.putExtra("className",
				AdviseReplyList.class.getName());
		intent.putExtra("title", context.getString(R.string.answer_advise));
		context.startActivity(intent);
	}

	@Override
	public View createView() {
		View mView = SkinManager.getInstance().layoutInflate(
				getSherlockActivity(), R.layout.advise_reply_list);
		mView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The fetch starts before the button is wired, and the rows appear later, when the
		// response arrives.
		initAdvise(mView, true);
		initBtn(mView);
		return mView;
	}

	@Override
	public SherlockFragment getFragment() {
		// Returns a new instance with no arguments; the advise it shows comes only from the static
		// field.
		return new AdviseReplyList();
	}

	@Override
	protected void setSkin() {
		AppUtils.initActionBar(getSherlockActivity()
				.getSupportActionBar());
	}
}
