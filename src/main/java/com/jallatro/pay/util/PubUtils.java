/*
 * Reads the app's own package data through the PackageManager: two manifest meta-data values as
 * text and the version code. Each lookup falls back to a default and a log line when the package
 * is not found.
 */
package com.jallatro.pay.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PubUtils {
    private static final String TAG = "PubUtils";

    /** The game's id: the manifest's meta-data GAME_ID. */
    public static String getGameID(Context context) {
        return getMetaData(context, "GAME_ID");
    }

    /** The app's id: the manifest's meta-data APP_ID. */
    public static String getAppID(Context context) {
        return getMetaData(context, "APP_ID");
    }

    public static int getVserionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
            return 0;
        }
    }

    /**
     * A missing package gives "". A key absent from the meta-data gives the text "null" through
     * String.valueOf, and a numeric value such as 42 gives "42".
     */
    private static String getMetaData(Context context, String name) {
        try {
            return String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
            return "";
        }
    }
}
