/*
 * Shows the ringtones saved in the local database as a skinned list, with a hint image in place of
 * the list when none are stored, and sends taps to SubPlayer for playback. createView inflates the
 * layout and sets up the action bar, then onResume calls initListView, which re-reads the Ring
 * rows ordered by id on every resume. The list view, hint view and adapter live in static fields
 * that the nested RingListAdapter and the ServiceManager Handler callbacks read directly, and
 * onDestroyView nulls them. The Edit menu item opens RingEdit inside EmptyActivity, where selected
 * rows or all rows can be deleted before that activity finishes.
 */
package com.zenteza.crbtcool.ui.myself.module;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.globalLibrary.util.RingUtil;
import com.telmerex.model.PlayModel;
import com.telmerex.model.Ring;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ServiceManager;
import com.telmerex.view.HintImageView;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.EmptyActivity;
import com.zenteza.crbtcool.ui.base.BaseActivity;
import com.zenteza.crbtcool.ui.base.BaseFragment;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistAdapter;
import com.zenteza.crbtcool.ui.player.mainPlayer.playlist.AbsPlaylistEdit;
import com.zenteza.crbtcool.ui.player.subPlayer.SubPlayer;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LocalMusicRingtone extends BaseFragment {
    private ActionBar playMusicAcitonBar;
    private HintImageView hintText;
    /**
     * Static, and read directly from RingListAdapter and from the Handler callbacks below; it
     * stays null between onDestroyView and the next createView.
     */
    private static ListView playlist;
    private static AbsPlaylistAdapter<Ring> adapter;

    @Override
    protected void setSkin() {
        SkinManager.getInstance().setStyle(playlist, "LIST_VIEW");
        if (adapter != null) {
            int index = playlist.getFirstVisiblePosition();
            adapter.notifyDataSetInvalidated();
            playlist.setSelection(index);
        }
        ResManager resManager = ResManager.getInstance(getSherlockActivity());
        hintText.setHintImage(resManager.getDrawable(R.drawable.hint_img_list_empty));
        hintText.setHintText(resManager.getString(R.string.no_ring));
        hintText.setBackgroundDrawable(AppUtils.getSkinDrawable(getSherlockActivity(), "MAIN_BG"));
    }


    @Override
    public View createView() {
        View layout = SkinManager.getInstance().layoutInflate(getSherlockActivity(), R.layout.playlist);
        layout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must run before initAction, which reads this field.
        playMusicAcitonBar = ((BaseActivity) getActivity()).getSupportActionBar();
        setHasOptionsMenu(true);
        initAction();
        // Views are looked up only while the static fields are empty, which holds after
        // onDestroyView has cleared them, so a recreated view binds its own widgets.
        if (playlist == null) {
            playlist = (ListView) layout.findViewById(R.id.playlist);
        }
        if (hintText == null) {
            hintText = (HintImageView) layout.findViewById(R.id.hintText);
        }

        return layout;
    }

    private void initAction() {
        AppUtils.initActionBar(playMusicAcitonBar);
        playMusicAcitonBar.show();
        playMusicAcitonBar.setDisplayShowTitleEnabled(true);
        playMusicAcitonBar.setTitle(getStrings(R.string.my_virbatering));
    }

    /**
     * Called from onResume with the fragment's root view and from the delete callback, so its
     * database query also acts as the list refresh.
     */
    private void initListView(View container) {
        if (playlist == null) {
            playlist = (ListView) container.findViewById(R.id.playlist);
        }
        if (hintText == null) {
            hintText = (HintImageView) container.findViewById(R.id.hintText);
        }
        List<Ring> list = new DefaultDAO(getSherlockActivity()).queryToModel(Ring.class, true, null, null, "id asc");
        // A null or empty result shows the hint and hides the list; the adapter, if any, keeps its
        // old rows while hidden.
        if (list == null || list.size() == 0) {
            hintText.setVisibility(android.view.View.VISIBLE);
            playlist.setVisibility(android.view.View.GONE);
        } else {
            hintText.setVisibility(android.view.View.GONE);
            playlist.setVisibility(android.view.View.VISIBLE);
            // The adapter is built once per view lifetime; later calls only swap its data through
            // setList.
            if (adapter == null) {
                adapter = new RingListAdapter(this, list, false);
                playlist.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
        }

        // Re-registered on each call, replacing the previous listener.
        playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field is typed as the base adapter, so the cast is needed to read isEdit;
                // taps do nothing in edit mode.
                if (adapter != null && adapter instanceof RingListAdapter) {
                    RingListAdapter ringAdapter = (RingListAdapter) adapter;
                    Ring tmp = (Ring) ringAdapter.getItem(position);
                    if (!ringAdapter.isEdit) {
                        PlayModel p = new PlayModel();
                        p.resID = tmp.resID;
                        p.type = tmp.type;
                        p.musicName = tmp.musicName;
                        p.songerName = tmp.songerName;
                        p.isPlaying = true;
                        p.musicUrl = tmp.path;
                        p.downloadUrl = tmp.path;
                        // Every PlayModel built in this file uses musicType 3, except the
                        // set-default action, which changes it to 1.
                        p.musicType = 3;
                        p.isDefault = RingUtil.isDefault(view.getContext(), tmp.path);
                        // Plays only the tapped ring, as a one-item list.
                        SubPlayer.show(view.getContext(), Arrays.asList(p), false);
                    }
                }
            }
        });
    }

    /**
     * Serves both the plain list (isEdit false) and RingEdit (isEdit true); the fragment is kept
     * for its activity, which supplies resources and hosts the dialogs.
     */
    private static class RingListAdapter extends AbsPlaylistAdapter<Ring> {
        public boolean isEdit = false;
        private Fragment fragment;

        public RingListAdapter(Fragment fragment, List<Ring> list, boolean isEdit) {
            super(list, isEdit);
            this.fragment = fragment;
            this.isEdit = isEdit;
        }

        @Override
        protected void initItem(View view, int index, Ring value) {
            // Row widgets are fetched from tags on the row view, keyed by their resource ids.
            TextView textView = (TextView) view.getTag(R.id.txtMusicName);
            // The ring set as default gets a "(默认)" prefix in front of its name.
            if (RingUtil.isDefault(view.getContext(), value.path)) {
                textView.setText("(默认)" + value.musicName);
            } else {
                textView.setText(value.musicName);
            }

            ((TextView) view.getTag(R.id.txtSingerName)).setText(value.songerName);
            ImageView imgIcon = (ImageView) view.getTag(R.id.imgIcon);
            TextView txtIndex = (TextView) view.getTag(R.id.txtIndex);
            // Rows show the ringtone icon in place of a position number.
            imgIcon.setVisibility(android.view.View.VISIBLE);
            txtIndex.setVisibility(android.view.View.GONE);

            ResManager.getInstance(fragment.getActivity()).setImageDrawable(imgIcon, "localmusic_ringtone");
        }

        @Override
        protected boolean isPlaying(Ring value) {
            // No ring is ever reported as playing, so refreshPlayState switches every row's
            // indicator off.
            return false;
        }

        @Override
        public void refreshPlayState() {
            // Walks the outer static adapter's map from row view to model, not this instance's,
            // and sets the IPlayStateChangeable stored under tag R.drawable.icon on each Ring row.
            if (LocalMusicRingtone.adapter != null && LocalMusicRingtone.adapter.veiw2obj != null
                    && LocalMusicRingtone.adapter.veiw2obj.keySet() != null) {
                for (View key : LocalMusicRingtone.adapter.veiw2obj.keySet()) {
                    View view = key;
                    Object obj = LocalMusicRingtone.adapter.veiw2obj.get(key);
                    if (obj instanceof Ring) {
                        Ring tmp = (Ring) obj;
                        IPlayStateChangeable playState = (IPlayStateChangeable) view.getTag(R.drawable.icon);
                        if (isPlaying(tmp)) {
                            playState.setPlayState(true);
                        } else {
                            playState.setPlayState(false);
                        }
                    }
                }
            }
        }

        @Override
        protected void onMenuItemClick(View view, final Ring value) {
            // Builds the long-press menu from a string array and removes entries that don't apply
            // to this ring.
            String[] menus = ResManager.getInstance(view.getContext()).getStringArray(R.array.myringtone_popmenu);
            List<String> arrMenus = new ArrayList<String>(Arrays.asList(menus));
            boolean isDefault = RingUtil.isDefault(view.getContext(), value.path);
            Iterator<String> iterator = arrMenus.iterator();
            // Each menu entry starts with its numeric action id, followed by ';'
            while (iterator.hasNext()) {
                String menu = iterator.next();
                String[] tmp = menu.split(";");
                int type = Integer.parseInt(tmp[0]);
                // With an entry "1;..." and a ring that is already default, the entry is dropped.
                // Entries 2 and 5 also require a positive resID, so a ring with resID 0 loses
                // both.
                if (isDefault && type == 1) {
                    iterator.remove();
                } else if (value.resID <= 0 && (type == 2 || type == 5)) {
                    iterator.remove();
                }
            }

            DialogManager.showListDialog(fragment.getActivity(), value.musicName, "DIALOG_ICON_RINGTONE",
                    arrMenus, new DialogManager.IListItemClickListener() {

                        @Override
                        public boolean click(View parent, int position, Object value2, int which) {
                            // This single-ring model is used by share, set default, present,
                            // delete and commend.
                            PlayModel p = new PlayModel();
                            p.resID = value.resID;
                            p.type = value.type;
                            p.musicName = value.musicName;
                            p.songerName = value.songerName;
                            p.isPlaying = true;
                            p.musicUrl = value.path;
                            p.musicType = 3;
                            p.downloadUrl = value.path;
                            List<PlayModel> list = null;
                            // The switch keys on the which value that DialogManager passes back.
                            switch (which) {
                                case 0:
                                    // Case 0 plays the whole saved list. Only the ring whose path
                                    // equals the chosen one starts as playing, and a null query
                                    // shows nothing.
                                    List<Ring> listRing = new DefaultDAO(parent.getContext()).queryToModel(Ring.class, true, null, null, "id asc");
                                    if (listRing != null) {
                                        list = new ArrayList<PlayModel>();
                                        for (Ring tmp : listRing) {
                                            PlayModel pm = new PlayModel();
                                            pm.resID = tmp.resID;
                                            pm.type = tmp.type;
                                            pm.musicName = tmp.musicName;
                                            pm.songerName = tmp.songerName;
                                            // A null path on the chosen ring leaves every entry
                                            // not playing.
                                            pm.isPlaying = value.path != null && value.path.equals(tmp.path) ? true : false;
                                            pm.musicUrl = tmp.path;
                                            pm.musicType = 3;
                                            pm.downloadUrl = tmp.path;
                                            pm.isDefault = RingUtil.isDefault(parent.getContext(), tmp.path);
                                            list.add(pm);
                                        }
                                        SubPlayer.show(parent.getContext(), list, false);
                                    }

                                    break;
                                case 3:
                                    AppUtil.share(parent.getContext(), AppUtils.getShareText(parent.getContext(), p));
                                    break;
                                case 1:
                                    // Changed before the call, so setDefaultRing gets musicType 1,
                                    // unlike the other actions.
                                    p.musicType = 1;
                                    ServiceManager.getInstance().setDefaultRing(fragment.getActivity(), p, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            // On result 0, and only while the list view still
                                            // exists, the rows are reloaded so the default prefix
                                            // moves, and the first visible position is kept.
                                            if (msg.what == 0 && LocalMusicRingtone.playlist != null && LocalMusicRingtone.adapter != null) {
                                                int pos = LocalMusicRingtone.playlist.getFirstVisiblePosition();
                                                LocalMusicRingtone.adapter.setList(new DefaultDAO(fragment.getActivity()).queryToModel(Ring.class, true, null, null, "id asc"));
                                                LocalMusicRingtone.playlist.setSelection(pos);
                                            }
                                        }
                                    });
                                    break;
                                case 2:
                                    ServiceManager.getInstance().presentRes(fragment.getActivity(), p, true);
                                    break;
                                case 4:
                                    ServiceManager.getInstance().delRingInfo(fragment.getActivity(), p, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            // Reloads only when the adapter belongs to the list
                                            // fragment and its view is alive; from RingEdit the
                                            // fragment is not a LocalMusicRingtone, so nothing
                                            // happens.
                                            if (fragment instanceof LocalMusicRingtone && fragment.getView() != null) {
                                                LocalMusicRingtone lr = (LocalMusicRingtone) fragment;
                                                lr.initListView(lr.getView());
                                            }
                                        }
                                    });
                                    break;
                                // This is the last case, so falling out of the switch is the same
                                // as a break.
                                case 5:

                                    ServiceManager.getInstance().commendRes(fragment.getActivity(), p, true);
                            }
                            return true;
                        }
                    });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item has no id; onOptionsItemSelected matches it by the title "Edit", so both
        // strings must stay identical.
        MenuItem mnMenu = menu.add("Edit");
        mnMenu.setIcon(AppUtils.getSkinDrawable(getSherlockActivity(), "ACTIONBAR_EDIT")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        // The home button closes the hosting activity rather than popping a back stack.
        if (item.getItemId() == android.R.id.home) {
            getSherlockActivity().finish();
        } else if ("Edit".equals(item.getTitle())) {
            List<Ring> list = new DefaultDAO(getSherlockActivity()).queryToModel(Ring.class, true, null, null, "id asc");
            // The editor opens only when at least one ring is stored; otherwise a toast is shown.
            if (list == null || list.size() <= 0) {
                Toast.makeText(getSherlockActivity(), "没有振铃，无法编辑", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getSherlockActivity(), EmptyActivity.class);
                // EmptyActivity receives the fragment class by name; RingEdit implements
                // IShowInEmptyActivity to be shown there.
                intent.putExtra("className", RingEdit.class.getName());
                getSherlockActivity().startActivity(intent);
            }
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-querying on every resume lets deletions made in RingEdit appear once its activity
        // finishes.
        initListView(getView());
    }

    /**
     * Editor fragment for the saved rings. It queries the same table in the same order and deletes
     * rows, then finishes its activity in every confirmed path.
     */
    public static class RingEdit extends AbsPlaylistEdit<Ring> implements EmptyActivity.IShowInEmptyActivity {

        /**
         * Instance field, separate from the outer static adapter, built in edit mode so rows can
         * be selected.
         */
        private AbsPlaylistAdapter<Ring> adapter;

        @Override
        protected List<Ring> getModelList() {
            List<Ring> list = new DefaultDAO(getSherlockActivity()).queryToModel(Ring.class, true, null, null, "id asc");
            return list;
        }

        @Override
        protected AbsPlaylistAdapter<Ring> createAdapter() {
            // Built once; the model list is read from the database only at this point.
            if (adapter == null) {
                adapter = new RingListAdapter(this, getModelList(), true);
            }
            return adapter;
        }

        @Override
        protected void initButton(View view) {
            // The add button is hidden for rings, and all buttons share one listener that branches
            // on the clicked view's id.
            if (view.getId() == R.id.btnPlaylistEditAdd) {
                view.setVisibility(android.view.View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    switch (v.getId()) {
                        case R.id.btnPlaylistEditCancel:
                            getSherlockActivity().finish();
                            break;
                        case R.id.btnPlaylistEditClear:
                            // Re-read at click time, so the clear acts on the current table rather
                            // than the adapter's copy.
                            final List<Ring> list = getModelList();
                            if (list.size() <= 0) {
                                Toast.makeText(getSherlockActivity(), "没有振铃，无需清空", Toast.LENGTH_SHORT).show();
                            } else {
                                DialogManager.showAlertDialog(getSherlockActivity(), "提示", "确定清空我的振铃列表？", "清空", new DialogManager.IClickListener() {

                                    @Override
                                    public boolean click(Dialog dialog, View view) {
                                        DefaultDAO dao = new DefaultDAO(getSherlockActivity());
                                        // The loop keeps only the last deleteByPrimaryKey result,
                                        // so the success toast depends on the final row, and the
                                        // activity finishes either way.
                                        long flag = -1;
                                        for (Ring tmp : list) {
                                            flag = dao.deleteByPrimaryKey(tmp);
                                        }
                                        if (flag != -1) {
                                            Toast.makeText(getSherlockActivity(), R.string.vibratering_clear_succ, Toast.LENGTH_SHORT).show();
                                        }
                                        getSherlockActivity().finish();
                                        return true;
                                    }
                                }, getStrings(R.string.cancel), null);
                            }
                            break;
                        case R.id.btnPlaylistEditDel:
                            // Selection indices and models come from the edit-mode adapter built
                            // in createAdapter.
                            List<Integer> selectList = adapter.getSelectIndexList();
                            if (selectList.size() <= 0) {
                                Toast.makeText(getSherlockActivity(), "请选择要删除的资源！", Toast.LENGTH_SHORT).show();
                            } else {
                                DialogManager.showAlertDialog(getSherlockActivity(), "提示", "确定删除选中振铃？", "删除", new DialogManager.IClickListener() {

                                    @Override
                                    public boolean click(Dialog dialog, View view) {
                                        List<Ring> listRing = adapter.getSelectModel();
                                        // Deletes each selected model with the where clause
                                        // "id=?", binding the model's id field; a positive count
                                        // means success.
                                        long flag = new DefaultDAO(getSherlockActivity()).deleteListByField(listRing, "id=?", new String[]{"id"});
                                        if (flag > 0) {
                                            Toast.makeText(getSherlockActivity(), "振铃删除成功", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getSherlockActivity(), "振铃删除失败", Toast.LENGTH_SHORT).show();
                                        }
                                        getSherlockActivity().finish();
                                        return true;
                                    }
                                }, "取消", null);
                            }
                            break;
                    }
                }
            });
        }

        @Override
        protected String getTitle() {
            return "我的振铃";
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ActionBar playMusicAcitonBar = getSherlockActivity().getSupportActionBar();
            AppUtils.initActionBar(playMusicAcitonBar);
        }

        /**
         * Returns a new instance for EmptyActivity to host, rather than this one.
         */
        @Override
        public Fragment getFragment() {
            return new RingEdit();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the statics makes the next createView look up fresh widgets and the next
        // initListView build a new adapter for them.
        adapter = null;
        playlist = null;
        hintText = null;
    }
}
