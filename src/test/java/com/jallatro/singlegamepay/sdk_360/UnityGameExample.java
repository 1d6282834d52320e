/*
 * Replays a list of game calls on Sdk_360 against an HTTP app server built from the given
 * accounts. After each call it prints any new toast, the sign-in text and whether the activity is
 * finishing. Sign-in and switch set the token that Matrix answers with before calling the SDK.
 */
package com.jallatro.singlegamepay.sdk_360;

import android.app.Activity;

import com.rongda.kbiao3d.qihu.R;
import com.rongda.kbiao3d.qihu.appserver.AppServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * An example, not a test: plays the Unity game's part under Robolectric and prints what happens.
 * -Daccounts="token,id,name,avatar;…" are the accounts that the app server stand-in knows;
 * -Dcalls="login=token pay=itemId switch=token quit" are the game's calls, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void run() throws Exception {
        // Sends every log line to standard output, Matrix's requests and answers included.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpServer appServer = AppServer.start(activity.getString(R.string.app_server_url),
                System.getProperty("accounts", "").split(";"));
        try {
            Sdk_360 sdk = Sdk_360.getInstance(activity);
            // An empty calls property still yields one empty call, which matches no branch but
            // prints the state once.
            for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
                System.out.println("== game calls " + call);
                int toasts = ShadowToast.shownToastCount();
                // Limit 2 keeps any further "=" inside the value; quit has no "=" and uses only
                // parts[0].
                String[] parts = call.split("=", 2);
                if (parts[0].equals("login")) {
                    System.setProperty("qihoo.access_token", parts[1]);
                    sdk.doSdkLogin(true);
                } else if (parts[0].equals("pay")) {
                    sdk.doSdkPay(activity, parts[1], true, "Shop", "OnPay");
                } else if (parts[0].equals("switch")) {
                    System.setProperty("qihoo.access_token", parts[1]);
                    sdk.doSdkSwitchAccount(true);
                } else if (parts[0].equals("quit")) {
                    sdk.doSdkQuit();
                }
                // Waits after every call and returns at once when no lookup dialog is showing.
                Sdk_360Test.waitForUserInfo();
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                System.out.println("signed in: " + sdk.getLoginResultText().replace('\n', ' '));
                System.out.println("activity finishing: " + activity.isFinishing());
            }
        } finally {
            // Frees the port even when a call throws.
            appServer.stop(0);
        }
    }
}
