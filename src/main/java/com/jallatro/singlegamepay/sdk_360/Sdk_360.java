/*
 * Connects a Unity game to the game-center SDK's Matrix dispatcher for login, account switching,
 * user-info lookup, payment, quitting and several social queries, and reports payment outcomes
 * back to Unity through UnitySendMessage. A purchase runs as a small state machine in the shared
 * fields isInPay, m_ItemId and m_OrderId. doSdkPay either opens the pay screen or starts a login.
 * The login callbacks then fetch user info through getUserInfo, and onGotUserInfo re-enters
 * doSdkPay for the pending item. Every failure or cancel along that chain clears the three fields
 * so that a later login does not replay a dropped purchase.
 */
package com.jallatro.singlegamepay.sdk_360;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.stat.QHStatDo;
import com.rongda.kbiao3d.qihu.R;
import com.unity3d.player.UnityPlayer;
import com.jallatro.pay.util.PubUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Held as one process-wide instance from getInstance; all SDK screens are launched from the
 * Activity captured on first use.
 */
public class Sdk_360 {
    /**
     * Cleared by mPayCallback on one particular error code and reset to true by getUserInfo;
     * doSdkPay only opens the pay screen while this and isQTValid are both true.
     */
    protected static boolean isAccessTokenValid = true;
    protected static boolean isQTValid = true;
    private static Sdk_360 m_instance = null;
    private static final String TAG = "hc";

    /**
     * Parallel lookup tables indexed together: entry i of chargeCodeName is the item id from the
     * game, PayCodeRmb[i] its amount and PayProductName[i] its display name. All three hold 26
     * entries, so any new item must be added at the same position in each array.
     */
    public static final String[] chargeCodeName ={"cp1","cp2","cp3","cp4","cp5","medal1","medal2","medal3","medal4","medal5",
        "rookie","value","sunlock","vip","zunlock","special","ReliveInGame","SpecialistPack_MachineGunner","SpecialistPack_Flamer",
        "ItemPack","ZombieSunlock","SuperVip","Grenades_Sdk","Bazooka_Sdk","AirStrike_Sdk","LegendPackage"};
    public static int[] PayCodeRmb ={600,1800,3000,6800,12800,600,1800,3000,6800,12800,
	    600,3000,3000,2000,3000,100,200,2000,3000,3000,1000,800,200,200,200,6800};
    public static String[] PayProductName ={"15000金币","50000金币","90000金币","221000金币","480000金币",
        "60奖牌","198奖牌","360奖牌","888奖牌","1998奖牌","新兵包","精英包", "特种部队全解锁","VIP","僵尸模式全开启","特惠包","原地复活",
	    "机枪兵","火焰枪兵","超级道具礼包","僵尸末日解锁","超级VIP","手榴弹","火箭筒","空中支援","传奇礼包"};
	

	
    private EditText mEditGetcontactCount;
    private EditText mEditGetcontactStart;
    protected boolean mIsLandscape;
    /**
     * Unity GameObject and method that receive payment results; set by each doSdkPay call and
     * reused when a purchase resumes after login.
     */
    String QihuUnityCallBackGameObjectName = null;
    String QihuUnityCallBackGameObjectMethodName = null;

    protected QihooUserInfo mQihooUserInfo = null;
    

    /**
     * Token parsed from the last successful login or account switch; passed to the user-info
     * request and copied into every pay request.
     */
    protected String mAccessToken = null;

    /**
     * True after an offline-mode login; while set, checkLoginInfo lets actions through without a
     * valid user.
     */
    boolean mIsInOffline = false;
    boolean isSupportOffline = true;

    Activity m_context = null;

    /**
     * Login and switch-account screen options copied into the intents as extras; isSupportOffline
     * also decides which login and switch callbacks are used.
     */
    private boolean isShowClose = true;
    private boolean isShowSwitchButton = true;
    private boolean isHideWellcome = true;
    private boolean isAutoLoginHideUI = true;
    private boolean isShowDlgOnFailedAutoLogin = true;
    private boolean isDebugSocialShare = false;
    boolean isLandScape =true;
    private boolean isFixed=true;

    /**
     * Initializes Matrix with the Activity before any other SDK call, then records a statistics
     * event. A failure in the stats call is only printed, so construction still succeeds.
     */
    private Sdk_360(Activity context) {
        this.m_context = context;

        Matrix.init(m_context);
        try{
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("login", "login");
            QHStatDo.event("login", extras);
        }catch (Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * Lazily creates the instance on first call and casts the context to Activity, so the first
     * caller must pass an Activity. Later calls return the existing instance and ignore their
     * argument.
     */
    static public Sdk_360 getInstance(Context context){
        if(m_instance != null){
            return m_instance;
        }
    	m_instance = new Sdk_360((Activity)context);
        return m_instance;
    }

    /**
     * Passes when in offline mode; otherwise requires a non-null, valid user and shows a toast and
     * returns false when there is none.
     */
    private boolean checkLoginInfo(QihooUserInfo info) {
    	if (!mIsInOffline) {
    		if(info == null || !info.isValid()){
    			Toast.makeText(m_context, "需要登录才能执行此操作", Toast.LENGTH_SHORT).show();
    			return false;
    		}
    	}
        return true;
    }

    private Intent getAntAddictionIntent(String accessToken, String qihooUserId){
        Bundle bundle =  new Bundle();
        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putInt("function_code", 2052);
        
        Intent intent = new Intent(m_context, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    private Intent getBBSIntent(boolean isLandScape){
        Bundle bundle =  new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 2049);

        Intent intent = new Intent(m_context, ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }

    private Intent getDisplayGameFriendRankIntent(boolean isLandScape){
        Intent intent = new Intent(m_context, ContainerActivity.class);
        intent.putExtra("function_code", 527);
        intent.putExtra("screen_orientation", isLandScape);

        return intent;
    }

    private Intent getGetContactContentIntent(boolean isLandScape){
        Intent intent = new Intent();
        intent.putExtra("screen_orientation", isLandScape);
        intent.putExtra("function_code", 518);
        intent.putExtra("start", mEditGetcontactStart.getText().toString());
        intent.putExtra("count", mEditGetcontactCount.getText().toString());

        return intent;
    }

    private Intent getGetGameGlobleRankListIntent(){
        return new Intent();
    }

    private Intent getGetGameTopFriendIntent(){
        return new Intent();
    }

    private Intent getInviteFriendBySdkIntent(boolean isLandScape){
        return new Intent(m_context, ContainerActivity.class);
    }
    private Intent getInviteFriendIntent(boolean isLandscape){
        return new Intent();
    }
    /**
     * Builds the login request for ContainerActivity, carrying the orientation, the login function
     * code and the six display options from the fields above.
     */
    final Intent getLoginIntent(boolean isLandscape){
    	
        Intent intent = new Intent(m_context, ContainerActivity.class);
        intent.putExtra("screen_orientation", isLandscape);
        intent.putExtra("function_code", 257);
        
        intent.putExtra("login_show_close_icon", isShowClose);
        intent.putExtra("support_offline", isSupportOffline);
        intent.putExtra("show_autologin_switch", isShowSwitchButton);
        intent.putExtra("hide_wellcom", isHideWellcome);
        intent.putExtra("autologin_noui", isAutoLoginHideUI);
        intent.putExtra("show_dlg_on_failed_autologin", isShowDlgOnFailedAutoLogin);
        
        return intent;
    }
    private Intent getLogoutIntent(){
    	Intent intent = new Intent();
    	intent.putExtra("function_code", 265);
    	return intent;
    } 
    /**
     * Linear search of chargeCodeName. For example "cp3" matches index 2 and returns 3000, and
     * "LegendPackage" returns 6800. An unknown or null id returns 0, because equals on a null
     * argument is false.
     */
    public static int getPayProductMoney(String pid){
       int rmb=0;
       for (int i = 0; i < chargeCodeName.length; i++){
          if (chargeCodeName[i].equals(pid)) {
              rmb = PayCodeRmb[i];
	      break;
	  }
       }
       return rmb;
    }

    /**
     * Same search as getPayProductMoney but returns the display name, e.g. "medal1" at index 5
     * gives "60奖牌"; an unknown id gives null.
     */
    public static String  getPayProductName(String pid){
      for (int i = 0; i < chargeCodeName.length; i++) {
          if (chargeCodeName[i].equals(pid)) {
	      return PayProductName[i];
	  }
      }
      return null;
    }

    /**
     * Fills a pay-info object from the current login state and the item id. The item id doubles as
     * product id and app_ext_1. It also generates a fresh order id and stores it in m_OrderId as a
     * side effect, so each call starts a new order.
     */
    private QihooPayInfo getQihooPay(Context context, String prodID, String moneyAmount){
        String qihooUserId = null;
        Log.v(TAG,"moneyAmount="+moneyAmount);
        if (mQihooUserInfo != null)
        {
            qihooUserId = mQihooUserInfo.getId();
        }
        String exchangeRate = "5000";
        String productName = getPayProductName(prodID);
        String productId = prodID;
        String notifyUri = "http://pay.gamestudio.example/pay_360/callback_client_360.jsp";
        String appName = getAppGAME(context);
        // Reads the user name from mQihooUserInfo directly, so it depends on doSdkPay having
        // checked that a user is present.
        String appUserName = mQihooUserInfo.getName();
        String appUserId = qihooUserId;
        String appExt1 = prodID;
    	
        QihooPayInfo info = new QihooPayInfo();
        info.setAccessToken(mAccessToken);
        info.setQihooUserId(qihooUserId);
        info.setMoneyAmount(moneyAmount);
        info.setExchangeRate(exchangeRate);
        info.setProductName(productName);
        info.setProductId(productId);
        info.setNotifyUri(notifyUri);
        info.setAppName(appName);
        info.setAppUserName(appUserName);
        info.setAppUserId(appUserId);
        info.setAppExt1(appExt1);
        m_OrderId=getUniqueOrderId(context);
        info.setAppOrderId(m_OrderId);
        return info;
    }

    private Intent getRealNameRegisterIntent(boolean isLandScap, String qihooUserId){
        Bundle bundle =  new Bundle();
        bundle.putBoolean("screen_orientation", isLandScap);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putString("ui_background_pictrue", "");
        bundle.putInt("function_code", 260);

        Intent intent = new Intent(m_context, ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }
    private Intent getShareIntent(String title,String desc,String pic,String icon,String bacpic,boolean islandsc){
        Intent intent = new Intent();
        intent.putExtra("function_code", 2069);
        intent.putExtra("screen_orientation", islandsc);
        if(!TextUtils.isEmpty(bacpic))
        {
        	intent.putExtra("ui_background_pictrue",bacpic);
        }
        intent.putExtra("share_title", title);
        intent.putExtra("share_desc", desc);
        intent.putExtra("share_pic", pic);
        intent.putExtra("share_icon", icon);
        return intent;
    }
    private Intent getSocialInitInfoIntent(){
        Intent intent = new Intent();
        intent.putExtra("function_code", 532);
        return intent;
    }

    private Intent getSwitchAccountIntent(boolean isLandscape){
        Intent intent = new Intent(m_context, ContainerActivity.class);
        intent.putExtra("screen_orientation", isLandscape);
        intent.putExtra("function_code", 258);
        
        intent.putExtra("login_show_close_icon", isShowClose);
        
        intent.putExtra("support_offline", isSupportOffline);
        intent.putExtra("hide_wellcom", isHideWellcome);
        intent.putExtra("social_share_debug", isDebugSocialShare);

        return intent;
    }
    /**
     * Joins game id, app id and version code with the current time in milliseconds, giving the
     * form gameId_appId_versionCode_millis; uniqueness relies on calls being at least a
     * millisecond apart.
     */
    public static String getUniqueOrderId(Context context){
          return PubUtils.getGameID(context) + "_" + PubUtils.getAppID(context)+ "_" + PubUtils.getVserionCode(context)+ "_" + System.currentTimeMillis();
    }
    private Intent getUploadScoreIntent(){
        return new Intent();
    }

    /**
     * Resets both token-validity flags and then requests user info asynchronously behind a
     * cancelable progress dialog. A valid result is handed to onGotUserInfo. An invalid result, or
     * a cancel of the dialog, ends here and abandons any pending purchase.
     */
    final void getUserInfo() {
    	isAccessTokenValid = true;
    	isQTValid = true;
    	QihooUserInfoTask task = QihooUserInfoTask.newInstance();
        ProgressDialog dialog = ProgressUtil.show(m_context, R.string.get_user_title, R.string.get_user_message,
                new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    // Cancelling the dialog also cancels the request, so onGotUserInfo never
	                    // runs and the pending purchase must be cleared here instead.
	                    if (task != null) {
	                        task.doCancel();
	                    	if(isInPay)
	                        {
	                        	isInPay = false;
	                        	m_ItemId = "";
	                        	m_OrderId = "";
	                        }
	                    }
	                }
                });
        task.doRequest(m_context, mAccessToken, Matrix.getAppKey(m_context), new QihooUserInfoListener() {
	        public void onGotUserInfo(QihooUserInfo userInfo) {
	        	Log.v(TAG, userInfo==null?"null":userInfo.toString());
	            dialog.dismiss();
	            // An invalid result is reported and the pending purchase is dropped here, so
	            // onGotUserInfo is only reached with a valid user.
	            if ((userInfo == null) || (!userInfo.isValid())) {
	                Toast.makeText(m_context, "从应用服务器获取用户信息失败", Toast.LENGTH_LONG).show();
	                if(isInPay)
	                {
	                	isInPay = false;
	                	m_ItemId = "";
	                	m_OrderId = "";
	                }
	                return;
	            }
	            Sdk_360.this.onGotUserInfo(userInfo);
	        }
        });
    } 

    private Intent getUserInfoIntent(){
        return new Intent();
    }

    /**
     * Treats a login result as cancelled when errno is -1 or absent, since optInt defaults to -1.
     * For example, {"errno":0} gives false and {} gives true. Text that is not JSON is not a
     * cancel and gives false.
     */
    final boolean isCancelLogin(String data){
        boolean flag = false;
        try {
            if (-1 == new JSONObject(data).optInt("errno", -1)){
                flag = true;
            }
        }
        catch (Exception e){
        }
        return flag;
    }

    /**
     * Reads data.access_token from the login JSON; any missing key or parse error yields null,
     * which callers treat as a failed login.
     */
    final String parseAccessTokenFromLoginResult(String data){
        String token = null;
        try {
            token = new JSONObject(data).getJSONObject("data").getString("access_token");
        }
        catch (Exception e){
            e.printStackTrace();
            token = null;
        }
        return token;
    }

    /**
     * Only runs for a logged-in or offline user; the result is not used.
     */
    protected void doSDKGetSocialInitInfo(QihooUserInfo info){
        if (checkLoginInfo(info))
        {
            Intent socialInitInfoIntent = getSocialInitInfoIntent();
            Matrix.execute(m_context, socialInitInfoIntent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                }
            });
        }
    }

    /**
     * Queries the anti-addiction status for the given user and shows the outcome as a toast.
     */
    protected void doSdkAntiAddictionQuery(String accessToken, QihooUserInfo user){
        if (checkLoginInfo(user))
        {
            String qid = null;
            if(user != null)
                qid = user.getId();
            Intent intent = getAntAddictionIntent(accessToken, qid);
            Matrix.execute(m_context, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                    // Empty results and non-zero error_code return silently, without the generic
                    // error toast at the end.
                    if (TextUtils.isEmpty(data)){
                        return;
                    }
                    try {
                        JSONObject jsonRes = new JSONObject(data);
                        int error_code = jsonRes.optInt("error_code");
                        if (error_code != 0){
                            return;
                        }
                        JSONObject contentObj = jsonRes.getJSONObject("content");
                        if (contentObj != null){
                            JSONArray jsonArray = contentObj.getJSONArray("ret");
                            if (jsonArray != null && jsonArray.length() > 0){

                                // Only the first entry of ret is read. Status 0, 1 and 2 each show
                                // their own toast, and any other status returns silently.
                                JSONObject zero = jsonArray.getJSONObject(0);
                                int status = zero.optInt("status");

                                switch (status){
                                    case 0:
                                        Toast.makeText(m_context, "无此用户数据", Toast.LENGTH_LONG).show();
                                        return;
                                    case 1:
                                        Toast.makeText(m_context, "未成年", Toast.LENGTH_LONG).show();
                                        return;
                                    case 2:
                                        Toast.makeText(m_context, "已成年", Toast.LENGTH_LONG).show();
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached when the JSON is malformed or a required key is missing, because
                    // getJSONObject and getJSONArray throw. Also reached when ret is an empty
                    // array.
                    Toast.makeText(m_context, "查询出现异常", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    protected void doSdkBBS(QihooUserInfo info, boolean isLandScape){
        if (checkLoginInfo(info))
        {
            Intent bbsIntent = getBBSIntent(isLandScape);
            Matrix.invokeActivity(m_context, bbsIntent, null);
        }
    }

    protected void doSdkDisplayGameFriendRank(QihooUserInfo info, boolean isLandscape){
        if (checkLoginInfo(info))
        {
            Intent intent = getDisplayGameFriendRankIntent(isLandscape);
            Matrix.invokeActivity(m_context, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {

                }
            });
        }
    }

    protected void doSdkGetContactContent(QihooUserInfo info, boolean isLandscape){

    }

    protected void doSdkGetGlobalRankList(QihooUserInfo info){
        if (checkLoginInfo(info))
        {
            Intent globalRankIntent = getGetGameGlobleRankListIntent();
            Matrix.execute(m_context, globalRankIntent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {

                }
            });
        }
    }

    protected void doSdkGetRankFriend(QihooUserInfo info){
        if (checkLoginInfo(info))
        {
            Intent intent = getGetGameTopFriendIntent();
            Matrix.execute(m_context, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {

                }
            });
        }
    }

    protected void doSdkGetUserInfo(QihooUserInfo info){
        if (checkLoginInfo(info))
        {
            Intent intent = getUserInfoIntent();
            Matrix.execute(m_context, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {

                }
            });
        }
    }

    protected void doSdkInviteFriend(QihooUserInfo info, boolean isLandscape){
        if (checkLoginInfo(info))
        {
            Intent intent = getInviteFriendIntent(isLandscape);
            Matrix.execute(m_context, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {

                }
            });
        }
    }

    protected void doSdkInviteFriendBySdk(QihooUserInfo info, boolean isLandscape){
        if (checkLoginInfo(info))
        {
            Intent intent = getInviteFriendBySdkIntent(isLandscape);
            Matrix.invokeActivity(m_context, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                }
            });
        }
    }
	/**
	 * True from doSdkPay until the purchase ends, fails or is cancelled; while set, a successful
	 * login resumes the purchase in onGotUserInfo.
	 */
	boolean isInPay = false;
	/**
	 * Posted to the UI thread because the SDK screen must be started there and callers may be on
	 * the Unity thread. The offline flag is reset so a new login decides it afresh.
	 */
	public void doSdkLogin(final  boolean isLandscape)
    {
       m_context.runOnUiThread(new Runnable () {
           public void run() {
		mIsInOffline = false;
        Intent loginIntent = getLoginIntent(isLandscape);
        IDispatcherCallback loginCallback = mLoginCallback;
        // With offline support, which is on by default, the offline-aware callback runs first and
        // delegates online results to mLoginCallback.
        if(isSupportOffline)
        	loginCallback = mLoginCallbackSupportOffline;
        Matrix.execute(m_context, loginIntent, loginCallback);
	   }
	 });
			
	}
    protected void doSdkLogout(QihooUserInfo info){
    	if (checkLoginInfo(info))
    	{
            Intent logoutIntent = getLogoutIntent();
            Matrix.execute(m_context, logoutIntent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {

                }
            });
    	}
    }
    /**
     * Item and order of the purchase in progress; cleared to empty strings together with isInPay
     * whenever a purchase is abandoned.
     */
    String  m_ItemId ="";
    String  m_OrderId ="";

	/**
	 * Handles an online login result. A cancel drops any pending purchase. Otherwise the old user
	 * is discarded and the token parsed; a non-empty token continues to getUserInfo, and an empty
	 * one drops the pending purchase.
	 */
	IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        public void onFinished(String data) {
        	Log.v(TAG,"onFinished");
        	if(isCancelLogin(data))
        	{
        		Log.v(TAG,"mLoginCallback->cancel log");
        		if(isInPay)
            	{
            		isInPay = false;
            		m_ItemId = "";
            		m_OrderId = "";
            	}
            }
        	else
        	{
	        	mIsInOffline = false;
	        	// Clearing the old user means doSdkPay will not proceed until getUserInfo finishes
	        	// with a valid user.
	        	mQihooUserInfo = null;
	            Log.d(TAG, "mLoginCallback, data received");
	            mAccessToken = parseAccessTokenFromLoginResult(data);
	            if (!TextUtils.isEmpty(mAccessToken))
	            {
	            	Log.v(TAG,"mLoginCallback-> not isEmpty");
	            	getUserInfo();
	            }else{
	            	Log.v(TAG,"mLoginCallback->isEmpty");
		            if(isInPay)
		            {
		            	isInPay = false;
		            	m_ItemId = "";
		            	m_OrderId = "";
		            }
	            }
            }
         }
    };
    /**
     * Reads data.mode from the login result. "offline" sets offline mode and drops any pending
     * purchase, since no user info is fetched. Any other mode goes on to mLoginCallback. A parse
     * failure drops the purchase and stops.
     */
    IDispatcherCallback mLoginCallbackSupportOffline = new IDispatcherCallback() {
        public void onFinished(String data) {
        	
        	if(isCancelLogin(data))
        	{
        		if(isInPay)
            	{
            		isInPay = false;
            		m_ItemId = "";
            		m_OrderId = "";
            	}
            }
        	else
        	{
	            Log.d(TAG, "mLoginCallbackSupportOffline, data received");
	            boolean isOffline = false;
	            try {
		            JSONObject jsonRes = new JSONObject(data);
		            JSONObject dataObj = jsonRes.getJSONObject("data");
		            String loginMode = dataObj.optString("mode", "");
		            if (!TextUtils.isEmpty(loginMode) && loginMode.equals("offline"))
		            {
		            	isOffline = true;
		            }
	            } catch (Exception e) {
	            	if(isInPay)
		        	{
		        		Log.v(TAG,"result_cancel_iap");
		        		isInPay = false;
		        		m_ItemId = "";
		        		m_OrderId = "";
		        	}
	                Log.e(TAG, "mLoginCallbackSupportOffline exception", e);
	                return;
	            }
	            if (isOffline){
	            	
	                mIsInOffline = true;
	                if(isInPay)
		        	{
		        		isInPay = false;
		        		m_ItemId = "";
		        		m_OrderId = "";
		        	}
	                return;
	            }else{

	            	// Online logins reuse the shared handler, so the cancel check runs again there
	            	// on the same data.
	            	mLoginCallback.onFinished(data);
	            }	
	        }
       }
    };
    
    /**
     * Exits only when the quit dialog reports a choice other than 0. A missing which field
     * defaults to -1 and also exits, while unparseable data is logged and the app keeps running.
     */
    private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            try {
                JSONObject json = new JSONObject(data);
                int which = json.optInt("which", -1);
                switch (which) {
                case 0:
                    break;

                default:
                	onExit();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    
    /**
     * Used for account switching without offline support. A non-cancelled result with a token
     * refreshes the user through getUserInfo. A cancel or an empty token changes nothing.
     */
    private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
        public void onFinished(String data) {
        	if(!isCancelLogin(data))
        	{
	            mAccessToken = parseAccessTokenFromLoginResult(data);
	            if (!TextUtils.isEmpty(mAccessToken))
	                getUserInfo();
            }
        }
    };

    /**
     * Offline-support variant of the switch callback; unlike mAccountSwitchCallback it also drops
     * any pending purchase on cancel or when no token is returned.
     */
    private IDispatcherCallback mAccountSwitchSupportOfflineCB = new IDispatcherCallback() {
        public void onFinished(String data) {

        	if(isCancelLogin(data))
        	{
        		if(isInPay)
            	{
            		isInPay = false;
            		m_ItemId = "";
            		m_OrderId = "";
            	}
            }
        	else
        	{
	            mAccessToken = parseAccessTokenFromLoginResult(data);
	            if (!TextUtils.isEmpty(mAccessToken))
	            {
	            	getUserInfo();
	            }else if(isInPay)
		        	{
		        		isInPay = false;
		        		m_ItemId = "";
		        		m_OrderId = "";
		        	}
	        }
        }
    };
    /**
     * Turns the pay screen result into a Unity message of the form "code|status|". Only error code
     * 0 sends "0|SUCCESS|"; every other outcome sends "-2|Failed|".
     */
    protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        public void onFinished(String data) {
            boolean flag = false;
            if (!TextUtils.isEmpty(data)) {
                try {
					JSONObject jsonRes = new JSONObject(data);
					int errorCode = jsonRes.optInt("error_code");
					// Set as soon as the JSON parses, so any error code, even an unknown one,
					// skips the fallback below. Only empty data or malformed JSON reach that
					// fallback.
					flag = true;
		            switch (errorCode) {
		            case 0:
		                UnityPlayer.UnitySendMessage(QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName,"0|SUCCESS|");
		                Log.v(TAG,"支付成功");
		                isInPay = false;
		                m_ItemId = "";
		                m_OrderId = "";
		                Toast.makeText(m_context, "支付成功", Toast.LENGTH_SHORT).show();
		
		                break;
		            // Unlike the other failures, this keeps isInPay and the item, and restores
		            // both validity flags, so the purchase state stays as it was.
		            case -2:
		                UnityPlayer.UnitySendMessage(QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName,"-2|Failed|");
		                Log.v(TAG,"支付取消");
		                isAccessTokenValid = true;
		                isQTValid = true; 
		                Toast.makeText(m_context, "正在支付中", Toast.LENGTH_SHORT).show();
		                break;
		            case 1:
		            	UnityPlayer.UnitySendMessage(QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName,"-2|Failed|");
		                Log.v(TAG,"支付失败");
		                isInPay = false;
		                m_ItemId = "";
		                m_OrderId = "";
		                Toast.makeText(m_context, "支付失败", Toast.LENGTH_SHORT).show();
		                break;			
		                
		            // Marks the access token invalid and drops the user, then logs in again.
		            // isInPay stays true, so after the login the chain login callback,
		            // getUserInfo, onGotUserInfo resets the flags and re-enters doSdkPay for the
		            // same item.
		            case 4010201:
		            	UnityPlayer.UnitySendMessage(QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName,"-2|Failed|");
		                Log.v(TAG,"登录超时，请重新登录");
		                isAccessTokenValid = false;
		                Toast.makeText(m_context, "登录超时，请重新登录", Toast.LENGTH_SHORT).show();
		                mQihooUserInfo = null;
		                doSdkLogin(isLandScape);
		                break;	
		            case -1:
		            	UnityPlayer.UnitySendMessage(QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName,"-2|Failed|");
		                Log.v(TAG,"支付取消");
		                isInPay = false;
				        m_ItemId = "";
				        m_OrderId = "";
		                Toast.makeText(m_context, "支付取消", Toast.LENGTH_SHORT).show();
		                break;
		            // Same recovery as the 4010201 case, but it clears isQTValid instead of
		            // isAccessTokenValid.
		            case 4009911:
		            	UnityPlayer.UnitySendMessage(QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName,"-2|Failed|");
		                Log.v(TAG,"登录超时，请重新登录");
		                isQTValid = false;  
		                Toast.makeText(m_context, "登录超时，请重新登录", Toast.LENGTH_SHORT).show();
		                mQihooUserInfo = null;
		                doSdkLogin(isLandScape);
		                break;
		            // Unknown codes tell Unity the payment failed but leave the purchase state and
		            // item in place.
		            default:
		            	UnityPlayer.UnitySendMessage(QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName,"-2|Failed|");
		                Log.v(TAG,"result_fail_unknow");
		                break;
		            } 
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
	            // Covers empty data and malformed JSON: Unity gets the failure message, the
	            // purchase is dropped, and a long toast is shown.
	            if(!flag)
	            {
	            	UnityPlayer.UnitySendMessage(QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName,"-2|Failed|");
	            	isInPay = false;
	            	m_ItemId = "";
	            	m_OrderId = "";
	            	Toast.makeText(m_context, "支付异常，请尝试重启游戏，如果还有异常，请联系客服", Toast.LENGTH_LONG).show();
	            }
        }
    }; 

	/**
	 * Records the item and Unity callback target and marks a purchase in progress before doing
	 * anything else, so a login started here can resume it. With a user present and both validity
	 * flags true it opens the pay screen; otherwise it starts a landscape login, and onGotUserInfo
	 * calls back here with hidenbar true.
	 */
	public void doSdkPay(final Context context,String ItemId,boolean hidenbar,String GameObjectName,String MethodName)
	{
		isInPay = true;
		m_ItemId = ItemId;
		QihuUnityCallBackGameObjectName = GameObjectName;
        QihuUnityCallBackGameObjectMethodName = MethodName;
		if(mQihooUserInfo != null && isAccessTokenValid && isQTValid)
		{
			Intent payIntent = getPayIntent(context,isLandScape,m_ItemId,hidenbar);
	        // The function code is added to the intent after getPayIntent has built it.
	        payIntent.putExtra("function_code", 1025);
	        payIntent.putExtra("ui_background_pictrue", "");
	        Matrix.invokeActivity(m_context, payIntent, mPayCallback);
		}else{
            doSdkLogin(true);
        }
    }
	/**
	 * Opens the SDK's quit dialog; mQuitCallback decides whether to destroy Matrix and finish the
	 * Activity.
	 */
	public void doSdkQuit(){
		Bundle bundle =  new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 2050);
        bundle.putString("ui_background_pictrue", "");
        Intent intent = new Intent(m_context, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(m_context, intent, mQuitCallback);
	}
    protected void doSdkRealNameRegister(QihooUserInfo info, boolean isLandScape){
        if (checkLoginInfo(info))
        {
            String qid = null;
            if(info != null)
                qid = info.getId();
            Intent registerIntent = getRealNameRegisterIntent(isLandScape, qid);
            Matrix.invokeActivity(m_context, registerIntent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {

                }
            });
        }
    }

    protected void doSdkShare(QihooUserInfo info, boolean hidenbar){

    }

    /**
     * Chooses the switch callback by isSupportOffline, the same way doSdkLogin chooses its login
     * callback.
     */
    public void doSdkSwitchAccount(boolean isLandscape){
    		Intent intent = getSwitchAccountIntent(isLandscape);
		IDispatcherCallback switchCallback = mAccountSwitchCallback;
		if(isSupportOffline)
			switchCallback = mAccountSwitchSupportOfflineCB;
		Matrix.invokeActivity(m_context, intent, switchCallback);
    }

    protected void doSdkUploadScore(QihooUserInfo info){
        if (checkLoginInfo(info)){
            Intent uploadScoreIntent = getUploadScoreIntent();
            Matrix.execute(m_context, uploadScoreIntent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                }
            });
        }
    }
    public String getAppGAME(Context context){
        return context.getResources().getString(R.string.app_name);
    }
    /**
     * Returns an empty string unless a valid user is stored. Otherwise the result is the token, a
     * blank line, then JSON holding the user's name, id and avatar under data, with error_code 0.
     */
    protected String getLoginResultText(){
        String text = "";
        try
        {
            if ((mQihooUserInfo != null) && (mQihooUserInfo.isValid()))
            {
                JSONObject jsonRes = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonRes.put("data", jsonData);

                jsonData.put("name", mQihooUserInfo.getName());
                jsonData.put("id", mQihooUserInfo.getId());
                jsonData.put("avatar", mQihooUserInfo.getAvatar());
                jsonRes.put("error_code", 0);

                text = "TokenInfo=" + mAccessToken + '\n' + "\n" + "QihooUserInfo=" + jsonRes.toString();
            }
        }
        catch (Throwable e){
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Copies each pay-info field into a bundle for ContainerActivity. Building the info also
     * generates and stores a new m_OrderId, so each call is a separate order.
     */
    protected Intent getPayIntent(Context context, boolean isLandScap, String itemId, boolean hidenbar){
        Bundle bundle =  new Bundle();

        // The amount comes from the item table, e.g. "cp2" gives 1800, and an unknown item gives
        // 0.
        QihooPayInfo info = getQihooPayInfo(context,itemId, Sdk_360.getPayProductMoney(itemId), hidenbar);
        bundle.putBoolean("screen_orientation", isLandScap);
        bundle.putString("access_token", info.getAccessToken());
        bundle.putString("qihoo_user_id", info.getQihooUserId());
        bundle.putString("amount", info.getMoneyAmount());
        bundle.putString("rate", info.getExchangeRate());
        bundle.putString("product_name", info.getProductName());
        bundle.putString("product_id", info.getProductId());
        bundle.putString("notify_uri", info.getNotifyUri());
        bundle.putString("app_name", info.getAppName());
        bundle.putString("app_user_name", info.getAppUserName());
        bundle.putString("app_user_id", info.getAppUserId());
        bundle.putString("app_order_id", info.getAppOrderId());
        bundle.putString("app_ext_1", info.getAppExt1());
        bundle.putString("app_ext_2", info.getAppExt2());

        Intent intent = new Intent(m_context, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * With hidenbar true the table amount is sent as text, e.g. 1800 becomes "1800"; with hidenbar
     * false the amount sent is "0".
     */
    protected QihooPayInfo getQihooPayInfo(final Context context, String ProdID, int moneyAmount, boolean hidenbar)
    {
    	if (hidenbar) {
    		return getQihooPay(context,ProdID,String.valueOf(moneyAmount));
    	}
        return getQihooPay(context,ProdID,"0");
    }
    protected void onDestroy(){
        Matrix.destroy(m_context);
    }

    /**
     * Releases Matrix before finishing the Activity, so no SDK call should be made on this
     * instance afterwards.
     */
    public void onExit(){
    	onDestroy();
        m_context.finish();
    }

    /**
     * Final step of the login chain. An invalid user clears the stored user and drops any pending
     * purchase. A valid user is stored, and if a purchase is waiting it is resumed.
     */
    public void onGotUserInfo(QihooUserInfo userInfo){
    	Log.v(TAG,"onGotUserInfo");
        if ((userInfo == null) || (!userInfo.isValid())) {
            Toast.makeText(m_context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
            mQihooUserInfo = null;
            if(isInPay)
            {
            	isInPay = false;
            	m_ItemId = "";
            	m_OrderId = "";
            }
            return;
        }
        this.mQihooUserInfo = userInfo;
        if(isInPay)
        {
        	// isInPay is cleared first, but doSdkPay sets it again straight away, so the item
        	// stays marked as in progress. The resumed call always uses hidenbar true, so the
        	// table amount is sent even if the first call passed false.
        	isInPay = false;
        	doSdkPay(m_context,m_ItemId,true,QihuUnityCallBackGameObjectName,QihuUnityCallBackGameObjectMethodName);
        }
    }
}
