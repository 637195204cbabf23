/*
 * Checks for a new app version and walks the user through getting it. upgrade sends the check
 * through NetworkManager, and a successful reply with modules opens a prompt for the first module.
 * Confirming the prompt starts a download dialog, whose handler opens the package installer on the
 * saved file. Only updateFlag 0 gives the prompt a cancel button and passes true as the download
 * dialog's cancelable argument. The application-wide hasUpgrade flag is set only from successful
 * replies.
 */
package com.telmerex.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.telmerex.globalLibrary.util.PhoneUtil;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.CmdGetUpdate;
import com.telmerex.net.imusic.element.ModuleInfo;
import com.zenteza.crbtcool.dialog.DialogManager;
import com.zenteza.crbtcool.ui.ImusicApplication;
import com.zenteza.crbtcool.ui.skin.ResManager;

import java.io.File;
import java.util.List;

public final class AppUpgrade {

    private AppUpgrade() {
    }

    /**
     * 下载
     */
    private static void downloadAPK(final Context context, final ModuleInfo moduleInfo) {
        // A null context or module does nothing; without external storage, only a toast is shown.
        if (context != null && moduleInfo != null) {
            boolean haveSDcard = false;
            haveSDcard = PhoneUtil.isHaveSDCard();

            if (haveSDcard) {
                // Every occurrence of sdcard in the configured path is replaced with the real
                // storage root, then the file name is appended. A path such as /sdcard/app becomes
                // <root>/app/imusic.apk, and /sdcard/app/ gets no doubled slash.
                String savePath = ResManager.getInstance(context)
                        .getString(R.string.upgrade_path).replace("sdcard",
                                Environment.getExternalStorageDirectory().getPath());
                savePath = savePath + ( savePath.endsWith("/")? "imusic.apk" : "/imusic.apk");
                boolean cancelable = moduleInfo.updateFlag == 0;
                //跳到下载
                final String apkPath = savePath;
                DialogManager.showDownloadDlg(context, moduleInfo.moduleName,moduleInfo.moduleUrl, savePath, cancelable, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        // The message content is not read, so any message the download dialog
                        // sends opens the installer on apkPath.
                        Uri uri = Uri.fromFile(new File(apkPath));
                        Intent intentAnon = new Intent(Intent.ACTION_VIEW);
                        // Needed because the context may not be an Activity, and starting an
                        // activity from any other context requires a new task.
                        intentAnon.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentAnon.setDataAndType(uri, "application/vnd.android.package-archive");
                        context.startActivity(intentAnon);
                    }
                });
            } else {
                Toast.makeText(context, R.string.insert_sdCard, 0).show();
            }
        }
    }

    /**
     * 弹出下载对话框
     *
     * @param context 上下文对象
     * @param moduleInfo 模块信息
     */
    private static void showDialog(final Context context, final ModuleInfo moduleInfo) {
        // 点击确定时，开始下载
        String surText = context.getString(R.string.sure);
        DialogManager.IClickListener sureClickListener = new DialogManager.IClickListener() {
            @Override
            public boolean click(Dialog dialog, View view) {
                downloadAPK(context, moduleInfo);
                return true;
            }
        };
        // 非强制更新时才显示取消按钮
        String cancelText = null;
        if (moduleInfo.updateFlag == 0) {
            cancelText = context.getString(R.string.cancel);
        }

        // An empty description from the server falls back to a generic download prompt.
        String describe = moduleInfo.describe;
        if (TextUtils.isEmpty(describe)) {
            describe = context.getString(R.string.whether_download_upgrade_package);
        }
        // 新版本发布,提示下载
        DialogManager.showAlertDialog(context, context.getString(R.string.prompt), describe,
                moduleInfo.updateFlag == 0, surText, sureClickListener, cancelText, null);
    }


    public static void upgrade(final Context context, boolean isShowToast) {
        final boolean showToast = isShowToast;
        NetworkManager manager = NetworkManager.getInstance();
        manager.cmdCheckUpgrade(context, new QuietHandler(context) {

            @Override
            protected void networkEnd(Object obj) {

                if (obj instanceof CmdGetUpdate) {
                    CmdGetUpdate response = (CmdGetUpdate) obj;
                    // Only a resCode of 0 counts as success; a result that is not a CmdGetUpdate
                    // is ignored entirely.
                    if (response.response.resCode == 0) {

                        List<ModuleInfo> moduleInfoList = response.response.moduleList;

                        if (moduleInfoList != null && moduleInfoList.size() != 0) {
                            // Only the first module in the list is offered, even when several are
                            // returned.
                            showDialog(context, moduleInfoList.get(0));
                            ImusicApplication.getInstence().hasUpgrade = true;
                        } else {
                            if (showToast) {
                                Toast.makeText(context, R.string.latest_version, 0).show();
                            }
                            ImusicApplication.getInstence().hasUpgrade = false;
                        }

                    } else {
                        // A failed check leaves hasUpgrade untouched and reports only when
                        // showToast is set, preferring the server's resInfo text.
                        if (showToast) {
                            String resInfo = response.response.resInfo;
                            if (TextUtils.isEmpty(resInfo)) {
                                resInfo = context.getString(R.string.upgrade_fail);
                            }
                            Toast.makeText(context, resInfo, 0).show();
                        }
                    }
                }
            }

            @Override
            protected void networkError(Object obj, String errorCode, String errMsg) {
                // Network errors never change hasUpgrade; with showToast false, the failure is
                // silent.
                if (showToast) {
                    if (TextUtils.isEmpty(errMsg)) {
                        errMsg = context.getString(R.string.upgrade_fail);
                    }
                    Toast.makeText(context, errMsg, 0).show();
                }
            }
        });

    }


}
