// Stand-in for the number sign-in SDK (a sign-in service, not rebuilt): it never issues a token and answers through
// its listeners as the service does where it cannot sign in. The environment check reads the SIM and mobile data
// from the system; the prefetch fails; getLoginToken opens a plain auth page (LoginAuthActivity) with the registered
// custom views, the login button and the privacy checkbox, and reports the page shown (600001); a tap on the login
// button reports 700002 with {"isChecked": ...} and, with the box checked, ends in onTokenFailed (600011).
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PnsReporter reporter = new PnsReporter();
    final Map<String, AuthRegisterViewConfig> views = new LinkedHashMap<>();
    private Context context;
    private String secret = "";
    TokenResultListener tokenListener;
    AuthUIControlClickListener clickListener;
    AuthUIConfig config;
    boolean userControlCancel;
    boolean checked;
    LoginAuthActivity page;

    /** One helper for the application. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new PhoneNumberAuthHelper();
        instance.context = context.getApplicationContext();
        instance.tokenListener = listener;
        return instance;
    }

    static PhoneNumberAuthHelper instance() {
        return instance;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret == null ? "" : secret;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.tokenListener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        this.clickListener = listener;
    }

    /** The back key then only reports 700000 and leaves closing the page to the app. */
    public void userControlAuthPageCancel() {
        userControlCancel = true;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.config = config;
        Object state = config.get("privacyState");
        checked = Boolean.TRUE.equals(state);
    }

    /** This stand-in registers no XML views, so there are none to remove. */
    public void removeAuthRegisterXmlConfig() {
    }

    public void removeAuthRegisterViewConfig() {
        views.clear();
    }

    public void addAuthRegistViewConfig(String id, AuthRegisterViewConfig config) {
        views.put(id, config);
    }

    public void checkEnvAvailable(int type) {
        String failure = environmentFailure();
        if (failure != null) {
            failed(failure);
        } else {
            main.post(() -> {
                if (tokenListener != null) tokenListener.onTokenSuccess(json("600024", "终端环境检查支持认证"));
            });
        }
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener listener) {
        String failure = environmentFailure();
        String vendor = getCurrentCarrierName();
        main.post(() -> listener.onTokenFailed(vendor, failure != null ? failure.split("\\|")[1] : "无法连接运营商网关，预取号失败"));
    }

    public void getLoginToken(Context context, int timeout) {
        String failure = environmentFailure();
        if (failure != null) {
            failed(failure);
            return;
        }
        Intent intent = new Intent(context, LoginAuthActivity.class);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void quitLoginPage() {
        if (page != null) page.finish();
    }

    public void hideLoginLoading() {
        if (page != null) page.showLoading(false);
    }

    public String getCurrentCarrierName() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
    }

    public boolean queryCheckBoxIsChecked() {
        return checked;
    }

    public void setCheckboxIsChecked(boolean checked) {
        this.checked = checked;
        if (page != null) page.showChecked(checked);
    }

    /** "code|msg" when the SDK info, the SIM or mobile data is missing, else null. */
    private String environmentFailure() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (TextUtils.isEmpty(secret)) return "600017|AppID、Appkey解析失败";
        if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY) return "600007|未检测到sim卡";
        if (!telephony.isDataEnabled()) return "600008|移动网络未开启";
        return null;
    }

    void failed(String codeAndMsg) {
        String[] parts = codeAndMsg.split("\\|");
        main.post(() -> {
            if (tokenListener != null) tokenListener.onTokenFailed(json(parts[0], parts[1]));
        });
    }

    static String json(String code, String msg) {
        try {
            return new org.json.JSONObject().put("code", code).put("msg", msg).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
