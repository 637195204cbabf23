/*
 * Resource manager for one module that reads resources through the module's own class with
 * getResourceAsStream and places names under /assets.
 */
package com.telmerex.module;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

/**
 * 每个module加载资源的管理者
 */

public class ModuleResManager extends ResManager {
    public static final String TAG = "ModuleResManager";
    public IModule module;

    public ModuleResManager(Context ctx, IModule module) {
        super(ctx);
        this.module = module;
    }

    @Override
    public InputStream getResInputStream(final ResInfo resInfo) {
        Log.d(TAG, "getResInputStream resInfo.name:"  + resInfo.resName);

        InputStream in = null;
        try {
            in = module.getClass().getResourceAsStream(resInfo.resName);

            if (in == null) {
                Log.e(TAG, "could not read resource (name:" + resInfo.resName + ") as a input string",
                        new Exception("resource is wrong"));
            }
        } catch (Exception e) {
            Log.e(TAG, "could not read resource (name:" + resInfo.resName + ") as a input string");
            e.printStackTrace();
        }

        return in;
    }

    @Override
    protected String getFullPath(String resName) {
        String fullPath = super.getFullPath(resName);
        // Puts exactly one slash after /assets, so a parent result of img/a.png or /img/a.png both
        // become /assets/img/a.png.
        if (fullPath.startsWith("/")) {
            fullPath = "/assets" + fullPath;
        } else {
            fullPath = "/assets/" + fullPath;
        }
        return fullPath;
    }
}
