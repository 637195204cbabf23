/*
 * Keeps app-wide stacks of registered message views, one for ads and one for system notifications,
 * and shows web ads in the most recently registered ad view. addMsgView pushes a view and
 * removeView pops one, so each removal should match a registration. showWebAd loads a URL into
 * that view's DroidGap and reveals the view only when the load succeeds. With auto-close on, it
 * schedules a message to the shared handler, which hides the view after five seconds and then
 * passes the first queued notification on. All of this state is static and shared by every caller.
 */
package com.zenteza.crbtcool.dialog;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telmerex.globalLibrary.view.webview.DroidGap;
import com.telmerex.model.Notification;
import com.zenteza.crbtcool.R;
import com.zenteza.crbtcool.ui.skin.ResManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MessageHint {
    public static final int TYPE_AD = 0;
    public static final int TYPE_NOTIFICATION = 1;
    private static final int MSG_WHAT_OTHER = 0;
    private static final int MSG_WHAT_NOTIFICATION = 1;

    private static final Stack<View> mainAdViews = new Stack<View>();
    private static final Stack<View> sysNotificationViews = new Stack<View>();

    private static final int AUTO_CLOSE_MSG_TIME = 5000;

    public static List<Notification> notifications = new ArrayList<Notification>();

    /**
     * Hides any View carried in a message, whatever its what code, so both the auto-close and the
     * close button's cancel rely on the view being the message object.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof View) {
                View bgView = ((View) msg.obj);
                bgView.setVisibility(View.INVISIBLE);
                if (MessageHint.notifications != null
                        && MessageHint.notifications.size() > 0) {
                    showNotification(MessageHint.notifications.get(0));
                }
            }
        }
    };

    /**
     * 移除消息视图
     *
     * @param type
     */
    public static void removeView(int type) {
        // Unknown types are ignored; popping an empty stack throws EmptyStackException.
        switch (type) {
            case TYPE_AD:
                mainAdViews.pop();
                break;
            case TYPE_NOTIFICATION:
                sysNotificationViews.pop();
                break;
        }
    }

    /**
     * 显示网页广告
     *
     * @param url
     * @param showCloseBtn
     *            是否显示点关闭按钮便关闭
     * @param autoClose
     *            是否显示自动关闭
     */
    public static void showWebAd(String url, boolean showCloseBtn,
                                 boolean autoClose) {
        // Nothing is loaded until an ad view has been registered and the URL is non-empty.
        if (mainAdViews.empty() || TextUtils.isEmpty(url)) {
            return;
        }
        // peek keeps the view on the stack, so repeated calls reuse the same view until removeView
        // pops it.
        final View msgView = mainAdViews.peek();
        if (msgView == null) {
            return;
        }
        final DroidGap wvMsg = (DroidGap) msgView.findViewById(R.id.wvMsg);
        // 使用空的进度视图
        View progress = new View(msgView.getContext());
        // A 0×0 size makes the progress view take no space, so no loading indicator shows.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
        progress.setLayoutParams(layoutParams);
        wvMsg.setProgressView(progress);
        if (showCloseBtn) {
            ImageView button = (ImageView) msgView.findViewById(R.id.btnMsgClose);
            button.setImageDrawable(ResManager.getInstance(button.getContext())
                    .getDrawable(R.drawable.message_hint_close));
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    msgView.setVisibility(View.GONE);
                    // Cancels the pending auto-close for this view so the handler does not act on
                    // a view already closed.
                    mHandler.removeMessages(MSG_WHAT_OTHER, msgView);
                }
            });
        }
        wvMsg.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DroidGap.LOAD_SUCCESS) {
                    msgView.setVisibility(View.VISIBLE);
                    if (showCloseBtn) {
                        msgView.findViewById(R.id.btnMsgClose).setVisibility(
                                View.VISIBLE);
                    }
                    if (autoClose) {
                        sendMessageToHandler(MSG_WHAT_OTHER, msgView);
                    }
                } else if (msg.what == DroidGap.LOAD_ERROR) {
                    // On a failed load both the view and its close button stay hidden.
                    msgView.setVisibility(View.GONE);
                    msgView.findViewById(R.id.btnMsgClose).setVisibility(
                            View.GONE);
                }
            }
        });
        wvMsg.loadUrl(url);

    }

    public static void showNotification(Notification notification) {
    }

    private static void sendMessageToHandler(int type, View msgView) {
        // Message what is the type and obj is the view; after AUTO_CLOSE_MSG_TIME (5000 ms) the
        // shared handler makes the view invisible.
        Message msg = mHandler.obtainMessage(type, msgView);
        mHandler.sendMessageDelayed(msg, AUTO_CLOSE_MSG_TIME);
    }

    public static void addMsgView(View view, int type) {
        if (view == null) {
            return;
        }
        switch (type) {
            case TYPE_AD:
                // 主界面广告
                mainAdViews.add(view);
                break;
            case TYPE_NOTIFICATION:
                // 系统通知
                sysNotificationViews.add(view);
                // A newly registered notification view immediately gets the first pending
                // notification, if any.
                if (notifications != null && notifications.size() > 0) {
                    showNotification(notifications.get(0));
                }
                break;
        }
    }
}
