/*
 * Sends a CmdCrDiyConfigLocal request for a resource and time range with a progress dialog on
 * screen. When the result arrives it replaces that dialog with one built from the server's title,
 * message and buttons. The caller's Handler gets the dialog's outcome as an empty message: the
 * "return" value on finish, -1 on cancel, and 0 when the result JSON can't be parsed. Both network
 * callbacks act only while the progress dialog is still showing, so a response that arrives after
 * it was dismissed is ignored.
 */
package com.telmerex.imusic.service;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.telmerex.imusic.cmd.CmdCrDiyConfigLocal;
import com.telmerex.net.NetworkManager;
import com.telmerex.net.handler.QuietHandler;
import com.telmerex.net.imusic.element.DialogElement;
import com.telmerex.util.JSONUtil;
import com.zenteza.crbtcool.dialog.DialogManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CrdiyService {
    private static CrdiyService mInstance;

    /**
     * Creates the shared instance lazily on the first call; the class holds no other state.
     */
    public static CrdiyService getInstance(){
        if (mInstance == null) {
            mInstance = new CrdiyService();
        }
        return mInstance;
    }

    /**
     *
     * @param hdlResult Handle Message
     *   finish：发送 return 的值，解析失败时发送 0；
     *   cancel：发送 -1，通过监听弹窗结果返回。
     */
    public void setCrDiyAuto(final Context context, long resId, long startTime, long endTime, final Handler hdlResult){

        // The holders let the anonymous handler read dialog flags that are captured as final but
        // only filled in later.
        final AtomicReference< String> localProgressFlag = new AtomicReference<String>();
        localProgressFlag.set(DialogManager.showProgressDialog(context, context.getString(R.string.requsting_data)));
        final AtomicReference< String> localDialogFlag = new AtomicReference<String>();

        CmdCrDiyConfigLocal cmd = new CmdCrDiyConfigLocal();
        cmd.request.resId = resId;
        cmd.request.startTime= startTime;
        cmd.request.endTime = endTime;

        NetworkManager.getInstance().connector(context, cmd, new QuietHandler(context) {
            @Override
            protected void networkEnd(Object obj) {
                // The progress dialog's flag serves as the guard: if the user already closed it,
                // the result is dropped and no dialog appears.
                if(DialogManager.isProgressShowing(localProgressFlag.get())){
                    CmdCrDiyConfigLocal cmd = (CmdCrDiyConfigLocal) obj;
                    int type = cmd.response.result.type;
                    String title = cmd.response.result.title;
                    String msg = cmd.response.result.message;
                    List<DialogElement.Button> buttons = cmd.response.result.buttons;

                    DialogManager.LocalCallInterface callback = new DialogManager.LocalCallInterface() {
                        @Override
                        public void onFinished(String result) {
                            try {
                                // An empty result, or a type other than "finish" or "cancel",
                                // sends no message at all.
                                if (!TextUtils.isEmpty(result)){
                                    if (hdlResult != null) {
                                        JSONObject object = new JSONObject(result);
                                        String type = JSONUtil.getString(object, "type", null);
                                        if ("finish".equals(type)){
                                            // A missing "return" field also gives 0, so the caller
                                            // can't tell it apart from a parse failure.
                                            int returnValue = JSONUtil.getInt(object,"return", 0);
                                            hdlResult.sendEmptyMessage(returnValue);
                                        }else if ("cancel".equals(type)){
                                            hdlResult.sendEmptyMessage(-1);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                if (hdlResult != null) {
                                    hdlResult.sendEmptyMessage(0);
                                }
                                e.printStackTrace();
                            }
                        }
                    };
                    localDialogFlag.set(DialogManager.showLocalDialog(context, title, msg, false, buttons, callback));

                    // The progress dialog is closed only after the result dialog has been shown.
                    DialogManager.closeDialog(localProgressFlag.get());
                }
            }

            @Override
            protected void networkError(Object obj, String localErrorCode, final String localErrorMessage) {
                if(DialogManager.isProgressShowing(localProgressFlag.get())){

                    try {
                        // Even on error the command may carry a title, message and buttons from
                        // the server. If reading them throws, a toast shows instead, using the
                        // error message or a default text when that is empty.
                        CmdCrDiyConfigLocal cmd = (CmdCrDiyConfigLocal) obj;
                        String title = cmd.response.result.title;
                        String msg = cmd.response.result.message;
                        List<DialogElement.Button> buttons = cmd.response.result.buttons;

                        // No callback is given here, so the caller's Handler gets no message on
                        // the error path.
                        localDialogFlag.set(DialogManager.showLocalDialog(context, title, msg, false, buttons, null));
                    } catch (Exception e) {
                        Toast.makeText(context, TextUtils.isEmpty(localErrorMessage)? context.getString(R.string.net_conected_fail) : localErrorMessage, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    DialogManager.closeDialog(localProgressFlag.get());
                }
            }
        });
    }
}
