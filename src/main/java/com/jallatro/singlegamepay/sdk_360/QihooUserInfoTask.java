/*
 * Looks up a user over HTTP off the main thread. doRequest starts a thread that calls request,
 * parses the body with QihooUserInfo.parseJson and posts the result to the main looper. There the
 * listener is called unless doCancel came first. Every failure along the way reaches the listener
 * as null.
 */
package com.jallatro.singlegamepay.sdk_360;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rongda.kbiao3d.qihu.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Asks the game's app server (R.string.app_server_url) for the user behind an access token. */
public class QihooUserInfoTask {
    private static final String TAG = "QihooUserInfoTask";
    /**
     * Written by doCancel on any thread and read on the main thread. It is never reset, so once
     * cancelled this instance reports no further results.
     */
    private volatile boolean mCancelled = false;

    public static QihooUserInfoTask newInstance() {
        return new QihooUserInfoTask();
    }

    public void doRequest(Context context, final String accessToken, final String appKey,
            final QihooUserInfoListener listener) {
        final String serverUrl = context.getString(R.string.app_server_url);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final QihooUserInfo userInfo = QihooUserInfo.parseJson(request(serverUrl, accessToken, appKey));
                handler.post(new Runnable() {
                    public void run() {
                        // Checked when the posted runnable runs, so a cancel that arrives while
                        // the request is in flight still suppresses the callback; the request
                        // itself goes on.
                        if (!mCancelled) {
                            listener.onGotUserInfo(userInfo);
                        }
                    }
                });
            }
        }).start();
    }

    public void doCancel() {
        mCancelled = true;
    }

    private String request(String serverUrl, String accessToken, String appKey) {
        HttpURLConnection conn = null;
        try {
            // Both values are URL-encoded, so "tok a" becomes tok+a. A null appKey is sent as the
            // text "null", while a null token throws and ends as null.
            URL url = new URL(serverUrl + "?access_token=" + URLEncoder.encode(accessToken, "UTF-8")
                    + "&app_key=" + URLEncoder.encode(String.valueOf(appKey), "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status but 200 yields null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "request failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
