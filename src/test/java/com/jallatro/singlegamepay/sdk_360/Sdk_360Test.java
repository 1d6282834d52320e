/*
 * Drives Sdk_360 through the calls the game makes, then checks the log lines that Matrix, QHStatDo
 * and UnityPlayer write, the toasts and the sign-in text. setUp builds a fresh Sdk_360 on a new
 * activity, with an HTTP app server that knows two tokens. Matrix answers each request inside the
 * call, so pay and quit results can be checked right after the call. Sign-in also waits on a
 * background lookup, which waitForUserInfo lets finish.
 */
package com.jallatro.singlegamepay.sdk_360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.rongda.kbiao3d.qihu.R;
import com.rongda.kbiao3d.qihu.appserver.AppServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sdk_360 as the Unity game calls it, on the SDK and Unity stand-ins and the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Sdk_360Test {
    private HttpServer appServer;
    private Activity activity;
    private Sdk_360 sdk;

    @Before
    public void setUp() throws Exception {
        // Clears the private static singleton so that getInstance builds a new object for this
        // test's activity instead of returning one from an earlier test.
        Field instance = Sdk_360.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static flags outlive a test, so each test starts them from true.
        Sdk_360.isAccessTokenValid = true;
        Sdk_360.isQTValid = true;
        // Matrix keeps its overrides in a static map; removing those for the codes the tests set
        // stops one test's answers leaking into the next.
        for (int functionCode : new int[] {257, 258, 1025, 2050, 2052}) {
            Matrix.setAnswer(functionCode, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // tok-a maps to user 1001 Alice and tok-b to 1002 Bob; any other token gets an error
        // answer.
        appServer = AppServer.start(activity.getString(R.string.app_server_url),
                "tok-a,1001,Alice,a.png", "tok-b,1002,Bob,b.png");
        // Matrix answers sign-in and switch with this token, so the default user is Alice.
        System.setProperty("qihoo.access_token", "tok-a");
        sdk = Sdk_360.getInstance(activity);
    }

    @After
    public void tearDown() {
        // Stopping frees the port, which the next setUp binds again.
        appServer.stop(0);
        System.clearProperty("qihoo.access_token");
    }

    /** Runs the main looper until the user-info dialog has gone. */
    static void waitForUserInfo() throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms, about 10 s. Each round runs whatever the lookup thread
        // posted to the main looper. The loop returns once no dialog is showing, and at once if
        // none ever was.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the app server did not answer");
    }

    private void signIn() throws InterruptedException {
        sdk.doSdkLogin(true);
        waitForUserInfo();
    }

    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    private static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so the pieces minus one count the matches. "a
        // init" splits to ["a ", ""] and gives 1; the default limit would drop the "" and give 0.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void getInstanceStartsTheSdkOnce() {
        assertSame(sdk, Sdk_360.getInstance(activity));
        // setUp already called getInstance, so a second call must neither build a new object nor
        // init again.
        assertEquals(1, count(log("Matrix"), "init"));
        assertTrue(log("QHStatDo").contains("event login"));
    }

    @Test
    public void signInKeepsTheAccountsUser() throws Exception {
        signIn();
        assertTrue(log("Matrix").contains("function_code=257"));
        String text = sdk.getLoginResultText();
        assertTrue(text, text.contains("TokenInfo=tok-a") && text.contains("\"name\":\"Alice\"")
                && text.contains("\"id\":\"1001\""));
    }

    @Test
    public void tokenUnknownToTheAppServerKeepsNoUser() throws Exception {
        System.setProperty("qihoo.access_token", "tok-x");
        signIn();
        assertEquals("从应用服务器获取用户信息失败", ShadowToast.getTextOfLatestToast());
        // tok-x is unknown to the app server, so parseJson returns null and no user is kept.
        assertEquals("", sdk.getLoginResultText());
    }

    @Test
    public void cancelledOrOfflineSignInKeepsNoUserAndDropsTheWaitingPay() {
        // Three sign-in answers in turn: errno -1, no errno, and errno 0 with offline mode. Each
        // time, a pay is asked for while signed out and must be dropped; the test idles the looper
        // once and waits for no lookup.
        for (String answer : new String[] {"{\"errno\":-1}", "{}", "{\"errno\":0,\"data\":{\"mode\":\"offline\"}}"}) {
            Matrix.setAnswer(257, answer);
            sdk.doSdkPay(activity, "cp1", true, "Shop", "OnPay");
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(answer, sdk.isInPay);
            assertEquals(answer, "", sdk.m_ItemId);
            assertEquals(answer, "", sdk.getLoginResultText());
        }
        // Checked only after all three answers, so it does not show which of them set the flag.
        assertTrue(sdk.mIsInOffline);
        assertFalse(log("Matrix").contains("function_code=1025"));
    }

    @Test
    public void switchAccountKeepsTheNewUser() throws Exception {
        signIn();
        System.setProperty("qihoo.access_token", "tok-b");
        sdk.doSdkSwitchAccount(true);
        waitForUserInfo();
        assertTrue(log("Matrix").contains("function_code=258"));
        String text = sdk.getLoginResultText();
        assertTrue(text, text.contains("\"name\":\"Bob\"") && text.contains("\"id\":\"1002\""));
    }

    @Test
    public void payReachesTheSdkAndAnswersUnity() throws Exception {
        signIn();
        sdk.doSdkPay(activity, "cp1", true, "Shop", "OnPay");
        String request = log("Matrix");
        for (String extra : new String[] {"function_code=1025", "amount=600", "product_name=15000金币",
                "product_id=cp1", "access_token=tok-a", "app_user_id=1001", "app_user_name=Alice", "app_name=枪战3D",
                "app_order_id=10086_202301_3_"}) {
            assertTrue(extra, request.contains(extra));
        }
        // Matrix's default pay answer is a cancel, which reaches the game as -2|Failed|.
        assertTrue(log("UnityPlayer").contains("Shop.OnPay(-2|Failed|)"));
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());

        sdk.doSdkPay(activity, "cp1", false, "Shop", "OnPay");
        // The comma, from the map's "key=value, " printing, keeps this from matching the start of
        // a longer amount.
        assertTrue(log("Matrix").contains("amount=0,"));

        Matrix.setAnswer(1025, "{\"error_code\":0}");
        sdk.doSdkPay(activity, "cp1", true, "Shop", "OnPay");
        assertTrue(log("UnityPlayer").contains("Shop.OnPay(0|SUCCESS|)"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paySignedOutSignsInFirstThenPays() throws Exception {
        // When signed out, pay first signs in, and the pay request waits until the user lookup has
        // finished.
        sdk.doSdkPay(activity, "cp2", true, "Shop", "OnPay");
        assertFalse(log("Matrix").contains("function_code=1025"));
        waitForUserInfo();
        String request = log("Matrix");
        assertTrue(request, request.contains("function_code=1025") && request.contains("product_id=cp2")
                && request.contains("app_user_id=1001"));
    }

    @Test
    public void payTimeoutSignsInAgainThenPays() throws Exception {
        signIn();
        Matrix.setAnswer(1025, "{\"error_code\":4010201}");
        sdk.doSdkPay(activity, "cp1", true, "Shop", "OnPay");
        // Cleared before the lookup ends, so the pay sent after the second sign-in gets the
        // default answer; the counts of two expect exactly one retry.
        Matrix.setAnswer(1025, null);
        waitForUserInfo();
        String requests = log("Matrix");
        assertEquals(2, count(requests, "function_code=257"));
        assertEquals(2, count(requests, "function_code=1025"));
        assertTrue(sdk.getLoginResultText().contains("Alice"));
    }

    @Test
    public void quitStaysOnButtonZeroAndElseFinishes() {
        // Button 0 keeps the game running; Matrix's default which=2 leads to destroy and finish.
        Matrix.setAnswer(2050, "{\"which\":0}");
        sdk.doSdkQuit();
        assertFalse(activity.isFinishing());
        Matrix.setAnswer(2050, null);
        sdk.doSdkQuit();
        assertTrue(log("Matrix").contains("destroy"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itemsHaveMoneyAndNames() {
        assertEquals(600, Sdk_360.getPayProductMoney("cp1"));
        assertEquals("传奇礼包", Sdk_360.getPayProductName("LegendPackage"));
        assertEquals(0, Sdk_360.getPayProductMoney("nothing"));
        assertNull(Sdk_360.getPayProductName("nothing"));
    }

    @Test
    public void orderIdAndAppName() {
        assertTrue(Sdk_360.getUniqueOrderId(activity).matches("10086_202301_3_\\d+"));
        assertEquals("枪战3D", sdk.getAppGAME(activity));
    }

    @Test
    public void antiAddictionQueryNeedsSignInAndToastsTheStatus() throws Exception {
        // Without a token or user the query is refused with a toast before any 2052 request is
        // sent.
        sdk.doSdkAntiAddictionQuery(null, null);
        assertEquals("需要登录才能执行此操作", ShadowToast.getTextOfLatestToast());
        assertFalse(log("Matrix").contains("function_code=2052"));

        signIn();
        // Status 1 and status 2 each produce their own toast text.
        Matrix.setAnswer(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":1}]}}");
        sdk.doSdkAntiAddictionQuery("tok-a", sdk.mQihooUserInfo);
        assertEquals("未成年", ShadowToast.getTextOfLatestToast());
        Matrix.setAnswer(2052, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":2}]}}");
        sdk.doSdkAntiAddictionQuery("tok-a", sdk.mQihooUserInfo);
        assertEquals("已成年", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherSdkCallsReachTheSdkOnceSignedIn() throws Exception {
        signIn();
        sdk.doSdkBBS(sdk.mQihooUserInfo, true);
        sdk.doSdkRealNameRegister(sdk.mQihooUserInfo, true);
        String requests = log("Matrix");
        // The test does not check which call sends which code, but 260 must carry the signed-in
        // id.
        assertTrue(requests.contains("function_code=2049"));
        assertTrue(requests.contains("function_code=260, qihoo_user_id=1001"));
    }
}
