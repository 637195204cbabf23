/*
 * Stand-in for the Cordova/PhoneGap 1.x org.apache.cordova.api.LOG (dropped in Cordova 3):
 * only the call the project makes.
 */
package org.apache.cordova.api;

import android.util.Log;

public class LOG {

    public static void d(String tag, String s) {
        Log.d(tag, s);
    }
}
