/*
 * Cordova plugin whose work is intercepting WebView URL loads. A query containing newpage=1 opens
 * the URL in an in-app web page titled by its title parameter, and newpage=2 hands it to an
 * external viewer. Anything else is left to the WebView. execute does nothing and returns null.
 */
package com.telmerex.webviewPlugin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenteza.crbtcool.ui.WebFragment;

import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class newPage extends Plugin {
    /** 匹配url中标题部分的正则 */
    private static final Pattern TITLE_PATTERN = Pattern
            .compile("title=([^&]+)");

    @Override
    public PluginResult execute(String action, JSONArray data, String callbackId) {
        return null;
    }

    @Override
    public boolean onOverrideUrlLoading(String url) {
        /** webview 加载 url 需要在新页面打开直接添加相关参数 */
        try {
            if (!TextUtils.isEmpty(url)) {
                // The whole URL is percent-decoded before parsing, so the title taken below is
                // decoded text. The original, undecoded url is what gets opened.
                URL urlObj = new URL(URLDecoder.decode(url));
                String query = urlObj.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    if (query.contains("newpage=1")) { // 新页面打开
                        String title = "";
                        Matcher matcher = TITLE_PATTERN.matcher(query);
                        // Without a title parameter the page opens with an empty title.
                        if (matcher.find()) {
                            title = matcher.group(1);
                        }
                        WebFragment.show(ctx.getContext(), title, url);
                        // Returning true tells the WebView this load is handled.
                        return true;
                    } else if (query.contains("newpage=2")) { // 浏览器打开
                        ctx.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // A malformed URL or any other exception ends up here and yields false, so the WebView
            // loads the URL itself.
            e.printStackTrace();
        }
        return  false;
    }
}
