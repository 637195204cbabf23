/*
 * Builds the player page that shows the current track's spinning picture, its lyrics and a bar of
 * actions: download, share, a pop-up menu, like and dislike, favourite, comment and purchaseCRBT.
 * createView inflates the layout, runs the init helpers that find each button and attach its click
 * handler, applies the skin, and then subscribes to skin changes, favourite-table content changes
 * and play-model changes. onDestroyView removes each of those registrations. No track is stored
 * here: every handler reads the current PlayModel from the ImusicApplication singleton at the
 * moment it runs. All favourite-button repaints go through uiHandler.
 */
package com.zenteza.crbtcool.ui.player.mainPlayer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmerex.globalLibrary.database.DefaultDAO;
import com.telmerex.globalLibrary.util.AppUtil;
import com.telmerex.imusic.util.EventHelper;
import com.telmerex.model.DownloadInfo;
import com.telmerex.model.Favorite;
import com.telmerex.model.PlayModel;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdEvaluateRing;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ServiceManager;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.ICreateViewIntoFragment;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.myself.module.LocalMusicDownload;
import com.zenteza.crbtcool.ui.player.lyric.LyricView;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.util.Arrays;
import java.util.List;

public class MusicImageAndLyric implements ICreateViewIntoFragment {

    /**
     * Host fragment, set by createView. Nearly every handler uses it to reach the activity, so
     * createView must run before any click or callback.
     */
    private Fragment fragment;
    private View view;

    private ImageView imgPic;
    private LyricView lyricView;
    private TextView txtHint;
    private View llPlayButtonBar, btnPurchaseCRBT, btnGood, btnBad;
    private ImageView btnDownlaodMusic, btnShareMusic, btnMenu, btnFav, btnComment;
    private TextView btnGoodDesc, btnBadDesc;

    /**
     * Time of the last button-bar click that got past the throttle. It is shared by the good, bad,
     * favourite and comment buttons.
     */
    private long lastClickBtnTime;

    /**
     * Kept in a field only so onDestroyView can remove this listener from the application's list.
     */
    private ImusicApplication.PlayModelChangeListener buttonBarListener;

    /**
     * Created with a null Handler, so onChange is not tied to the main thread. updateFavBtn posts
     * a message instead of touching the view directly.
     */
    private final ContentObserver favoriteObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            updateFavBtn();
        }
    };

    /**
     * Returns false without touching any view when the fragment is being removed, has no activity,
     * or its activity is finishing. Otherwise it restyles every view and returns true.
     */
    private final ImusicApplication.ISkinChangeListener skinChangeListener = new ImusicApplication.ISkinChangeListener() {
        @Override
        public boolean skinChange() {
            if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return false;
            }

            setSkin();
            return true;
        }
    };

    /**
     * Runs on each play-model change and refreshes the favourite state, the like and dislike
     * counts, and whether the purchaseCRBT button is enabled.
     */
    private final ImusicApplication.PlayModelChangeListener playModelChangeListener = new ImusicApplication.PlayModelChangeListener() {
        @Override
        public void playModelChange(PlayModel model) {
            updateFavBtn();
            updateGoodBadNum();
            refreshPurchaseCRBTState();
        }
    };

    /**
     * The checks run in order and stop at the first failure: there is no track, the track has
     * musicType 1, or allowDownloadMusic() is false. Each failure shows its own toast.
     */
    private void initDownloadMusic(View view) {
        btnDownlaodMusic = (ImageView) view.findViewById(R.id.btnDownlaodMusic);
        btnDownlaodMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
                if (playModel == null) {
                    Toast.makeText(fragment.getActivity(), R.string.no_playing_song_no_download, Toast.LENGTH_SHORT).show();
                } else {
                    if (playModel.musicType == 1) {
                        Toast.makeText(fragment.getActivity(), R.string.local_song_no_download, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!playModel.allowDownloadMusic()) {
                            Toast.makeText(fragment.getActivity(), R.string.current_song_no_download, Toast.LENGTH_SHORT).show();
                        } else {
                            // Copies only the fields the download needs. PlayModel.songerName
                            // becomes DownloadInfo.artist and PlayModel.type becomes resType. The
                            // request is then handed to LocalMusicDownload.
                            DownloadInfo downloadInfo = new DownloadInfo();
                            downloadInfo.musicName = playModel.musicName;
                            downloadInfo.artist = playModel.songerName;
                            downloadInfo.resID = playModel.resID;
                            downloadInfo.resType = playModel.type;
                            downloadInfo.downloadUrl = playModel.downloadUrl;

                            LocalMusicDownload.downloadMusic(fragment.getActivity(), downloadInfo);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the share text from the current track. Menu position 5 uses the same share path.
     */
    private void initShare(View view) {
        btnShareMusic = (ImageView) view.findViewById(R.id.btnShareMusic);
        btnShareMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
                FragmentActivity activity = fragment.getActivity();
                if (playModel == null) {
                    Toast.makeText(activity, R.string.can_not_share, Toast.LENGTH_SHORT).show();
                } else {
                    AppUtil.share(activity, AppUtils.getShareText(activity, playModel));
                }
            }
        });
    }

    /**
     * Reads imgPic, so it can only run after createView has looked up the picture view.
     */
    private void initPopMenu(View view) {
        btnMenu = (ImageView) view.findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopMenu(v.getContext());
            }
        });
        // Tapping the spinning picture opens the same menu as the menu button.
        imgPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopMenu(v.getContext());
            }
        });
    }

    /**
     * The good, bad, favourite and comment buttons share one listener, which picks the action from
     * the id of the clicked view.
     */
    private void initButtonBar(View view) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throttle. If a click lands at 10000 ms, a click at 11200 ms is ignored because
                // 1200 < 1500. The ignored click does not move lastClickBtnTime, so a click at
                // 11600 ms passes.
                if (System.currentTimeMillis() - lastClickBtnTime < 1500) {
                    return;
                }

                PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
                FragmentActivity activity = fragment.getActivity();
                if (playModel == null) {
                    Toast.makeText(activity, R.string.select_song, Toast.LENGTH_SHORT).show();
                } else {
                    switch (v.getId()) {
                        case R.id.btnGood:
                            setGoodBad(playModel, true);
                            break;

                        case R.id.btnBad:
                            setGoodBad(playModel, false);
                            break;

                        case R.id.btnFav:
                            // The selected state is flipped before the service call returns, so
                            // the button reacts at once. When the call reports back through the
                            // Handler, updateFavBtn re-reads the database and corrects the button.
                            if (isFavourite()) {
                                if (btnFav != null) {
                                    btnFav.setSelected(false);
                                }
                                ServiceManager.getInstance().delFavorite(activity, playModel, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        updateFavBtn();
                                    }
                                });
                            } else {
                                if (btnFav != null) {
                                    btnFav.setSelected(true);
                                }
                                ServiceManager.getInstance().favorite(activity, playModel, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        updateFavBtn();
                                    }
                                });
                            }
                            break;

                        case R.id.btnComment:
                            MusicComment.show(activity);
                            break;
                    }
                }

                // Recorded after every click that passed the throttle, including one that only
                // showed the no-song toast.
                lastClickBtnTime = System.currentTimeMillis();
            }
        };

        llPlayButtonBar = view.findViewById(R.id.llPlayButtonBar);

        btnGood = view.findViewById(R.id.btnGood);
        btnGood.setOnClickListener(onClickListener);
        btnGoodDesc = (TextView) view.findViewById(R.id.btnGoodDesc);

        btnBad = view.findViewById(R.id.btnBad);
        btnBad.setOnClickListener(onClickListener);
        btnBadDesc = (TextView) view.findViewById(R.id.btnBadDesc);

        btnFav = (ImageView) view.findViewById(R.id.btnFav);
        btnFav.setOnClickListener(onClickListener);

        btnComment = (ImageView) view.findViewById(R.id.btnComment);
        btnComment.setOnClickListener(onClickListener);

        // Sets the initial favourite and count state before any play-model change arrives.
        updateFavBtn();
        updateGoodBadNum();

        // Registers a second play-model listener, separate from playModelChangeListener, that
        // refreshes the favourite state and the counts.
        ImusicApplication.getInstence().playModelChangeListenerList.add(buttonBarListener = new ImusicApplication.PlayModelChangeListener() {
            @Override
            public void playModelChange(PlayModel playModel) {
                updateFavBtn();
                updateGoodBadNum();
            }
        });
    }

    /**
     * The click handler checks the same condition as refreshPurchaseCRBTState: musicType 0 and
     * allowPurchaseCRBT(). A change to one needs the same change in the other.
     */
    private void initPurchaseCRBT(View view) {
        btnPurchaseCRBT = (View) view.findViewById(R.id.btnPurchaseCRBT);
        btnPurchaseCRBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is dropped whenever EventHelper.isRubbish returns true for this view.
                if (EventHelper.isRubbish(v.getContext(), v.toString())) {
                    return;
                }

                PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
                FragmentActivity activity = fragment.getActivity();
                if (playModel == null) {
                    Toast.makeText(activity, R.string.select_song, Toast.LENGTH_SHORT).show();
                } else {
                    if (playModel.musicType == 0 && playModel.allowPurchaseCRBT()) {
                        ServiceManager.getInstance().purchaseCRBT(activity, playModel);
                    } else {
                        Toast.makeText(activity, R.string.current_song_support_no_crbt_order, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * The button is enabled only when a track exists with musicType 0 and allowPurchaseCRBT() is
     * true. A null track disables it. The method does nothing before initPurchaseCRBT has found
     * the button.
     */
    private void refreshPurchaseCRBTState() {
        if (btnPurchaseCRBT != null) {
            PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
            if (playModel != null && playModel.musicType == 0 && playModel.allowPurchaseCRBT()) {
                btnPurchaseCRBT.setEnabled(true);
            } else {
                btnPurchaseCRBT.setEnabled(false);
            }
        }
    }

    /**
     * Sends the like or dislike rating to the server. On success it stores the server's totals
     * back into the shared PlayModel and its database row.
     */
    private void setGoodBad(final PlayModel playModel, boolean isUp) {
        if (playModel != null) {
            CmdEvaluateRing cmd = new CmdEvaluateRing();
            cmd.request.resId = playModel.resID;
            cmd.request.resType = playModel.type;
            // 1 = good, 2 = bad
            cmd.request.evaType = isUp ? 1 : 2;

            // The response is handled by the QuietHandler callbacks below. networkEnd covers a
            // response of any resCode; networkError covers a failed request.
            NetworkManager.getInstance().connector(fragment.getActivity(), cmd, new QuietHandler(fragment.getActivity()) {
                @Override
                protected void networkEnd(Object msg) {
                    if (msg instanceof CmdEvaluateRing) {
                        final CmdEvaluateRing result = ((CmdEvaluateRing) msg);
                        // Only resCode 0 updates the counts. dingNum becomes goodNum and caiNum
                        // becomes badNum. The row is then written by primary key and the labels
                        // are redrawn.
                        if (result.response.resCode == 0) {
                            playModel.goodNum = result.response.dingNum;
                            playModel.badNum = result.response.caiNum;
                            new DefaultDAO(fragment.getActivity()).updateByPrimaryKey(playModel);
                            updateGoodBadNum();
                        }

                        // The server's resInfo is shown when it is non-empty. Otherwise a generic
                        // success or failure string is chosen from resCode.
                        String text = result.response.resInfo;
                        if (TextUtils.isEmpty(text)) {
                            if (result.response.resCode == 0) {
                                text = context.getString(R.string.set_success);
                            } else {
                                text = context.getString(R.string.set_fail);
                            }
                        }

                        AppUtils.showToast(context, text);
                    }
                }

                @Override
                protected void networkError(Object msg, String error, String info) {
                    // A non-empty info string from the error is shown; otherwise a generic
                    // connection-failure message appears.
                    String text = TextUtils.isEmpty(info) ? context.getString(R.string.net_conected_fail) : info;
                    AppUtils.showToast(context, text);
                }
            });
        } else {
            AppUtils.showToast(fragment.getActivity(), fragment.getActivity().getString(R.string.select_song));
        }
    }

    /**
     * Lists the labels from player_popmenu_items under the track name. A null track shows a toast
     * instead.
     */
    private void showPopMenu(Context context) {
        final PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
        if (playModel != null) {
            DialogManager.IListItemClickListener itemClickListener = new DialogManager.IListItemClickListener() {
                @Override
                public boolean click(View view, int which, Object item, int position) {
                    FragmentActivity activity = fragment.getActivity();
                    // Actions are picked by list position, so the order of the
                    // player_popmenu_items array must match these cases. For example, position 1
                    // is presentCRBT. Positions past 5 do nothing.
                    switch (position) {
                        case 0:
                            ServiceManager.getInstance().setDefaultRing(activity, playModel, null);
                            break;

                        case 1:
                            ServiceManager.getInstance().presentCRBT(activity, playModel);
                            break;

                        case 2:
                            ServiceManager.getInstance().commendCrbt(activity, playModel);
                            break;

                        case 3:
                            ServiceManager.getInstance().presentRes(activity, playModel, false);
                            break;

                        case 4:
                            ServiceManager.getInstance().commendRes(activity, playModel, false);
                            break;

                        case 5:
                            AppUtil.share(activity, AppUtils.getShareText(activity, playModel));
                            break;
                    }

                    // Returns true for every position, including positions with no action.
                    return true;
                }
            };

            // Labels come through ResManager with the context passed in, while the dialog itself
            // is shown on the fragment's activity.
            String[] items = ResManager.getInstance(context).getStringArray(R.array.player_popmenu_items);
            DialogManager.showListDialog(fragment.getActivity(), playModel.musicName, "DIALOG_ICON_MUSIC", Arrays.asList(items), itemClickListener);
        } else {
            Toast.makeText(context, R.string.no_playing_song_no_other_oprations, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Message what-code that uiHandler handles by re-reading the favourite state.
     */
    public static final int UPDATE_FAV_BTN = 1;

    /**
     * Created on the thread that constructs this object. Every favourite-button repaint is posted
     * here, including ones started from the ContentObserver and the service callbacks. The handler
     * also runs the isFavourite database query.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATE_FAV_BTN:
                    boolean isFavourite = isFavourite();
                    if (isFavourite) {
                        btnFav.setSelected(true);
                    } else {
                        btnFav.setSelected(false);
                    }
                    break;
            }
        }
    };

    /**
     * Posts to uiHandler only after btnFav exists, so the handler can use the button without a
     * null check. Calls before initButtonBar are dropped.
     */
    private void updateFavBtn() {
        if (btnFav != null) {
            uiHandler.obtainMessage(UPDATE_FAV_BTN).sendToTarget();
        }
    }

    /**
     * Does nothing when there is no track, so the buttons keep their last state. musicType 0 shows
     * the rating buttons and their counts; any other type hides them and the comment button.
     */
    private void updateGoodBadNum() {
        PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
        if (playModel != null) {
            if (playModel.musicType == 0) {
                // The goodBadText resource is used as a String.format pattern that takes the count
                // as a string.
                String format = ImusicApplication.getInstence().getString(R.string.goodBadText);

                if (btnGood != null) {
                    btnGood.setVisibility(View.VISIBLE);
                    btnGoodDesc.setVisibility(View.VISIBLE);
                    // Counts are capped in the label. A goodNum of 12345678 shows as "9999999",
                    // and 4200 shows as "4200".
                    String nums = playModel.goodNum > 9999999 ? "9999999" : String.valueOf(playModel.goodNum);
                    btnGoodDesc.setText(String.format(format, nums));
                }

                if (btnBad != null) {
                    btnBad.setVisibility(View.VISIBLE);
                    btnBadDesc.setVisibility(View.VISIBLE);
                    String nums = playModel.badNum >= 9999999 ? "9999999" : String.valueOf(playModel.badNum);
                    btnBadDesc.setText(String.format(format, nums));
                }

                // Comments are shown only for musicType 0 tracks that are not radio.
                if (btnComment != null && !playModel.isRadio) {
                    btnComment.setVisibility(View.VISIBLE);
                } else {
                    btnComment.setVisibility(View.GONE);
                }
            } else {
                if (btnGood != null) {
                    btnGood.setVisibility(View.GONE);
                    btnGoodDesc.setVisibility(View.GONE);
                }

                if (btnBad != null) {
                    btnBad.setVisibility(View.GONE);
                    btnBadDesc.setVisibility(View.GONE);
                }

                if (btnComment != null) {
                    btnComment.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Looks up the favourite table with a query chosen by musicType. Type 1 matches the path
     * column against musicUrl. Type 0 matches resID and type. Any other type, a null track or a
     * missing activity gives false.
     */
    private boolean isFavourite() {
        boolean result = false;

        PlayModel playModel = ImusicApplication.getInstence().getPlayModel();
        if (playModel != null) {
            List<Favorite> lists = null;
            // When there is no activity, lists stays null and the result falls through to false.
            if (playModel.musicType == 1) {
                if (fragment.getActivity() != null) {
                    lists = new DefaultDAO(fragment.getActivity()).queryToModel(Favorite.class, true, "path=?",
                            new String[]{playModel.musicUrl}, null);
                }
                result = (lists != null && lists.size() > 0) ? true : false;
            } else if (playModel.musicType == 0) {
                if (fragment.getActivity() != null) {
                    lists = new DefaultDAO(fragment.getActivity()).queryToModel(Favorite.class, true, "resID=? and type=?",
                            new String[]{String.valueOf(playModel.resID), String.valueOf(playModel.type)}, null);
                }

                result = (lists != null && !lists.isEmpty());
            }
        }

        return result;
    }

    /**
     * Reapplies skin styles to the root, the picture, the bar background and each action button.
     * It also resets the no-lyric hint text from ResManager. It runs at creation and on each skin
     * change, so every view must already be found.
     */
    private void setSkin() {
        ResManager rm = ResManager.getInstance(fragment.getActivity());
        SkinManager.getInstance().setStyle(view, "MAIN_BG");
        SkinManager.getInstance().setStyle(imgPic, "PLAYER_MUSIC_PIC");

        SkinManager.getInstance().setStyle(llPlayButtonBar, "PLAYER_MUSIC_OPTION_BG");
        SkinManager.getInstance().setStyle(btnPurchaseCRBT, "PLAYER_MUSIC_OPTION_PURCHASE");
        SkinManager.getInstance().setStyle(btnDownlaodMusic, "PLAYER_MUSIC_OPTION_DOWNLOAD");
        SkinManager.getInstance().setStyle(btnShareMusic, "PLAYER_MUSIC_OPTION_SHARE");
        SkinManager.getInstance().setStyle(btnMenu, "PLAYER_MUSIC_OPTION_MENU");
        SkinManager.getInstance().setStyle(btnGood, "PLAYER_MUSIC_OPTION_GOOD");
        SkinManager.getInstance().setStyle(btnBad, "PLAYER_MUSIC_OPTION_BAD");
        SkinManager.getInstance().setStyle(btnComment, "PLAYER_MUSIC_OPTION_COMMENT");
        SkinManager.getInstance().setStyle(btnFav, "PLAYER_MUSIC_OPTION_FAVOURITE");
        // The favourite icon may be restyled above, so the selected state is reposted after it.
        updateFavBtn();

        SkinManager.getInstance().setStyle(txtHint, "TEXT_2");
        txtHint.setText(rm.getString(R.string.text_no_lyric));

        // Styling can reset the button's look, so the enabled state is recomputed from the current
        // track.
        refreshPurchaseCRBTState();
    }

    /**
     * The order matters. Views are found first, the init helpers attach listeners, setSkin styles
     * the finished views, and only then are the external listeners registered that may call back
     * into those views.
     */
    @Override
    public View createView(Fragment fragment) {
        this.fragment = fragment;
        view = SkinManager.getInstance().layoutInflate(fragment.getActivity(), R.layout.playview_image_lyric);

        // 歌词
        lyricView = (LyricView) view.findViewById(R.id.lyric);
        txtHint = (TextView) view.findViewById(R.id.txtHint);
        ImusicApplication.getInstence().addLyricView(lyricView, new View[]{lyricView, txtHint});

        // 音乐图片
        imgPic = (ImageView) view.findViewById(R.id.imgMusic);
        // Runs once on the first draw pass, when the picture's width is known.
        imgPic.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewGroup.LayoutParams params = imgPic.getLayoutParams();
                if (params == null) {
                    // Sets the height equal to the width so the picture is square. A width of 600
                    // px gives a 600 × 600 view.
                    params = new ViewGroup.LayoutParams(imgPic.getWidth(), imgPic.getWidth());
                } else {
                    params.height = imgPic.getWidth();
                }
                imgPic.setLayoutParams(params);

                // Full-circle spin around the view's centre in pixels, taking 4000 ms per turn
                // with a linear interpolator. A repeat count of -1 makes it repeat without end.
                RotateAnimation rotate = new RotateAnimation(0.0F, 359F, imgPic.getWidth() / 2, imgPic.getHeight() / 2);
                rotate.setDuration(4000L);
                rotate.setRepeatCount(-1);
                LinearInterpolator lir = new LinearInterpolator();
                rotate.setInterpolator(lir);
                imgPic.startAnimation(rotate);

                imgPic.getViewTreeObserver().removeOnPreDrawListener(this);
                // The listener removes itself so the resize and the animation happen only once.
                // Returning false cancels this draw so the new layout params apply first.
                return false;
            }
        });
        // Hands the picture view to the application, which onDestroyView later removes.
        ImusicApplication.getInstence().addMusicPicView(imgPic);

        // 其他
        initDownloadMusic(view);
        initShare(view);
        // Must follow the imgPic lookup above because it attaches the picture's click listener.
        initPopMenu(view);
        initButtonBar(view);
        initPurchaseCRBT(view);

        // Called after every init helper because it styles all the buttons those helpers find.
        setSkin();

        // 皮肤改变监听器
        ImusicApplication.getInstence().addSkinChangeListener(skinChangeListener);

        // 收藏状态变化观察者
        fragment.getActivity().getContentResolver().registerContentObserver(DefaultDAO.getContentPresolverUri(fragment.getActivity(), Favorite.class),
                true, favoriteObserver);

        // 播放状态变化监听器
        ImusicApplication.getInstence().playModelChangeListenerList.add(playModelChangeListener);

        return view;
    }

    /**
     * Undoes every registration made in createView and initButtonBar. Both play-model listeners
     * are removed here.
     */
    @Override
    public void onDestroyView() {
        ImusicApplication imusicApplication = ImusicApplication.getInstence();
        imusicApplication.delLyricView(lyricView);
        imusicApplication.removeMusicPicView(imgPic);
        imusicApplication.playModelChangeListenerList.remove(playModelChangeListener);
        imusicApplication.playModelChangeListenerList.remove(buttonBarListener);
        imusicApplication.removeSkinChangeListener(skinChangeListener);

        // Needs the fragment to still have its activity, so this must run before the fragment
        // detaches.
        fragment.getActivity().getContentResolver().unregisterContentObserver(favoriteObserver);
    }
}
