/*
 * Page script calls exec through the DroidGap JavaScript object. exec looks the service up in the
 * map read from res/xml/plugins.xml, creates the plugin on first use, and returns its PluginResult
 * by running the page's callback script on the main thread. The WebViewClient lets each registered
 * plugin claim a navigation, toggles an optional progress view, and reports load success, errors
 * and page finish to an optional Handler. Activity lifecycle calls arrive from outside, and
 * onDestroy tears the WebView down.
 */
package com.telmerex.globalLibrary.view.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.zenteza.crbtcool.R;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 以 View 形式嵌入页面的 Cordova 容器：内含 WebView，把页面的 JS 调用按服务名交给 res/xml/plugins.xml
 * 里登记的插件，并把 PluginResult 送回页面的回调；Activity 的生命周期由 DroidGapManager 转发进来.
 */
public class DroidGap extends LinearLayout implements CordovaInterface {

    private static final String TAG = "DroidGap";

    /** 页面中 JS 调用插件的对象名：DroidGap.exec(service, action, callbackId, argsJson) */
    private static final String JS_INTERFACE = "DroidGap";

    /** 发给 setHandler 的消息：加载成功 */
    public static final int LOAD_SUCCESS = 1;

    /** 发给 setHandler 的消息：网络异常，加载失败 */
    public static final int LOAD_ERROR = 3;

    /** 发给 setHandler 的消息：页面加载结束（不论成败），obj 为 url */
    public static final int LOAD_PAGE_FINISHED = 4;

    /** 所在的 Activity，由 DroidGapManager 设置 */
    public Activity mActivityContext;

    /**
     * Holds the latest intent passed to onNewIntent.
     */
    public Intent intent;

    private WebView webView;
    private View progressView;
    /**
     * Optional receiver of the LOAD_* messages; while it is null, load events are dropped.
     */
    private Handler handler;
    /**
     * Set by onReceivedError and cleared on each page start, so onPageFinished can skip
     * LOAD_SUCCESS for a failed load.
     */
    private boolean loadError;
    /**
     * Posts work to the main thread for calls that arrive on the WebView's JavaScript thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<DroidGapListener> listeners = new ArrayList<DroidGapListener>();
    /** 服务名 → 插件类名 */
    private final Map<String, String> pluginClasses = new LinkedHashMap<String, String>();
    /**
     * Instances created so far, one per service name, reused for every later call.
     */
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

    /** 接收页面通过 MessageManage 发出的消息（如 "finish"） */
    public abstract static class DroidGapListener {
        protected Context context;

        public DroidGapListener(Context context) {
            this.context = context;
        }

        public abstract void handleMessage(String what, String params);
    }

    public DroidGap(Context context) {
        super(context);
        init();
    }

    public DroidGap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        webView = new WebView(getContext());
        // JavaScript must be enabled for the page to reach the exec bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new GapClient());
        // Page script sees only the @JavascriptInterface methods, here exec, on the DroidGap
        // object.
        webView.addJavascriptInterface(this, JS_INTERFACE);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The map is read eagerly, so getPlugin and shouldOverrideUrlLoading have the service list
        // from the first call.
        loadPluginMap();
    }

    private void loadPluginMap() {
        XmlResourceParser xml = getResources().getXml(R.xml.plugins);
        try {
            for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
                    // Each plugin tag adds one service-to-class entry, and a later tag with the
                    // same name replaces the earlier class.
                    pluginClasses.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            // A read failure keeps whatever entries were parsed before it.
            Log.e(TAG, "can't read plugins.xml", e);
        } finally {
            xml.close();
        }
    }

    /**
     * Synchronized because exec runs on the WebView's JavaScript thread while
     * shouldOverrideUrlLoading runs on the main thread, and both may create plugins.
     */
    private synchronized Plugin getPlugin(String service) {
        Plugin plugin = plugins.get(service);
        String className = pluginClasses.get(service);
        if (plugin == null && className != null) {
            try {
                // Plugins are built reflectively through a no-arg constructor; a failure is logged
                // and null is returned, so the next call tries again.
                plugin = (Plugin) Class.forName(className).newInstance();
                plugin.setContext(this);
                plugins.put(service, plugin);
            } catch (Exception e) {
                Log.e(TAG, "can't load plugin " + className, e);
            }
        }
        return plugin;
    }

    /**
     * 页面的 JS 调用插件：args 为参数的 JSON 数组，结果送回页面的 callbackId 回调
     */
    @JavascriptInterface
    public void exec(String service, String action, String callbackId, String args) {
        Plugin plugin = getPlugin(service);
        PluginResult result;
        if (plugin == null) {
            result = new PluginResult(Status.ERROR, "no plugin for service " + service);
        } else {
            try {
                // args must be a JSON array string; a parse failure becomes an ERROR result for
                // the page.
                result = plugin.execute(action, new JSONArray(args), callbackId);
            } catch (JSONException e) {
                result = new PluginResult(Status.ERROR, e.getMessage());
            }
        }
        // 没有结果，或插件稍后自己回调（NO_RESULT + keepCallback）
        if (result == null || result.getStatus() == Status.NO_RESULT && result.getKeepCallback()) {
            return;
        }
        // ERROR results go to the page's error callback, and every other status goes to the
        // success callback.
        sendJavascript(result.getStatus() == Status.ERROR ? result.toErrorCallbackString(callbackId)
                : result.toSuccessCallbackString(callbackId));
    }

    @Override
    public void sendJavascript(final String statement) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading a javascript: URL runs the statement in the current page.
                webView.loadUrl("javascript:" + statement);
            }
        });
    }

    @Override
    public void runOnUiThread(Runnable action) {
        // WebView calls belong on the main thread, so the action runs at once there and is posted
        // from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            uiHandler.post(action);
        }
    }

    public void loadUrl(String url) {
        // Shown before loading; onPageStarted shows it again and onPageFinished hides it.
        showProgress(true);
        webView.loadUrl(url);
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    public void clearCache() {
        webView.clearCache(true);
    }

    public void cancelLoadUrl() {
        webView.stopLoading();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** 页面加载时显示的视图，加载结束后隐藏 */
    public void setProgressView(View view) {
        if (progressView != null) {
            removeView(progressView);
        }
        progressView = view;
        // The view starts hidden and is placed above the WebView at index 0; setting a new one
        // removes the previous one.
        view.setVisibility(View.GONE);
        addView(view, 0);
    }

    private void showProgress(boolean show) {
        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void addListener(DroidGapListener listener) {
        listeners.add(listener);
    }

    /** 在主线程把消息交给所有监听器 */
    public void notifyListeners(final String what, final String params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy lets a listener add listeners while being notified without
                // breaking the loop.
                for (DroidGapListener listener : new ArrayList<DroidGapListener>(listeners)) {
                    listener.handleMessage(what, params);
                }
            }
        });
    }

    private void sendToHandler(int what, String url) {
        if (handler != null) {
            // obj carries the URL for every message type.
            handler.obtainMessage(what, url).sendToTarget();
        }
    }

    private class GapClient extends WebViewClient {

        /** 每次跳转先问插件（如 newPage 在新页面或浏览器中打开） */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Services are asked in plugins.xml order, with each plugin created if needed; the
            // first that returns true consumes the navigation, and false lets the WebView load it.
            for (String service : new ArrayList<String>(pluginClasses.keySet())) {
                Plugin plugin = getPlugin(service);
                if (plugin != null && plugin.onOverrideUrlLoading(url)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadError = false;
            showProgress(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The flag makes the onPageFinished of this load skip LOAD_SUCCESS.
            loadError = true;
            sendToHandler(LOAD_ERROR, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            showProgress(false);
            if (!loadError) {
                sendToHandler(LOAD_SUCCESS, url);
            }
            // Sent for every finished page, after LOAD_SUCCESS when there was no error.
            sendToHandler(LOAD_PAGE_FINISHED, url);
        }
    }

    // ---- 由 DroidGapManager 转发的 Activity 生命周期 ----

    /** WebView 已在构造时建好，这里无事可做 */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** 通知页面 Activity 进入后台 */
    public void onPause() {
        // The try/catch keeps pages without cordova from raising a script error.
        sendJavascript("try{cordova.fireDocumentEvent('pause');}catch(e){};");
    }

    public void onDestroy() {
        // Clearing listeners first means notifications already posted to the main thread find no
        // one to call.
        listeners.clear();
        webView.stopLoading();
        // The WebView is detached from the layout before destroy is called.
        removeView(webView);
        webView.destroy();
    }

    /** 插件都不启动需要返回结果的 Activity，这里无事可做 */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
        this.intent = intent;
    }

    /** 公开给 DroidGapManager 转发 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /** 返回键先在页面内后退 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the page history; only when there is none does the key go to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
