/*
 * Builds and tracks the app's dialogs: skinned alert, list, content, download, web and
 * server-driven button dialogs, plus a plain progress dialog. Every MyDialog, LocalDialog and
 * LocalProgressDialog gives itself a random UUID flag in its constructor and registers under it in
 * the shared static dialogCache. The show methods return that flag, and callers later pass it to
 * closeDialog or isProgressShowing. Button and key listeners close a dialog by calling closeDialog
 * with its flag, which dismisses the dialog if it is showing and always drops the cache entry.
 * LocalDialog buttons can fetch a follow-up dialog over the network, swapping a progress dialog
 * for the server's reply.
 */
package com.zenteza.crbtcool.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telmerex.globalLibrary.framework.DroidGapManager;
import com.telmerex.globalLibrary.util.DownloadFileUtil;
import com.telmerex.globalLibrary.util.FileUtil;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetDialog;
import com.telmerex.net.imusic.element.DialogElement;
import com.telmerex.util.AppUtils;
import com.telmerex.util.ViewUtil;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.skin.ResManager;
import com.zenteza.crbtcool.ui.skin.SkinManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class DialogManager {
    /**
     * Skin style keys for the title icon, passed as titleIcon to showDialog, showListDialog and
     * showWebDialog. MyDialog.setTitleIcon falls back to ICON_DEFAULT when the skin has no entry
     * for the given key.
     */
    public static final String ICON_DEFAULT = "DIALOG_ICON_DEFAULT";
    public static final String ICON_MUSIC = "DIALOG_ICON_MUSIC";
    public static final String ICON_RINGTONE = "DIALOG_ICON_RINGTONE";
    public static final String ICON_SEARCH = "DIALOG_ICON_SEARCH";
    public static final String ICON_TIME = "DIALOG_ICON_TIME";
    public static final String ICON_TIP = "DIALOG_ICON_TIP";

    /**
     * 当前正在显示的所有dialog
     * */
    private static final Map<String, Dialog> dialogCache = new HashMap<String, Dialog>();


    /**
     * Looks the flag up, dismisses the dialog only if it is still showing and has a context, then
     * removes the entry even if it was not showing. An unknown or null flag does nothing.
     * Synchronized on the class so concurrent closes of the same flag cannot interleave. Dialogs
     * ended by cancel(), the back key or dismiss() alone are not removed here.
     */
    public static synchronized void closeDialog(String dialog_flag) {
        if (dialogCache != null && dialogCache.containsKey(dialog_flag)) {
            Dialog dlg = dialogCache.get(dialog_flag);
            if (dlg != null && dlg.isShowing() && dlg.getContext() != null) {
                dlg.dismiss();
            }
            dialogCache.remove(dialog_flag);
        }
    }
    /**
     * Same 80%-width sizing as createDialog, but for the LocalDialog subclass used by
     * showLocalDialog. The constructor has already registered the dialog in dialogCache.
     */
    public static LocalDialog createCrLocalDialog(Context ctx) {
        LocalDialog dlg = new LocalDialog(ctx);
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        DisplayMetrics dm = PhoneUtil.getInstance(ctx).getScreenInfo();
        lp.width = (int) (dm.widthPixels * 0.8);
        dlg.getWindow().setAttributes(lp);
        return dlg;
    }
    /**
     * Width is 80% of the screen width, truncated to an int: on a 1080-pixel-wide screen lp.width
     * becomes 864. Height keeps the window's default. The MyDialog constructor registers the new
     * dialog in dialogCache before it is shown.
     */
    public static MyDialog createDialog(final Context ctx) {
        MyDialog dlg = new MyDialog(ctx);
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        DisplayMetrics dm = PhoneUtil.getInstance(ctx).getScreenInfo();
        lp.width = (int) (dm.widthPixels * 0.8);
        dlg.getWindow().setAttributes(lp);
        return dlg;
    }
    /**
     * Builds the loading overlay that showWebDialog hands to DroidGap. A white vertical root holds
     * a top border, a center row and a bottom border. The center row holds left border, filler,
     * 35dp spinner, "loading" text, filler and right border. The two weight-1 fillers split the
     * spare width equally, which keeps the spinner and text centered.
     */
    private static View getDefaultProgressView(Context ctx) {
        /* 界面 */
        int bgColor = Color.argb(255, 255, 255, 255);
        LinearLayout rootView = new LinearLayout(ctx);
        rootView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER);
        rootView.setBackgroundColor(bgColor);
        // Returning true consumes every touch, so taps on the overlay do not reach views behind it
        // while it is shown.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        /* 框线 */
        {
            View boarder = getVBoarder(ctx);
            rootView.addView(boarder);
        }
        /* 中间的panel */
        {
            LinearLayout centerPanel = new LinearLayout(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // Weight 1 lets the center panel take all the height left over by the two 4dp borders
            // above and below it.
            lp.weight = 1;
            centerPanel.setLayoutParams(lp);
            centerPanel.setOrientation(LinearLayout.HORIZONTAL);
            centerPanel.setGravity(Gravity.CENTER);
            centerPanel.setBackgroundColor(bgColor);
            centerPanel.addView(getHBoarder(ctx));// 左侧框线
            centerPanel.addView(getHFillView(ctx));// 左侧填充
            {/* 步骤1，添加进度条 */
                ProgressBar progressView = new ProgressBar(ctx);
                centerPanel.addView(progressView);
                // 35dp is converted to pixels once and used for both width and height, giving a
                // square spinner. The layout params only exist after addView, which is why this
                // comes after the add.
                int pgwidth = ViewUtil.dip2px(ctx, 35);
                progressView.getLayoutParams().width = pgwidth;
                progressView.getLayoutParams().height = pgwidth;
            }
            {/* 步骤2，添加进度文字 */
                TextView textView = new TextView(ctx);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(layoutParams);
                textView.setText(R.string.loading);
                textView.setTextColor(Color.BLACK);
                textView.setPadding(10, 0, 0, 0);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                centerPanel.addView(textView);
                SkinManager.getInstance().setStyle(textView, "TEXT_3");
            }
            centerPanel.addView(getHFillView(ctx));// 右侧填充
            centerPanel.addView(getHBoarder(ctx));// 右侧框线
            rootView.addView(centerPanel);
        }
        rootView.addView(getVBoarder(ctx));
        return rootView;
    }
    /**
     * Vertical 4dp strip used as the left and right border. It fills the parent's height and is
     * styled like the dialog title separator.
     */
    private static View getHBoarder(Context ctx) {
        View hboarder = new View(ctx);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewUtil.dip2px(ctx, 4), LayoutParams.FILL_PARENT);
        hboarder.setLayoutParams(layoutParams);
        SkinManager.getInstance().setStyle(hboarder, "DIALOG_TITLE_SPLIT");
        return hboarder;
    }
    /**
     * Zero width with weight 1: two of these in a horizontal row split the free space equally.
     */
    private static View getHFillView(Context ctx) {
        View fillView = new View(ctx);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                0, LayoutParams.FILL_PARENT);
        layoutParams2.weight = 1;
        fillView.setLayoutParams(layoutParams2);
        return fillView;
    }
    /**
     * Horizontal 4dp strip used as the top and bottom border, full width, same style as the title
     * separator.
     */
    private static View getVBoarder(Context ctx) {
        View hboarder = new View(ctx);
        hboarder.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, ViewUtil.dip2px(ctx, 4)));
        SkinManager.getInstance().setStyle(hboarder, "DIALOG_TITLE_SPLIT");
        return hboarder;
    }
    /**
     * True only when the flag is still in the cache and its dialog is showing. A flag already
     * removed by closeDialog, or a dialog dismissed some other way, gives false.
     * CrLocalClickListener uses this to tell whether the user has closed the progress dialog
     * before the network reply arrived.
     */
    public static boolean isProgressShowing(String dialog_flag) {
        if (dialogCache != null && dialogCache.containsKey(dialog_flag)) {
            Dialog dlg = dialogCache.get(dialog_flag);
            if (dlg != null && dlg.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the view tree recursively and styles every EditText as INPUT_TEXT and every other
     * TextView as TEXT_2. EditText is tested first because it is itself a TextView and would
     * otherwise get the TEXT_2 style. Other leaf views are left unchanged.
     */
    private static void setDlgViewSkin(View v) {
        ResManager.getInstance(v.getContext());
        if (v instanceof EditText) {
            EditText textView = (EditText) v;
            SkinManager.getInstance().setStyle(textView, "INPUT_TEXT");
        } else if (v instanceof TextView) {
            TextView textView = (TextView) v;
            SkinManager.getInstance().setStyle(textView, "TEXT_2");
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                View cv = vg.getChildAt(i);
                setDlgViewSkin(cv);
            }
        }
    }
    /**
     * Shorthand for the overload below with cancelable set to true, so back or outside taps can
     * cancel the dialog.
     */
    public static String showAlertDialog(final Context ctx, String title,
                                         String message, String okName, final IClickListener okListener,
                                         String cancelName, final IClickListener cancelListener) {
        return showAlertDialog(ctx, title, message, true, okName, okListener,
                cancelName, cancelListener);
    }
    /**
     * An empty or null okName or cancelName leaves that button hidden (see MyDialog.setOKButton).
     * The message is rendered as HTML. The returned flag is the key for closeDialog.
     */
    public static String showAlertDialog(final Context ctx, String title,
                                         String message, boolean cancelable, String okName,
                                         final IClickListener okListener, String cancelName, final IClickListener cancelListener) {
        final MyDialog dlg = createDialog(ctx);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setOKButton(okName, okListener);
        dlg.setCancelButton(cancelName, cancelListener);
        dlg.setCancelable(cancelable);
        dlg.show();
        return dlg.dialog_flag;
    }
    /**
     * The content view is skinned recursively before it replaces the dialog's content area. The
     * title, icon and buttons stay in the default layout around it.
     */
    public static String showDialog(Context ctx, String title, String titleIcon,
                                    View contentView, String okName, final IClickListener okListener,
                                    String cancelName, final IClickListener cancelListener,
                                    final IClickListener backKeyListener) {
        final MyDialog dlg = createDialog(ctx);
        dlg.setTitle(title);
        dlg.setTitleIcon(titleIcon);
        setDlgViewSkin(contentView);
        dlg.setContentView(contentView);
        dlg.setOKButton(okName, okListener);
        dlg.setCancelButton(cancelName, cancelListener);
        // Despite its name, backKeyListener is asked on every key event, both down and up, with a
        // null button. When it returns false the event is consumed and the dialog stays open. When
        // it returns true, or there is no listener, the dialog's default key handling runs, where
        // back cancels it.
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (backKeyListener != null) {
                    if (!backKeyListener.click(dlg, null)) {
                        return true;
                    }
                }
                return false;
            }
        });
        dlg.show();
        return dlg.dialog_flag;
    }
    /**
     * Downloads url to savePath while a horizontal progress bar shows the bytes received. It gives
     * up with a toast when the path contains "sdcard" and no SD card is present. closeHandler
     * receives one empty message only when the download finishes successfully.
     */
    public static void showDownloadDlg(final Context ctx, String title,
                                       String url, final String savePath, final boolean hasCancel,
                                       final Handler closeHandler) {
        if (savePath.contains("sdcard") && !PhoneUtil.isHaveSDCard()) {
            Toast.makeText(ctx, R.string.insert_sdCard, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // An existing file at savePath is deleted first, so the download always starts from an
            // empty target. The parent directories are then created.
            File tempFile = new File(savePath);
            if (tempFile.exists() && tempFile.isFile()) {
                tempFile.delete();
            }
            tempFile.getParentFile().mkdirs(); // 确保目录可用
            final MyDialog dlg = createDialog(ctx);
            dlg.setCancelable(hasCancel);
            SkinManager sm = SkinManager.getInstance();
            final View contentView = sm.layoutInflate(ctx,
                    R.layout.progressbar_horizontal);
            contentView.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            final ProgressBar progressBar = (ProgressBar) contentView
                    .findViewById(R.id.progressBar);
            // Max 0 keeps the bar empty until the first progress message sets the real total.
            progressBar.setMax(0);
            progressBar.setProgress(0);
            final TextView txtInfo = (TextView) contentView
                    .findViewById(R.id.txtInfo);
            txtInfo.setText(R.string.prepare_loading);
            sm.setStyle(txtInfo, "TEXT_1");
            dlg.setContentView(contentView);
            dlg.setTitle(title);
            // The download starts here, before the dialog is shown. The returned downFlag
            // identifies it for cancelDownload in the dismiss listener.
            final String downFlag = DownloadFileUtil.download(ctx, url,
                    savePath, new Handler() {
                        public void handleMessage(Message msg) {
                            // 0：下载中，1：完成，2：失败
                            switch (msg.what) {
                                case 1:
                                    dlg.cancel();
                                    if (closeHandler != null) {
                                        closeHandler.obtainMessage().sendToTarget();
                                    }
                                    break;
                                case 2:
                                    dlg.cancel();
                                    FileUtil.deleteFile(savePath);
                                    Toast.makeText(ctx, R.string.download_failed,
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case 0:
                                    // arg1 is bytes received and arg2 the total size. For example
                                    // arg1 = 5242880 and arg2 = 10485760 give "5.00M / 10.00M" and
                                    // a bar at half.
                                    progressBar.setMax(msg.arg2);
                                    progressBar.setProgress(msg.arg1);
                                    txtInfo.setText(String.format("%.2fM / %.2fM",
                                            msg.arg1 * 1.0f / 1024 / 1024, msg.arg2 * 1.0f
                                                    / 1024 / 1024));
                                    break;
                            }
                        }
                    });
            // Every way the dialog ends, including cancel() after success or failure, reaches this
            // listener and stops the download by its flag.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DownloadFileUtil.cancelDownload(downFlag);
                }
            });
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // On back, with hasCancel set, the partial file is deleted. Returning false
                    // then lets the default back handling cancel the dialog, whose dismiss
                    // listener stops the transfer. Without hasCancel the dialog is not cancelable,
                    // so back leaves it open.
                    if (hasCancel && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        FileUtil.deleteFile(savePath);// 强制删除已经下载的文件
                    }
                    return false;
                }
            });
            // The dialog is shown only for an Activity that is not finishing and not restricted. A
            // non-Activity context only logs, and a finishing Activity shows nothing. In both
            // cases the download started above keeps running.
            if (ctx != null && ctx instanceof Activity) {
                Activity currentActivity = (Activity) ctx;
                if (currentActivity != null
                        && !currentActivity.isFinishing()
                        && !currentActivity.isRestricted()) {
                    dlg.show();
                }
            } else {
                Log.d("imusic",
                        "currentActivity has finished when show dialog in DialogManager...");
            }
        }
    }
    /**
     * Confirming calls AppUtils.exitApp with the OK button's context and returns true, so the
     * dialog is closed. Cancel has a null listener, which simply closes it.
     */
    public static void showExitDialog(final Context ctx) {
        showAlertDialog(ctx, ctx.getString(R.string.exit),
                ctx.getString(R.string.sure_to_exit_imusic),
                ctx.getString(R.string.sure), new IClickListener() {
                    @Override
                    public boolean click(Dialog dlg, View btn) {
                        AppUtils.exitApp(btn.getContext());
                        return true;
                    }
                }, ctx.getString(R.string.cancel), null);
    }
    /**
     * List-only variant: no OK or cancel buttons and no back-key listener, so back follows the
     * default dialog behavior.
     */
    public static String showListDialog(final Context ctx, String title,
                                        String titleIcon, List<String> datas,
                                        final IListItemClickListener listencer) {
        return showListDialog(ctx, title, titleIcon, datas, listencer, null,
                null, null, null, null);
    }
    @SuppressWarnings("unchecked")
    public static String showListDialog(final Context ctx, String title,
                                        String titleIcon, final List<String> datas,
                                        final IListItemClickListener itemClickListener,
                                        String okName, IClickListener okListener, String cancelName,
                                        IClickListener cancelListener, final IClickListener backKeyListener) {
        // The item-click listener is built before showDialog returns the flag, so the flag is held
        // in this reference and filled in after the dialog is shown. Clicks can only arrive after
        // that.
        final AtomicReference<String> dialogFlag = new AtomicReference();
        final ListView listView = new ListView(ctx);
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(new ArrayAdapter<String>(ctx,
                android.R.layout.simple_list_item_1, datas) {
            // Builds a fresh row for every position and ignores convertView. The row is a vertical
            // layout with a 10dp-margin title and a separator line, all skinned.
            public android.view.View getView(int position, View convertView,
                                             ViewGroup parent) {
                LinearLayout root = new LinearLayout(ctx);
                root.setOrientation(LinearLayout.VERTICAL);
                SkinManager.getInstance().setStyle(root, "LIST_ITEM");
                TextView title = new TextView(ctx);
                root.addView(title);
                android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) title
                        .getLayoutParams();
                int margin10 = ViewUtil.dip2px(ctx, 10);
                layoutParams.rightMargin = margin10;
                layoutParams.topMargin = margin10;
                layoutParams.leftMargin = margin10;
                layoutParams.bottomMargin = margin10;
                title.getLayoutParams().width = LayoutParams.FILL_PARENT;
                title.getLayoutParams().height = LayoutParams.FILL_PARENT;
                SkinManager.getInstance()
                        .setStyle(title, "LIST_ITEM_TITLE_2");
                View lineView = new View(ctx);
                root.addView(lineView);
                lineView.getLayoutParams().width = LayoutParams.FILL_PARENT;
                SkinManager.getInstance().setStyle(lineView,
                        "LIST_ITEM_SEPARATOR");
                // 列表项格式：tag;显示文字
                String text = this.getItem(position);
                // Each entry must have the form "tag;text" with an integer tag. For example
                // "3;Ringtone" shows "Ringtone" and sets the row tag to 3. Entries that do not
                // split into exactly two parts leave the title empty and set no tag.
                String[] infoArr = text.split(";");
                if (infoArr != null && infoArr.length == 2) {
                    title.setText(infoArr[1]);
                    root.setTag(Integer.valueOf(infoArr[0]));
                }
                return root;
            };
        });
        listView.requestFocus();
        if (itemClickListener != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The listener receives the clicked row, its position, the raw entry string
                    // and the integer tag read back from the row. Returning true closes the dialog
                    // through its stored flag, and false keeps it open.
                    if (itemClickListener.click(view, position,
                            datas.get(position),
                            Integer.valueOf(view.getTag().toString()))) {
                        closeDialog(dialogFlag.get());
                    }
                }
            });
        }
        dialogFlag.set(showDialog(ctx, title, titleIcon, listView, okName,
                okListener, cancelName, cancelListener, backKeyListener));
        return dialogFlag.get();
    }
    /**
     * Shows a LocalDialog whose buttons come from a server-defined button list instead of the
     * default OK and cancel pair. localCall receives the ids of "msg:" buttons.
     */
    public static String showLocalDialog(final Context ctx, String title,
                                         String message, boolean hasCancel,
                                         final List<DialogElement.Button> buttons, LocalCallInterface localCall) {
        final LocalDialog dlg = createCrLocalDialog(ctx);
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setButtons(buttons, localCall);
        dlg.setCancelable(hasCancel);
        dlg.show();
        return dlg.dialog_flag;
    }
    /**
     * A new LocalProgressDialog is created and registered in the cache on each call. It is not
     * cancelable, so the standard back handling does nothing. The key listener below is the only
     * built-in way to close it.
     */
    public static String showProgressDialog(Context ctx, String message) {
        final LocalProgressDialog pdlg = LocalProgressDialog.getDialog(ctx);
        pdlg.setMessage(message);
        pdlg.setCancelable(false);
        pdlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Acting only on the back key's up event closes the dialog once per press.
                // closeDialog also removes the entry, so a later isProgressShowing on this flag
                // reports false.
                if (KeyEvent.KEYCODE_BACK == keyCode
                        && KeyEvent.ACTION_UP == event.getAction()) {
                    closeDialog(pdlg.flag);
                }
                return false;
            }
        });
        pdlg.show();
        return pdlg.flag;
    }

    /**
     * The listener must exist before the dialog is built, but it only learns the dialog's flag
     * after showWebDialog returns. Its "finish" message can only close the dialog once
     * setDialogFlag has run.
     */
    public static String showWebDialog(Activity ctx, String title,
                                       String titleIcon, String url) {
        NormalListener listener = new NormalListener(ctx);
        String dialogFlag = showWebDialog(ctx, title, titleIcon, url, listener);
        listener.setDialogFlag(dialogFlag);
        return dialogFlag;
    }
    /**
     * Returns null without creating anything when the activity is finishing or its main thread is
     * no longer alive. Otherwise it hosts a DroidGap page in a 300-pixel-high content area with
     * the title row hidden.
     */
    public static String showWebDialog(final Activity ctx, String title,
                                       String titleIcon, String url,
                                       final DroidGap.DroidGapListener listener) {
        if (ctx.isFinishing()
                || !ctx.getMainLooper().getThread().isAlive()) {
            Log.e("imusic", "can't show web dialog,the context is finishing");
            return null;
        }
        final MyDialog dlg = createDialog(ctx);
        dlg.setTitle(title);
        dlg.setTitleIcon(titleIcon);
        DroidGap droidgap = new DroidGap(ctx);
        droidgap.setProgressView(getDefaultProgressView(ctx));// 加上进度条
        droidgap.addListener(listener);
        // LOAD_ERROR cancels the dialog and shows a retry toast. LOAD_SUCCESS forwards
        // "__webSuccess" to the listener. Other message codes are ignored.
        droidgap.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 3：网络异常，1：加载成功
                if (msg.what == DroidGap.LOAD_ERROR) {
                    dlg.cancel();
                    Toast.makeText(ctx, R.string.network_exception_retry,
                            Toast.LENGTH_SHORT).show();
                } else if (msg.what == DroidGap.LOAD_SUCCESS) {
                    if (listener != null) {
                        listener.handleMessage("__webSuccess", null);
                    }
                }
            }
        });
        // The DroidGap is registered with DroidGapManager under this activity before the page
        // starts loading.
        DroidGapManager.addDroidGap(ctx, droidgap);
        droidgap.loadUrl(url);
        dlg.setContentView(droidgap);
        // The layout params exist only after setContentView has attached the view, so the height
        // is set afterwards. 300 is in pixels, not dp.
        droidgap.getLayoutParams().height = 300;
        droidgap.setBackgroundColor(Color.GRAY);
        dlg.setTitleVisibility(false);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // With a listener, back is consumed and turned into a "finish" message.
                // NormalListener closes the dialog on "finish", while other listeners decide for
                // themselves. Without a listener, default handling applies.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && listener != null) {
                    listener.handleMessage("finish", null);
                    return true;
                }
                return false;
            }
        });
        dlg.show();
        return dlg.dialog_flag;
    }
    /**
     * Plain progress dialog that registers itself in dialogCache under a random UUID flag, so
     * showProgressDialog callers can close it or poll it by flag.
     */
    public static class LocalProgressDialog extends ProgressDialog {
        private String flag;
        public LocalProgressDialog(Context context) {
            super(context);
            // flag is always empty at this point in the constructor, so every instance gets a new
            // UUID.
            if (TextUtils.isEmpty(flag)) {
                flag = UUID.randomUUID().toString();
            }
            dialogCache.put(flag, this); // 保存当前弹出的对话框
        }

        public static LocalProgressDialog getDialog(Context ctx) {
            return new LocalProgressDialog(ctx);
        }
    }

    /**
     * Button callback for MyDialog buttons and back-key checks. dlg is the dialog, and btn is the
     * pressed button or null for key events.
     */
    public interface IClickListener {
        /**
         * 点击处理，用户触发的按钮事件需要执行的动作
         *
         * @return 返回true，表示动作执行后dlg消失
         */
        boolean click(Dialog dlg, View btn);
    }
    /**
     * Callback for showListDialog row clicks. tag is the integer prefix parsed from the "tag;text"
     * entry.
     */
    public interface IListItemClickListener {
        /**
         * 点击处理，用户触发列表的某列事件需要执行的动作
         *
         * @param view
         *            点击的列view。可以对这个view进行自定义操作，如变颜色，变字体等
         * @param position
         *            点击的列索引
         * @param obj
         *            点击的item的数据对象（原始数据）
         * @param tag
         *            点击的列的tag对象
         * @return 返回true，表示动作执行后dlg消失
         */
        boolean click(View view, int position, Object obj, int tag);
    }
    public interface LocalCallInterface {
        void onFinished(String infoId);
    }
    /**
     * MyDialog variant whose button row is built from server-supplied button data. Its default OK
     * and cancel buttons are wired to simply dismiss and close.
     */
    public static class LocalDialog extends MyDialog {


        private Button btnOK;


        private Button btnCancel;


        private LinearLayout btnLayout;
        private ArrayList<Button> btns = new ArrayList<>();


         /**
          * Context the dialog was built with. The button listeners use it to create views, show
          * follow-up dialogs and start activities.
          */
         private Context context;

        public LocalDialog(Context context) {
            super(context);
            this.context = context;
            initViews();
        }



        private View separated;
        /**
         * A null list changes nothing, so the default buttons keep their layout state. Otherwise
         * the default buttons and their separator are hidden and one weight-1, 40dp-high button is
         * added per element. A 10dp spacer goes between neighbours, so three buttons give button,
         * spacer, button, spacer, button. Every button shares the same params object.
         */
        private void setButtons(List<DialogElement.Button> buttons, LocalCallInterface localCall){

            if (buttons!=null){
                mView.findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
                btnOK.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                separated.setVisibility(View.GONE);
                 btnLayout=  (LinearLayout) mView.findViewById(R.id.btnLayout);
                int length = buttons.size();
                          LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtil.dip2px(context, 40),1f);

                for (int i=0;i<length;i++){
                    DialogElement.Button  btninfo = buttons.get(i);
                    if (i>0){

                        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params1.width=ViewUtil.dip2px(context, 10);
                        params1.height=LayoutParams.FILL_PARENT;
                        TextView textView = new TextView(context);
                        textView.setLayoutParams(params1);
                        btnLayout.addView(textView);
                    }
                    Button btn = new Button(context);
                    btn.setLayoutParams(params);
                    btn.setText(btninfo.text);
                    // The text color is set before the skin style, so the DIALOG_BUTTON style can
                    // still override it.
                    btn.setTextColor(ResManager.getInstance(getContext()).getColor(R.color.dialog_btn_textColor));
                    Log.d("imusicv5", "text:"+btninfo.text);
                    SkinManager.getInstance().setStyle(btn, "DIALOG_BUTTON");
                    btnLayout.addView(btn);
                  btn.setOnClickListener(new CrLocalClickListener(btninfo,localCall));
                }

            }

        }

        /**
         * Called from the constructor after MyDialog has inflated mView. Both default buttons get
         * the plain close listener below.
         */
        public void initViews() {
            btnOK = (Button) mView.findViewById(R.id.btnOK);
            btnCancel = (Button) mView.findViewById(R.id.btnCancel);
            separated = mView.findViewById(R.id.separated);
            btnOK.setOnClickListener(onClickListener);
            btnCancel.setOnClickListener(onClickListener);
        }





        /**
         * Acts on a server button by the prefix of its url. "http:" fetches a follow-up dialog,
         * "msg:" reports an id to localCall, and "web:" opens the rest of the url in a viewing
         * activity. Any other url, including "https:" or null, only closes the dialog. In every
         * case this dialog is closed at the end of onClick.
         */
        class CrLocalClickListener implements View.OnClickListener {

            DialogElement.Button btndata;
            final LocalCallInterface localCall;

            public CrLocalClickListener(DialogElement.Button btndata,LocalCallInterface localCall) {
                this.btndata = btndata;
                this.localCall = localCall;

            }

            public void onClick(final View v) {
             if (btndata.url!=null&&btndata.url.startsWith("http:")){
                 // The progress flag is stored in a reference so the network callbacks can check
                 // whether it is still showing and close it.
                 final AtomicReference<String> localProgreassFalg = new AtomicReference();
                 localProgreassFalg.set(DialogManager.showProgressDialog(context,context.getString(R.string.requsting_data)));

                 CmdGetDialog cmd = new CmdGetDialog();
                 cmd.httpUrl=btndata.url;
                 NetworkManager.getInstance().connector(context, cmd, new QuietHandler(
                         context) {
                     @Override
                     protected void networkEnd(Object cmdObj) {
                         // If the user already closed the progress dialog with back, the reply is
                         // dropped. Otherwise the reply's title, message and buttons are shown as
                         // a new non-cancelable LocalDialog with the same localCall, then the
                         // progress dialog is closed.
                         if (isProgressShowing(localProgreassFalg.get())) {
                             CmdGetDialog cmd2 = (CmdGetDialog) cmdObj;
                             int type2 = cmd2.response.result.type;
                             String title2 = cmd2.response.result.title;
                             String message2 = cmd2.response.result.message;
                             List<DialogElement.Button> buttons2 = cmd2.response.result.buttons;
                             DialogManager.showLocalDialog(context, title2, message2, false, buttons2, localCall);
                             closeDialog(localProgreassFalg.get());
                         }

                     }

                     @Override
                     public void networkError(Object cmdObj, String retCode,
                                              String retMsg) {
                         // On error the reply may still carry a dialog, which is shown as a
                         // cancelable LocalDialog before the base error handling runs. If reading
                         // it throws, for example because there is no response, a toast shows
                         // retMsg or a default connection-failure text. The progress dialog is
                         // closed in both cases, but not when it was already closed.
                         try {
                             if (!isProgressShowing(localProgreassFalg.get())) {
                                 return;
                             }
                             CmdGetDialog cmd3 = (CmdGetDialog) cmdObj;

                             int type2 = cmd3.response.result.type;
                             String title2 = cmd3.response.result.title;
                             String message2 = cmd3.response.result.message;
                             List<DialogElement.Button> buttons2 = cmd3.response.result.buttons;
                             DialogManager.showLocalDialog(context, title2, message2, true, buttons2, localCall);
                             super.onError(cmdObj);
                         } catch (Exception e) {
                             e.printStackTrace();
                             Toast.makeText(context, TextUtils.isEmpty(retMsg) ? context
                                     .getString(R.string.net_conected_fail) : retMsg, Toast.LENGTH_SHORT)
                                     .show();

                         }
                         closeDialog(localProgreassFalg.get());
                     }
                 });
             }else  if (btndata.url!=null&&btndata.url.startsWith("msg:")){
                 if (localCall!=null){
                     localCall.onFinished(btndata.url.replace("msg://", ""));
                 }
             }else  if (btndata.url!=null&&btndata.url.startsWith("web:")){
                 String pathstr = btndata.url.replace("web:", "");
                 Uri uri = Uri.parse(pathstr);
                 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                 context.startActivity(intent);
             }
             // Runs for every branch, right after any request is started. The follow-up dialog is
             // therefore shown on its own, and this dialog's cache entry is removed.
             dismiss();
            closeDialog(dialog_flag);
              }
        }




        /**
         * Shared by the default OK and cancel buttons: dismiss, then drop the cache entry through
         * closeDialog.
         */
        View.OnClickListener onClickListener= new View.OnClickListener() {
            public void onClick(final View v) {
                dismiss();
                closeDialog(dialog_flag);
            }
        };

    }
    /**
     * Skinned dialog built on the dialog_default layout, which has a title row with an icon, a
     * content area, a message view and an OK/cancel button bar. It registers itself in dialogCache
     * under dialog_flag as soon as it is constructed. Callers fill it through the setters below
     * before show().
     */
    public static class MyDialog extends Dialog {

        public String dialog_flag;
        /**
         * Always this dialog. The button listeners pass it to IClickListener, since inside an
         * anonymous class "this" is the listener.
         */
        private Dialog dialog;

        protected View mView;
        public MyDialog(final Context ctx) {
            super(ctx, R.style.dialog);
            init();
        }
        /**
         * super.setContentView installs the whole layout, because the overridden setContentView
         * below only replaces the inner content area. The flag is generated and the dialog cached
         * here, before any caller sees it. The button separator is sized to 10dp and shown later
         * by showButtonSeparated.
         */
        private void init() {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            SkinManager sm = SkinManager.getInstance();
            mView = sm.layoutInflate(getContext(), R.layout.dialog_default);
            super.setContentView(mView);
            dialog = this;
            if (TextUtils.isEmpty(dialog_flag)) {
                dialog_flag = UUID.randomUUID().toString();
            }
            dialogCache.put(dialog_flag, this); // 保存当前弹出的对话框
            ResManager resmgr = ResManager.getInstance(getContext());
            {
                TextView tv = (TextView) mView.findViewById(R.id.dialogMsg);
                SkinManager.getInstance().setStyle(tv, "TEXT_2");
            }
            {
                // 设置按钮样式
                Button btn = (Button) mView.findViewById(R.id.btnOK);
                btn.setTextColor(resmgr.getColor(R.color.dialog_btn_textColor));
                SkinManager.getInstance().setStyle(btn, "DIALOG_BUTTON");
                btn = (Button) mView.findViewById(R.id.btnCancel);
                SkinManager.getInstance().setStyle(btn, "DIALOG_BUTTON");
            }
            SkinManager.getInstance().setStyle(
                    mView.findViewById(R.id.dlgTitleSplit), "DIALOG_TITLE_SPLIT");
            mView.findViewById(R.id.dlgBtnSplit).setVisibility(View.GONE);
            {
                TextView tv = (TextView) mView.findViewById(R.id.dialogTitleText);
                SkinManager.getInstance().setStyle(tv, "DIALOG_TITLE");
            }
            // 按钮间隔 10dp
            mView.findViewById(R.id.separated).getLayoutParams().width = ViewUtil
                    .dip2px(getContext(), 10);
        }
        /**
         * The gap between the buttons is shown only when both OK and cancel are visible. With one
         * or no buttons it is hidden.
         */
        private void showButtonSeparated() {
            if (mView != null) {
                int okVisibility = mView.findViewById(R.id.btnOK).getVisibility();
                int cancelVisibility = mView.findViewById(R.id.btnCancel)
                        .getVisibility();
                if (cancelVisibility == View.VISIBLE && okVisibility == View.VISIBLE) {
                    mView.findViewById(R.id.separated).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.separated).setVisibility(View.GONE);
                }
            }
        }
        /**
         * An empty or null name leaves the cancel button untouched. Otherwise the button bar and
         * button are shown. A click closes the dialog when there is no listener or when the
         * listener returns true, and a false return keeps it open.
         */
        public void setCancelButton(String name, final IClickListener btnListener) {
            if (mView != null && !TextUtils.isEmpty(name)) {
                mView.findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
                Button main = (Button) mView.findViewById(R.id.btnCancel);
                main.setVisibility(View.VISIBLE);
                main.setText(name);
                main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (btnListener != null) {
                            if (btnListener.click(dialog, v)) {
                                closeDialog(dialog_flag);// 关闭
                            }
                        } else {
                            closeDialog(dialog_flag);// 关闭
                        }
                    }
                });
                showButtonSeparated();// 按按钮可见性显示或隐藏分割线
            }
        }
        @Override
        public void setContentView(View contentView) {
            if (mView != null) {
                LinearLayout contentLayout = (LinearLayout) mView
                        .findViewById(R.id.dialogCententView);
                contentLayout.removeAllViews();
                contentLayout.addView(contentView);
            }
        }
        /**
         * Changing the flag does not move the cache entry, which stays under the flag created in
         * init. closeDialog with the new value will not find this dialog.
         */
        public void setDialog_flag(String dlgFlag) {
            dialog_flag = dlgFlag;
        }
        /**
         * The text is parsed as HTML, so markup such as line breaks and bold tags is rendered. An
         * empty or null message leaves the message view unchanged.
         */
        public void setMessage(String messsage) {
            if (mView != null && !TextUtils.isEmpty(messsage)) {
                TextView message = (TextView) mView.findViewById(R.id.dialogMsg);
                message.setText(Html.fromHtml(messsage));
            }
        }
        /**
         * Same rules as setCancelButton, applied to the OK button.
         */
        public void setOKButton(String name, final IClickListener btnListener) {
            if (mView != null && !TextUtils.isEmpty(name)) {
                mView.findViewById(R.id.buttonBar).setVisibility(View.VISIBLE);
                Button main = (Button) mView.findViewById(R.id.btnOK);
                main.setVisibility(View.VISIBLE);
                main.setText(name);
                main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (btnListener != null) {
                            if (btnListener.click(dialog, v)) {
                                closeDialog(dialog_flag);// 关闭
                            }
                        } else {
                            closeDialog(dialog_flag);// 关闭
                        }
                    }
                });
                showButtonSeparated();// 按按钮可见性显示或隐藏分割线
            }
        }
        /**
         * An empty or null title leaves the layout's default title text in place.
         */
        public void setTitle(CharSequence title) {
            if (mView != null && !TextUtils.isEmpty(title)) {
                TextView dialogTitle = (TextView) mView
                        .findViewById(R.id.dialogTitleText);
                dialogTitle.setText(title);
            }
        }
        /**
         * An icon key with no skin entry, null included, is replaced by ICON_DEFAULT before the
         * style is applied.
         */
        public void setTitleIcon(String icon) {
            if (SkinManager.getInstance().getSkinInfo(icon) == null) {
                icon = DialogManager.ICON_DEFAULT;
            }
            if (mView != null) {
                ImageView dialogTitle = (ImageView) mView
                        .findViewById(R.id.dialogIcon);
                SkinManager.getInstance().setStyle(dialogTitle, icon);
            }
        }
        /**
         * Hides or shows the whole title row together with the split line under it. showWebDialog
         * uses this to hide both.
         */
        public void setTitleVisibility(boolean visiable) {
            if (mView != null) {
                mView.findViewById(R.id.dialogTitle).setVisibility(
                        visiable ? View.VISIBLE : View.GONE);
                mView.findViewById(R.id.dlgTitleSplit).setVisibility(
                        visiable ? View.VISIBLE : View.GONE);
            }
        }
    }
    /**
     * Web-dialog listener that logs every message it receives. It closes its dialog only on
     * "finish", and only once the flag has been set.
     */
    public static class NormalListener extends DroidGap.DroidGapListener {
        String mDialogFlag = null; // 对话框唯一标识，用以关闭

        public NormalListener(Context context) {
            super(context);
        }

        @Override
        public void handleMessage(String what, String params) {
            Log.d("//", "//// NormalListener dialogFlag:" + mDialogFlag + " what:"
                    + what + " params:" + params);
            if ("finish".equals(what) && !TextUtils.isEmpty(mDialogFlag)) {
                DialogManager.closeDialog(mDialogFlag);
            }
        }

        /**
         * Called by showWebDialog after the dialog exists. Until then, a "finish" message closes
         * nothing.
         */
        public void setDialogFlag(String dialogFlag) {
            mDialogFlag = dialogFlag;
        }
    }
}
