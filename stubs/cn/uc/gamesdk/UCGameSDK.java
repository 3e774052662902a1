/*
 * Stand-in for the UC game SDK, a sign-in and billing service that no registry serves.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Sessions are kept in memory; logins answer 0 and payments answer unpaid unless a test sets the
 * answer.
 */
public class UCGameSDK {
    public static final String TAG = "UCGameSDK";
    private static final UCGameSDK sdk = new UCGameSDK();

    /** What a payment answers when nobody paid. */
    public static final int UNPAID = -500;

    /** The code every payment answers; only a test sets another. */
    public static int payAnswer = UNPAID;

    /** The code every login answers; only a test sets another. */
    public static int loginAnswer = 0;

    private UCCallbackListener<String> logoutListener;
    private String sid;
    private boolean floatButtonShown;

    public static UCGameSDK defaultSDK() {
        return sdk;
    }

    private static void check(Object listener) throws UCCallbackListenerNullException {
        if (listener == null) {
            throw new UCCallbackListenerNullException();
        }
    }

    public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        logoutListener = listener;
    }

    public void setOrientation(UCOrientation orientation) {
        Log.i(TAG, "orientation " + orientation);
    }

    public void setLoginUISwitch(UCLoginFaceType type) {
        Log.i(TAG, "login face " + type);
    }

    public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo info,
            UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        Log.i(TAG, "initSDK " + info);
        listener.callback(0, "init");
    }

    /**
     * Unlike the UC SDK, no login screen is shown. The listener gets loginAnswer at once, and only
     * a 0 makes up a random sid.
     */
    public void login(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
        check(listener);
        if (loginAnswer == 0) {
            sid = UUID.randomUUID().toString().replace("-", "");
        }
        listener.callback(loginAnswer, "login");
    }

    public String getSid() {
        return sid;
    }

    public void logout() throws UCCallbackListenerNullException {
        check(logoutListener);
        sid = null;
        logoutListener.callback(0, "logout");
    }

    /**
     * No payment screen either. The listener hears payAnswer at once, and gets an order only when
     * that answer is 0.
     */
    public void pay(Context context, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
            throws UCCallbackListenerNullException {
        check(listener);
        Log.i(TAG, "pay " + info + " answer " + payAnswer);
        listener.callback(payAnswer, payAnswer == 0 ? new OrderInfo() : null);
    }

    public void submitExtendData(String type, JSONObject data) {
        Log.i(TAG, "submitExtendData " + type + " " + data);
    }

    public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
        listener.callback(-702, "exit");
    }

    public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
            throws UCCallbackListenerNullException, UCFloatButtonCreateException {
        check(listener);
    }

    public void showFloatButton(Activity activity, double x, double y, boolean visible)
            throws UCCallbackListenerNullException {
        floatButtonShown = visible;
    }

    public void destoryFloatButton(Activity activity) {
        floatButtonShown = false;
    }
}
