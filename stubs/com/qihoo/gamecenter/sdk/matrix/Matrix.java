// Stand-in for the 360 game-center SDK (not the SDK, no sign-in and no billing): it writes each request to the log
// and answers at once. Sign-in (257) and account switch (258) answer with the access token in the system property
// qihoo.access_token; pay (1025) answers unpaid, the player having cancelled; the quit dialog (2050) answers that the
// player leaves; any other request answers {"error_code":0}. Only a test's own call to setAnswer changes an answer.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Matrix {
    private static final String TAG = "Matrix";
    private static final Map<Integer, String> ANSWERS = new HashMap<Integer, String>();

    /** For tests: the answer to the requests with this function_code, or with null the stand-in's own. */
    public static void setAnswer(int functionCode, String data) {
        if (data == null) {
            ANSWERS.remove(functionCode);
        } else {
            ANSWERS.put(functionCode, data);
        }
    }

    public static void init(Activity activity) {
        Log.i(TAG, "init " + activity.getClass().getName());
    }

    public static void destroy(Context context) {
        Log.i(TAG, "destroy");
    }

    public static String getAppKey(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("QHOPENSDK_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        invokeActivity(context, intent, callback);
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        int functionCode = intent.getIntExtra("function_code", 0);
        Map<String, Object> extras = new TreeMap<String, Object>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
        }
        Log.i(TAG, "request " + extras);
        String answer = ANSWERS.containsKey(functionCode) ? ANSWERS.get(functionCode) : answer(functionCode);
        Log.i(TAG, "answer " + answer);
        if (callback != null) {
            callback.onFinished(answer);
        }
    }

    private static String answer(int functionCode) {
        try {
            switch (functionCode) {
            case 257:
            case 258:
                JSONObject data = new JSONObject().put("access_token", System.getProperty("qihoo.access_token", ""));
                return new JSONObject().put("errno", 0).put("data", data).toString();
            case 1025:
                return new JSONObject().put("error_code", -1).put("error_msg", "cancelled").toString();
            case 2050:
                return new JSONObject().put("which", 2).put("label", "exit").toString();
            default:
                return new JSONObject().put("error_code", 0).toString();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
