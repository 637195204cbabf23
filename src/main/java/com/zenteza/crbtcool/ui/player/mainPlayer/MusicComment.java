/*
 * Shows the comments for the song that is playing now and lets the user post a new one, inside a
 * fragment hosted by EmptyActivity. show() starts EmptyActivity with this class's name and a
 * title, and createView() inflates the skinned layout and then sets up the editor, the song line
 * and the comment list, in that order. Loading and sending both go through NetworkManager with
 * QuietHandler callbacks, which switch between three panels: the progress bar, the message and the
 * list. After a send gets its reply, initCommentList runs again on currentView to reload the list.
 * Comments are available only when the app's PlayModel exists and its musicType is 0.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.telmerex.model.PlayModel;
import com.telmerex.util.ViewUtil;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetResComments;
import com.telmerex.net.imusic.CmdSendResComment;
import com.telmerex.net.imusic.element.Comment;
import com.telmerex.util.AppUtils;
import com.telmerex.view.MusicCommentAdapter;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing IShowInEmptyActivity lets the host activity get an instance of this fragment
 * through getFragment.
 */
public class MusicComment extends BaseFragment implements EmptyActivity.IShowInEmptyActivity {
    private TextView txtMusicInfo, txtCommentNum, txtMsg; // 当前歌曲信息
    private ListView lvComment; // 歌曲评论存放视图
    private Button btnCommit; // 提交评论
    private EditText edtComment; // 评论内容输入
    /**
     * The root view is kept so that send callbacks can reload the list later and setSkin can find
     * the split view in it.
     */
    private View currentView;
    /**
     * The adapter is created on the first load that returns comments. Later loads hand it new data
     * with setData instead of replacing it.
     */
    private MusicCommentAdapter mAdapter;
    private View llProgress, llCommentList;

    /**
     * 根据评论数据生成评论适配器数据
     */
    private List<Map<String, String>> comments2AdapterData(List<Comment> list) {
        // Each comment becomes one map with the keys user, createdDate, content and source, in the
        // order of the input list. An empty list gives an empty result.
        List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();

        for (Comment comment : list) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("user", comment.user);
            map.put("createdDate", comment.createdDate);
            map.put("content", comment.content);
            map.put("source", comment.source);
            itemList.add(map);
        }
        return itemList;
    }

    private void initActionBar() {
        AppUtils.initActionBar(getSherlockActivity().getSupportActionBar());
        setHasOptionsMenu(true);
    }

    /**
     * 初始化评论列表
     */
    private void initCommentList(final View view) {

        // These lookups are guarded because the method runs again after every send, so each view
        // is looked up only the first time.
        if (lvComment == null) {
            lvComment = (ListView) view.findViewById(R.id.lvCommentInfo);
        }

        if (txtCommentNum == null) {
            txtCommentNum = (TextView) view.findViewById(R.id.txtCommentNum);
        }

        if (llProgress == null) {
            llProgress = view.findViewById(R.id.llProgressBar);
        }

        if (llCommentList == null) {
            llCommentList = view.findViewById(R.id.llCommentList);
        }

        if (txtMsg == null) {
            txtMsg = (TextView) view.findViewById(R.id.txtMsg);
        }

        PlayModel playModel = ImusicApplication.getInstence().getPlayModel();

        // With no model, or any non-zero musicType, no request is made. The list is set to
        // INVISIBLE rather than GONE, so it still keeps its space in the layout.
        if (playModel == null || playModel.musicType != 0) {
            txtMsg.setVisibility(View.VISIBLE);
            llProgress.setVisibility(View.GONE);
            llCommentList.setVisibility(View.INVISIBLE);

        } else {
            llProgress.setVisibility(View.VISIBLE);
            txtMsg.setVisibility(View.GONE);
            ResManager.getInstance(getSherlockActivity()).getString(R.string.comment_num);
            // 获取该歌曲的评论数据
            CmdGetResComments cmdGetComment = new CmdGetResComments();
            // The request is keyed by the resID of the model that is playing when the call is
            // made, not when the reply arrives.
            cmdGetComment.request.resId = playModel.resID;

            NetworkManager.getInstance().connector(getSherlockActivity(), cmdGetComment, new QuietHandler(getSherlockActivity()) {
                @Override
                protected void networkEnd(Object out) {
                    if (out instanceof CmdGetResComments) {
                        CmdGetResComments getComment = (CmdGetResComments) out;
                        // A null response, a null list and an empty list are all treated as having
                        // no comments, so the message is shown in place of the list.
                        if (getComment.response == null || getComment.response.list == null || getComment.response.list.isEmpty()) {
                            llProgress.setVisibility(View.GONE);
                            txtMsg.setVisibility(View.VISIBLE);
                            llCommentList.setVisibility(View.INVISIBLE);
                        } else {
                            llProgress.setVisibility(View.GONE);
                            txtMsg.setVisibility(View.GONE);
                            llCommentList.setVisibility(View.VISIBLE);
                            // The count is drawn in red through an Html font tag and followed by
                            // 条. For example, 3 comments show a red "3" and then 条.
                            txtCommentNum.setText(Html.fromHtml("<font color='#FF0000'>" + getComment.response.list.size() + "</font>条"));
                            if (mAdapter == null) {
                                mAdapter = new MusicCommentAdapter(getActivity(), comments2AdapterData(getComment.response.list));
                                lvComment.setAdapter(mAdapter);
                            } else {
                                mAdapter.setData(comments2AdapterData(getComment.response.list));
                            }
                        }
                    }
                }

                @Override
                public void onError(Object out) {
                    if (out instanceof CmdGetResComments) {
                        try {
                            CmdGetResComments getComment = (CmdGetResComments) out;
                            // The server's resInfo is shown as a toast only when it is not empty.
                            // If reading the response throws, the catch below takes over and the
                            // panel changes that follow are skipped.
                            if (!TextUtils.isEmpty(getComment.response.resInfo)) {
                                AppUtils.showToast(getActivity(), getComment.response.resInfo);
                            }

                            llProgress.setVisibility(View.GONE);
                            txtMsg.setVisibility(View.VISIBLE);
                            llCommentList.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the time of the last click that was handled, so the submit button can ignore repeated
     * taps.
     */
    private long lastClickBtnTime;

    /**
     * 初始化评论编辑区
     */
    private void initEditComment(View view) {
        edtComment = (EditText) view.findViewById(R.id.edtComment);
        // Input is capped at 200 characters.
        edtComment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});

        btnCommit = (Button) view.findViewById(R.id.btnCommit);
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An early return here skips the timestamp update at the end, so time is always
                // measured from the last handled click. For example, with clicks at 0, 600 and
                // 1200 ms, the click at 600 is dropped (600 < 1000) and the click at 1200 is
                // handled.
                if (System.currentTimeMillis() - lastClickBtnTime < 1000) {
                    return;
                }

                // 隐藏软件盘
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the checks run and shown again below if the
                // comment turns out to be empty.
                imm.hideSoftInputFromWindow(edtComment.getWindowToken(), 0);

                // 获取视图数据
                PlayModel playModel = ImusicApplication.getInstence().getPlayModel();

                if (playModel == null || playModel.musicType != 0) {
                    Toast.makeText(getSherlockActivity(), R.string.current_song_support_no_comment, Toast.LENGTH_SHORT).show();
                } else {
                    // The text is trimmed, so a comment of only spaces counts as empty and is not
                    // sent.
                    String content = edtComment.getText() == null ? null : edtComment.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(getSherlockActivity(), R.string.pls_input_comment, Toast.LENGTH_SHORT).show();
                        edtComment.requestFocus();
                        imm.showSoftInput(edtComment, 0);
                    } else {
                        // The field is cleared before the request goes out, so the typed text is
                        // gone whatever the server answers.
                        edtComment.setText(null);
                        // 把评论提交至服务器
                        CmdSendResComment sendResComment = new CmdSendResComment();
                        sendResComment.request.resId = playModel.resID;
                        sendResComment.request.content = content;
                        NetworkManager.getInstance().connector(getSherlockActivity(), sendResComment, new QuietHandler(getSherlockActivity()) {
                            @Override
                            protected void networkEnd(Object out) {
                                if (out instanceof CmdSendResComment) {
                                    CmdSendResComment sendResComment = (CmdSendResComment) out;
                                    // The server's resInfo is preferred. Only when it is empty
                                    // does resCode decide the message: 0 gives the success string
                                    // and any other value gives the failure string.
                                    String msg = sendResComment.response.resInfo;

                                    if (TextUtils.isEmpty(msg)) {
                                        if (sendResComment.response.resCode == 0) {
                                            msg = getStrings(R.string.commit_comment_succ);
                                        } else {
                                            msg = getStrings(R.string.commit_comment_fail);
                                        }
                                    }
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    // 刷新列表区
                                    initCommentList(currentView);
                                    btnCommit.setEnabled(true);
                                }
                            }

                            @Override
                            protected void networkError(Object out, String resultCode, String resultInfo) {
                                // On a network error the toast shows the resultInfo from the
                                // handler, and the list is not reloaded.
                                Toast.makeText(context, resultInfo, Toast.LENGTH_SHORT).show();
                                btnCommit.setEnabled(true);
                            }
                        });
                    }
                }
                lastClickBtnTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * 初始化歌曲信息区
     */
    private void initMusicInfo(View view) {
        txtMusicInfo = (TextView) view.findViewById(R.id.txtMusicInfo);

        PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
        if (playModel != null) {
            // The song name and singer are joined with an em dash. With no model, the text from
            // the layout is left as it is.
            txtMusicInfo.setText(playModel.musicName + " — " + playModel.songerName);
        }
    }

    private void initWeiboSearch(View view) {
    }

    /**
     * The host activity reads the className and title extras to create and label this fragment.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, EmptyActivity.class);
        intent.putExtra("className", MusicComment.class.getName());
        intent.putExtra("title", context.getString(R.string.music_comment));
        context.startActivity(intent);
    }


    /**
     * setSkin reads edtComment, btnCommit, txtMusicInfo, txtMsg, txtCommentNum, lvComment and
     * currentView, all of which are set during these steps, so styling must come after createView.
     */
    @Override
    protected View createView() {
        // 1.定义视图显示
        currentView = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.music_comment);

        // 2.设置视图显示参数
        currentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 3.初始化ActionBar
        initActionBar();

        // 4.初始化评论编辑区
        initEditComment(currentView);

        // 5.初始化歌曲信息区
        initMusicInfo(currentView);

        // 6.初始化评论列表模块
        initCommentList(currentView);

        return currentView;
    }

    @Override
    public Fragment getFragment() {
        // Returns a new instance each time, not this one.
        return new MusicComment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes the host activity instead of going back inside it.
        if (item.getItemId() == android.R.id.home) {
            getSherlockActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setSkin() {
        SkinManager skinManager = SkinManager.getInstance();

        // 1.编辑评论输入框
        skinManager.setStyle(edtComment, "INPUT_TEXT_AREA");

        // 2.提交评论按钮
        skinManager.setStyle(btnCommit, "BUTTON_EMBED");
        btnCommit.setPadding(0, 0, 0, 0);
        // The button is sized to 60 by 30 dp, converted to pixels for this screen. The padding is
        // cleared so the label fits, and the text size of 17 is in scaled pixels.
        btnCommit.getLayoutParams().width = ViewUtil.dip2px(getActivity(), 60);
        btnCommit.getLayoutParams().height = ViewUtil.dip2px(getActivity(), 30);
        btnCommit.setTextSize(17);

        // 3.歌曲信息
        skinManager.setStyle(txtMusicInfo, "TEXT_4");

        // 4.提示文字
        skinManager.setStyle(txtMsg, "TEXT_3");

        // 5.评论数
        skinManager.setStyle(txtCommentNum, "TEXT_2");

        // 6.评论列表
        skinManager.setStyle(lvComment, "LIST_VIEW");

        ResManager resManager = ResManager.getInstance(getSherlockActivity());
        txtCommentNum.setCompoundDrawables(resManager.getDrawable(R.drawable.music_comment), null, null, null);

        // The divider gets its background from the skin resources through the key
        // music_comment_split.
        resManager.setBackground(currentView.findViewById(R.id.split), "music_comment_split");

        if (mAdapter != null) {
            // Invalidating the adapter makes the list rebuild its rows, so rows that are already
            // on screen pick up the new skin.
            mAdapter.notifyDataSetInvalidated();
        }
    }
}
