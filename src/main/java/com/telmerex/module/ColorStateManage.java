/*
 * Logs a module's package string and then each shorter prefix made by cutting at the last dot, so
 * "package a.b.c" is followed by "package a.b" and then "package a", stopping when no dot remains.
 */
package com.telmerex.module;

import android.content.res.ColorStateList;
import android.util.Log;

public class ColorStateManage {

    public static ColorStateList getColorStateList(IModule module, String colorState){
        String modulePackage = module.getClass().getPackage().toString();
        Log.d("//", "///////// getColorStateList modulePackage:" + modulePackage);

        String parentPackage = modulePackage;
        while (parentPackage.contains(".")) {
            parentPackage = parentPackage.substring(0, parentPackage.lastIndexOf("."));
            Log.d("//", "///////// getColorStateList get a parentPackage:" + parentPackage);
        }
        return null;
    }
}
