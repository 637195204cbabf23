/*
 * Handles a Cordova plugin call that resizes the DroidGap web view. The "set_size" action reads a
 * width and height from the arguments and, when the context is an Activity, scales positive values
 * by the display's scaled density. It then applies them as layout params on the UI thread. Any
 * other action gets an ERROR result.
 */
package com.telmerex.globalLibrary.view.webview.plugin;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.telmerex.globalLibrary.view.webview.DroidGap;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LayoutManage extends Plugin {
    public static final String TAG = "LayoutManage";
    public static final String ACTION_SET_SIZE = "set_size";

    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        Log.d(TAG, TAG + " action:" + action + " args:" + args.toString());
        PluginResult pr;
        if (ACTION_SET_SIZE.equals(action)) {
            Log.d(TAG, TAG + " process action " + ACTION_SET_SIZE);
            // Both sizes stay 0 if parsing fails: a bad first argument leaves both at 0, while a
            // bad second argument keeps the parsed width.
            int width = 0;
            int height = 0;
            try {
                width = args.getInt(0);
                height = args.getInt(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only a DroidGap context is resized; for any other context no layout change is
            // posted, yet OK is still returned below.
            final DroidGap tWebView = ctx != null && ctx instanceof DroidGap ? (DroidGap) ctx : null;
            if(ctx.getContext() instanceof Activity){
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity)ctx.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                // For example, 320 with scaledDensity 1.5 becomes 480; zero and negative values
                // skip scaling, so -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) keep their layout
                // meaning.
                float scale = dm.scaledDensity;
                if(width > 0){
                    width = (int) (width * scale);
                }
                if(height > 0){
                    height = (int) (height * scale);
                }
            }

            // Final copies are needed so the anonymous Runnable can capture the scaled sizes.
            final int tWidth = width;
            final int tHeight = height;
            if (tWebView != null) {
                try {
                    // View layout must change on the UI thread; setLayoutParams is called again so
                    // the view relayouts with the edited params.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            android.view.ViewGroup.LayoutParams lp = tWebView.getLayoutParams();
                            lp.width = tWidth;
                            lp.height = tHeight;
                            tWebView.setLayoutParams(lp);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // OK is returned as soon as the change is posted, before the Runnable runs.
            pr = new PluginResult(PluginResult.Status.OK, true);
        } else {
            pr = new PluginResult(PluginResult.Status.ERROR);
        }
        return pr;
    }
}
