/*
 * Shows social posts that mention the current song, hosted inside EmptyActivity. createView sets
 * up the action bar, writes the song title and singer into the header, and sends a search for up
 * to 20 posts. The callback turns the results into row maps for MusicCommentAdapter and shows the
 * post count. It shows the message view instead when there are no posts or the request fails.
 * setSkin restyles the views and redraws any existing rows.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.telmerex.model.PlayModel;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdWeiboSearch;
import com.telmerex.net.imusic.element.Weibo;
import com.telmerex.util.AppUtils;
import com.telmerex.view.MusicCommentAdapter;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.EmptyActivity.IShowInEmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评论列表
 * 
 * 
 */
public class MusicWeiboComment extends BaseFragment implements IShowInEmptyActivity {
	private View currentView;

	private TextView txtMusicInfo;
	private TextView txtMusicCommentNum;
	private ListView commentListview;
	private TextView txtMsg;
	private View llProgress;

	private MusicCommentAdapter mAdapter;

	/**
	 * Opens EmptyActivity with this class's name and the localized title as extras, which it uses
	 * to host the fragment.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, EmptyActivity.class);
		intent.putExtra("className", MusicWeiboComment.class.getName());
		intent.putExtra("title", context.getString(R.string.weibo_comment));
		context.startActivity(intent);
	}

	@Override
	protected View createView() {
		currentView = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.music_comment_weibo);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		currentView.setLayoutParams(layoutParams);

		initActionBar();
		// initWeiboContent must run before initCommentList, because the search callbacks write to
		// the views it looks up.
		initWeiboContent(currentView);
		initCommentList(currentView);

		return currentView;
	}

	private void initWeiboContent(View view) {
		this.txtMusicInfo = (TextView) view.findViewById(R.id.txtMusicInfo);
		this.txtMusicCommentNum = (TextView) view.findViewById(R.id.txtCommentNum);
		this.commentListview = (ListView) view.findViewById(R.id.weibo_comment_lv);
		this.txtMsg = (TextView) view.findViewById(R.id.txtMsg);
		this.llProgress = view.findViewById(R.id.llProgressBar);

		PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
		if (playModel != null) {
			// The header reads, for example, "Song — Singer"; it stays as inflated when nothing is
			// playing.
			this.txtMusicInfo.setText(playModel.musicName + " — " + playModel.songerName);
		}
	}

	public MusicWeiboComment() {

	}

	/**
	 * Maps each Weibo to the keys user, createdDate and content, keeping the order of the result
	 * list; an empty list gives an empty list.
	 */
	private List<Map<String, String>> comments2AdapterData(List<Weibo> comments) {
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		for (Weibo weibo : comments) {
			Map<String, String> tmpMap = new HashMap<String, String>();

			tmpMap.put("user", weibo.nickname);
			tmpMap.put("createdDate", weibo.publishTime);
			tmpMap.put("content", weibo.text);

			datas.add(tmpMap);
		}
		return datas;
	}


	private void initCommentList(View view) {
		PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
		// With nothing playing, no request is sent and the progress and message views stay as
		// inflated.
		if (playModel == null)
			return;
		// For example, song "Song" by "Singer" searches for "Song Singer".
		String keyword = playModel.musicName + " " + playModel.songerName;

		CmdWeiboSearch cmdWeiboSearch = new CmdWeiboSearch();
		cmdWeiboSearch.request.keyword = keyword;
		cmdWeiboSearch.request.maxRows = 20;

		NetworkManager.getInstance().connector(getActivity(), cmdWeiboSearch, new QuietHandler(getActivity()) {

			@Override
			protected void networkEnd(Object obj) {
				if (obj instanceof CmdWeiboSearch) {
					CmdWeiboSearch cmdWeiboSearch = (CmdWeiboSearch) obj;

					try {
						if (cmdWeiboSearch.response.result != null && cmdWeiboSearch.response.result.size() > 0) {
							List<Map<String, String>> datas = comments2AdapterData(cmdWeiboSearch.response.result);
							// The adapter is created on the first non-empty result and refilled on
							// later ones.
							if (mAdapter == null) {
								mAdapter = new MusicCommentAdapter(MusicWeiboComment.this.getActivity(), datas);
								commentListview.setAdapter(mAdapter);
							} else {
								mAdapter.setData(datas);
							}

							llProgress.setVisibility(View.GONE);
							txtMsg.setVisibility(View.GONE);
							// The count is the number in red followed by 条; for example, 3 posts
							// show a red 3 then 条.
							txtMusicCommentNum.setText(Html.fromHtml("<font color='#FF0000'>" + datas.size() + "</font>" + "条"));
						} else {
							// A null or empty result hides the progress view and shows the message
							// view.
							llProgress.setVisibility(View.GONE);
							txtMsg.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(Object obj) {
				if (obj instanceof CmdWeiboSearch) {
					try {
						CmdWeiboSearch cmdWeiboSearch = (CmdWeiboSearch) obj;
						// The server's resInfo is shown as a toast only when it is non-empty; the
						// progress and message views change either way.
						if (!TextUtils.isEmpty(cmdWeiboSearch.response.resInfo)) {
							AppUtils.showToast(MusicWeiboComment.this.getActivity(), cmdWeiboSearch.response.resInfo);
						}

						llProgress.setVisibility(View.GONE);
						txtMsg.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * 初始化actionBar
	 */
	private void initActionBar() {
		AppUtils.initActionBar(getSherlockActivity().getSupportActionBar());
		setHasOptionsMenu(true);
	}

	@Override
	public Fragment getFragment() {
		// Returns a new instance, not this one.
		return new MusicWeiboComment();
	}

	@Override
	protected void setSkin() {
		SkinManager skinManager = SkinManager.getInstance();
		skinManager.setStyle(txtMusicInfo, "TEXT_4");
		skinManager.setStyle(txtMusicCommentNum, "TEXT_2");
		skinManager.setStyle(txtMsg, "TEXT_3");
		skinManager.setStyle(commentListview, "LIST_VIEW");
		ResManager.getInstance(getActivity()).setBackground(currentView.findViewById(R.id.split),
				"music_comment_split");

		// Existing rows are invalidated so they redraw with the new styles.
		if (mAdapter != null) {
			mAdapter.notifyDataSetInvalidated();
		}
	}

}
