/*
 * Wraps the PhoneNumberAuthHelper one-tap login SDK for a Flutter plugin. initSdk configures the
 * helper from an options map, login opens the auth page, and results go back to Dart as
 * code/msg/data maps through the EventChannel sink. The SDK login button can be pressed before the
 * privacy checkbox is ticked, so several guards show an agreement dialog instead: the UI click
 * listener, the token callbacks, a touch listener hooked onto the SDK's own button, and a
 * transparent overlay in the custom layout. Agreeing marks the checkbox through reflection and
 * replays the login click. Lifecycle callbacks track the resumed activity, which together with the
 * auth-page and host activities decides where dialogs and clicks go. initSdk must run first,
 * because the public calls that check authHelper return early until it has.
 */
package evdalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances hold per-session state; every method that changes views or shows a dialog first posts
 * its work to an activity's UI thread with runOnUiThread.
 */
public class EvdaLixManager {

  private static final String TAG = "EvdaLixManager";

  /**
   * Activity supplied by the plugin. It is the last fallback target for dialogs and clicks, and it
   * is also used for getLoginToken, dpToPx, ViewInjector, the overlay view and openProtocolUrl.
   */
  private Activity hostActivity;
  /**
   * Latest activity reported as resumed by the lifecycle callbacks. It is the first choice for
   * dialogs and synthetic clicks, and it is cleared only when that same activity is destroyed.
   */
  private Activity resumedActivity;
  /**
   * Activity unwrapped from the context of the last SDK UI click. It is the second choice when
   * resumedActivity is null or finishing.
   */
  private Activity authPageActivity;
  private Context appContext;
  /**
   * Receives every map built by sendEvent; while it is null, events are dropped without error.
   */
  private EventChannel.EventSink eventSink;
  private PhoneNumberAuthHelper authHelper;
  /**
   * Kept in a field so login can reattach it, because the handlers detach themselves with
   * setAuthListener(null) after a final result.
   */
  private TokenResultListener tokenListener;
  /**
   * Options map from initSdk. login, buildProtocolText and the click helpers read customElements
   * and protocol from it again later.
   */
  private Map<String, Object> config;
  /**
   * Overwritten by each login call before it is passed to getLoginToken.
   */
  private int timeoutMs = 5000;
  private View pendingView;
  private FrameLayout customRootView;
  /**
   * SDK view that carries the touch guard from installSdkInterceptor. triggerAuthLoginClick clicks
   * it first, and the identity check in the installer stops the same view from being hooked twice.
   */
  private View hookedLoginView;
  /**
   * Last dialog built. Its isShowing check makes a second request ignored while one dialog is
   * visible.
   */
  private AlertDialog agreementDialog;
  /**
   * Guards against registering the lifecycle callbacks more than once, since initSdk calls
   * registerLifecycleCallbacks on every run.
   */
  private boolean lifecycleRegistered = false;
  private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

  /**
   * The application context, not the activity, is what gets handed to the SDK and used for
   * lifecycle registration.
   */
  public EvdaLixManager(Activity activity, EventChannel.EventSink eventSink) {
    this.hostActivity = activity;
    this.appContext = activity.getApplicationContext();
    this.eventSink = eventSink;
  }

  /**
   * Returns a fixed string; it does not query the SDK.
   */
  public String getSdkVersion() {
    return "android-pns-auth-1.0.0";
  }

  /**
   * Later sendEvent calls use the new sink.
   */
  public void setEventSink(EventChannel.EventSink eventSink) {
    this.eventSink = eventSink;
  }

  /**
   * Replacing the host changes the fallback target and the activity used by login, dpToPx and any
   * views built afterwards.
   */
  public void setHostActivity(Activity activity) {
    this.hostActivity = activity;
  }

  /**
   * Setup order matters. The token listener must exist before getInstance, and the UI config and
   * custom view are set before checkEnvAvailable runs. The Dart result reports 600024 as soon as
   * this sequence has been issued.
   */
  public void initSdk(Map<String, Object> args, MethodChannel.Result result) {
    this.config = args;
    // A missing secret becomes an empty string. Only whether it is non-empty is logged, never its
    // value.
    String secret = getString(args, "secret", "");
    boolean isDebug = getBoolean(args, "isDebug", false);
    log("initSdk start, hasSecret=" + !secret.isEmpty());
    // Repeat calls return early, so the callbacks are registered once per manager until dispose.
    registerLifecycleCallbacks();

    // Shared by initSdk and login. Each callback parses the raw JSON into a TokenRet and either
    // diverts it to the agreement dialog or forwards it as an event.
    tokenListener = new TokenResultListener() {
      @Override
      public void onTokenSuccess(String token) {
        try {
          TokenRet ret = TokenRet.fromJson(token);
          log("onTokenSuccess code=" + ret.getCode() + " raw=" + token);
          // A result with code 700002 whose checkbox is not confirmed as ticked is swallowed here.
          // The user sees the agreement dialog instead of Dart receiving an event.
          if (shouldInterceptLogin(ret.getCode(), token)) {
            log("onTokenSuccess -> showAgreementDialogOnAuthPage");
            showAgreementDialog();
            return;
          }
          // On code 600001 the SDK's own login button gets hooked. Retries are built in because
          // the button's text view may not be findable yet.
          if ("600001".equals(ret.getCode())) {
            installSdkInterceptor(0);
          }
          sendEvent(ret.getCode(), null, ret.getToken());
          // Only code 600000 detaches the listener. Other success codes leave it attached, so
          // further callbacks still arrive.
          if ("600000".equals(ret.getCode())) {
            Log.i(TAG, "获取 token 成功");
            authHelper.setAuthListener(null);
          }
        } catch (Exception e) {
          Log.e(TAG, "onTokenSuccess 解析异常", e);
        }
      }

      @Override
      public void onTokenFailed(String token) {
        // Loading is hidden before parsing, so it is cleared even when the JSON cannot be parsed.
        authHelper.hideLoginLoading();
        try {
          TokenRet ret = TokenRet.fromJson(token);
          log("onTokenFailed code=" + ret.getCode() + " raw=" + token);
          // The early return also skips the setAuthListener(null) further down. That keeps the
          // listener attached for the login that is replayed after the user agrees.
          if (shouldInterceptLogin(ret.getCode(), token)) {
            log("onTokenFailed -> showAgreementDialogOnAuthPage");
            showAgreementDialog();
            return;
          }
          sendEvent(ret.getCode(), ret.getMsg(), null);
        } catch (Exception e) {
          Log.e(TAG, "onTokenFailed 解析异常", e);
        }
        // Reached after an event is sent or parsing fails. Results after this point are ignored
        // until login reattaches the listener.
        authHelper.setAuthListener(null);
      }
    };

    // The helper is obtained with the application context and the listener built above.
    authHelper = PhoneNumberAuthHelper.getInstance(appContext, tokenListener);
    // The debug flag only switches the SDK reporter's logging.
    authHelper.getReporter().setLoggerEnable(isDebug);
    authHelper.setAuthSDKInfo(secret);

    // Runs for each SDK UI control click. Every click refreshes authPageActivity, so dialogs can
    // open over the auth page even when lifecycle tracking is unavailable.
    authHelper.setUIClickListener(new AuthUIControlClickListener() {
      @Override
      public void onClick(String code, Context context, String jsonObj) {
        log("uiClick code=" + code + " json=" + jsonObj);
        Activity resolvedActivity = findActivity(context);
        if (resolvedActivity != null) {
          authPageActivity = resolvedActivity;
          log("uiClick resolved authPageActivity=" + resolvedActivity.getClass().getSimpleName());
        } else {
          log("uiClick resolved authPageActivity=null");
        }

        // For code 700002, the isChecked value in the event JSON decides. Only when it is absent
        // or unreadable does the reflective checkbox query take over, and that query reports
        // unchecked when it cannot tell.
        if ("700002".equals(code)) {
          Boolean checkedFromEvent = parseIsChecked(jsonObj);
          boolean checked = checkedFromEvent != null
              ? checkedFromEvent
              : isProtocolChecked();
          log("uiClick login, checked=" + checked + ", fromEvent=" + checkedFromEvent);
          if (!checked) {
            showAgreementDialog();
          }
        }
      }
    });
    log("setUIClickListener attached");

    // Defaults to false, so userControlAuthPageCancel is called unless the caller passes
    // autoBackClose as true.
    boolean autoBackClose = getBoolean(args, "autoBackClose", false);
    if (!autoBackClose) {
      authHelper.userControlAuthPageCancel();
    }

    // The UI config and the custom view both come from the same args, and portrait orientation is
    // forced whatever the options say.
    AuthUIConfig.Builder builder = buildAuthUIConfig(args);
    injectCustomView(args);
    builder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    authHelper.setAuthUIConfig(builder.create());
    authHelper.checkEnvAvailable(2);
    log("initSdk done");

    // Success with code 600024 is returned to Dart right after checkEnvAvailable is called,
    // without waiting for any result from it.
    result.success(buildResult("600024", "SDK 初始化完成", null));
  }

  /**
   * Does nothing before initSdk; after that it reruns the same environment check that initSdk
   * issues.
   */
  public void checkEnvironment() {
    if (authHelper == null) {
      return;
    }
    authHelper.checkEnvAvailable(2);
  }

  /**
   * Prefetch results become events: success sends 600016 with the vendor as data, and failure
   * sends 600012 with the message. Nothing is sent before initSdk.
   */
  public void preLogin(int timeout) {
    if (authHelper == null) {
      return;
    }
    PreLoginResultListener listener = new PreLoginResultListener() {
      @Override
      public void onTokenSuccess(String vendor) {
        Log.i(TAG, "预取号成功: " + vendor);
        sendEvent("600016", null, vendor);
      }

      @Override
      public void onTokenFailed(String vendor, String msg) {
        Log.e(TAG, "预取号失败: " + vendor + ", " + msg);
        sendEvent("600012", msg, null);
      }
    };
    authHelper.accelerateLoginPage(timeout, listener);
  }

  /**
   * Rebuilds the UI config and custom view from the stored config on every call, then reattaches
   * tokenListener, which earlier results may have detached. If initSdk has not run or the host
   * activity is null, it returns silently and sends no event.
   */
  public void login(int timeout) {
    if (authHelper == null || hostActivity == null) {
      return;
    }
    timeoutMs = timeout;
    log("login called timeout=" + timeoutMs);
    AuthUIConfig.Builder builder = buildAuthUIConfig(config);
    builder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    injectCustomView(config);
    authHelper.setAuthUIConfig(builder.create());
    authHelper.setAuthListener(tokenListener);
    log("login getLoginToken start");
    authHelper.getLoginToken(hostActivity, timeoutMs);
  }

  public void quitLoginPage() {
    if (authHelper != null) {
      authHelper.quitLoginPage();
    }
  }

  public void hideLoading() {
    if (authHelper != null) {
      authHelper.hideLoginLoading();
    }
  }

  /**
   * Returns an empty string before initSdk.
   */
  public String getCarrierName() {
    if (authHelper == null) {
      return "";
    }
    return authHelper.getCurrentCarrierName();
  }

  /**
   * Detaches the token listener, unregisters lifecycle tracking and nulls every reference.
   * Afterwards, the methods that check authHelper return early.
   */
  public void dispose() {
    if (authHelper != null) {
      authHelper.setAuthListener(null);
    }
    // The callbacks were registered on the Application, so removal goes through the same
    // application context.
    if (lifecycleRegistered) {
      Context appCtx = appContext != null ? appContext.getApplicationContext() : null;
      if (appCtx instanceof Application && lifecycleCallbacks != null) {
        ((Application) appCtx).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
      }
    }
    lifecycleCallbacks = null;
    lifecycleRegistered = false;
    resumedActivity = null;
    authPageActivity = null;
    hookedLoginView = null;
    agreementDialog = null;
    pendingView = null;
    customRootView = null;
    hostActivity = null;
    appContext = null;
    eventSink = null;
    authHelper = null;
  }

  /**
   * Clears any XML and view configs registered earlier, so repeated login calls replace the custom
   * view rather than adding another. Without customElements, the page keeps only the SDK's own UI.
   */
  private void injectCustomView(Map<String, Object> args) {
    authHelper.removeAuthRegisterXmlConfig();
    authHelper.removeAuthRegisterViewConfig();

    Map<String, Object> elements = getMap(args, "customElements");
    if (elements == null) {
      log("injectCustomView skip: customElements=null");
      return;
    }

    // ViewInjector builds the view from customElements plus the full args. A null result leaves
    // the page without a custom view and skips the overlay.
    View customView = ViewInjector.createView(hostActivity, appContext, elements, args, eventSink);
    if (customView == null) {
      log("injectCustomView failed: customView=null");
      return;
    }
    log("injectCustomView success, type=" + customView.getClass().getSimpleName());
    if (customView instanceof FrameLayout) {
      customRootView = (FrameLayout) customView;
    }
    // The overlay is added before registration, so it is already part of the view the SDK
    // receives.
    attachInterceptor(customView, elements);
    // Registered under one fixed id with root view id 0. The remove call at the top of this method
    // clears it before the next registration.
    authHelper.addAuthRegistViewConfig("pns_custom_full_screen",
        new AuthRegisterViewConfig.Builder()
            .setView(customView)
            .setRootViewId(0)
            .build());
  }

  /**
   * Nav, logo, slogan, account switch and checkbox default to hidden through their flags. Number,
   * login button and privacy also default to hidden, but they are hidden by an offset of -9999
   * that moves them off screen.
   */
  private AuthUIConfig.Builder buildAuthUIConfig(Map<String, Object> args) {
    AuthUIConfig.Builder builder = new AuthUIConfig.Builder();

    // 默认隐藏基础 UI
    builder.setNavHidden(getBoolean(args, "navHidden", true));
    // Each flag takes its default unless the option holds a real Boolean; a string such as "false"
    // does not count.
    builder.setLogoHidden(getBoolean(args, "logoHidden", true));
    builder.setSloganHidden(getBoolean(args, "sloganHidden", true));
    builder.setSwitchAccHidden(getBoolean(args, "switchAccHidden", true));
    builder.setCheckboxHidden(getBoolean(args, "checkboxHidden", true));

    // 标记哪些元素隐藏
    boolean numberHidden = getBoolean(args, "numberHidden", true);
    boolean logBtnHidden = getBoolean(args, "logBtnHidden", true);
    boolean privacyHidden = getBoolean(args, "privacyHidden", true);

    // Colour strings go straight to Color.parseColor, which throws IllegalArgumentException for an
    // unparseable value. That exception propagates out of initSdk or login.
    String statusBarColor = getString(args, "statusBarColor", null);
    if (statusBarColor != null) {
      builder.setStatusBarColor(Color.parseColor(statusBarColor));
    }
    builder.setLightColor(getBoolean(args, "lightStatusBar", true));
    builder.setStatusBarHidden(getBoolean(args, "statusBarHidden", false));

    // An empty path is treated like an absent one. A non-empty path goes through
    // AssetImageLoader.buildAssetPath before reaching the SDK.
    String pageBgPath = getString(args, "pageBackgroundPath", null);
    if (pageBgPath != null && !pageBgPath.isEmpty()) {
      builder.setPageBackgroundPath(AssetImageLoader.buildAssetPath(pageBgPath));
    }

    // 基础 UI 元素隐藏/位置
    Map<String, Object> elements = getMap(args, "customElements");
    // With customElements, the hidden elements still get the -9999 offset, and the visible ones
    // are also styled from the element keys.
    if (elements != null) {
      applyCustomElements(builder, elements, numberHidden, logBtnHidden, privacyHidden);
    } else {
      // 不使用自定义 View 时，仍需隐藏 SDK 基础 UI
      if (numberHidden) builder.setNumFieldOffsetY(-9999);
      if (logBtnHidden) builder.setLogBtnOffsetY(-9999);
      if (privacyHidden) builder.setPrivacyOffsetY(-9999);
    }

    // Protocol settings apply only when protocol is a map; otherwise the SDK defaults stay in
    // place.
    Map<String, Object> protocol = getMap(args, "protocol");
    if (protocol != null) {
      applyProtocolConfig(builder, protocol);
    }

    String webViewStatusBarColor = getString(args, "webViewStatusBarColor", null);
    if (webViewStatusBarColor != null) {
      builder.setWebViewStatusBarColor(Color.parseColor(webViewStatusBarColor));
    }
    String webNavColor = getString(args, "webNavColor", null);
    if (webNavColor != null) {
      builder.setWebNavColor(Color.parseColor(webNavColor));
    }
    String webNavTextColor = getString(args, "webNavTextColor", null);
    if (webNavTextColor != null) {
      builder.setWebNavTextColor(Color.parseColor(webNavTextColor));
    }
    Integer webNavTextSize = getInteger(args, "webNavTextSize", null);
    if (webNavTextSize != null) {
      builder.setWebNavTextSize(webNavTextSize);
    }
    String webNavReturnImgPath = getString(args, "webNavReturnImgPath", null);
    if (webNavReturnImgPath != null && !webNavReturnImgPath.isEmpty()) {
      builder.setWebNavReturnImgPath(AssetImageLoader.buildAssetPath(webNavReturnImgPath));
    }
    // JavaScript in the protocol web view defaults to enabled.
    builder.setWebSupportedJavascript(getBoolean(args, "webSupportedJavascript", true));
    // Both the enter and exit transitions use the same pair of animation names.
    builder.setAuthPageActIn("in_activity", "out_activity");
    builder.setAuthPageActOut("in_activity", "out_activity");
    String bottomNavBarColor = getString(args, "bottomNavBarColor", null);
    if (bottomNavBarColor != null) {
      builder.setBottomNavColor(Color.parseColor(bottomNavBarColor));
    }
    return builder;
  }

  /**
   * Operator name wrappers default to the corner brackets shown. The pre-text also has a default,
   * but the suffix text is set only when supplied.
   */
  private void applyProtocolConfig(AuthUIConfig.Builder builder, Map<String, Object> protocol) {
    String opPre = getString(protocol, "operatorPrefix", "《");
    String opSuf = getString(protocol, "operatorSuffix", "》");
    builder.setVendorPrivacyPrefix(opPre);
    builder.setVendorPrivacySuffix(opSuf);

    String preText = getString(protocol, "privacyPreText", "我已阅读并同意");
    builder.setPrivacyBefore(preText);
    String sufText = getString(protocol, "privacySufText", null);
    if (sufText != null) {
      builder.setPrivacyEnd(sufText);
    }
    // getInteger falls back to 0 for a missing or non-numeric value, so the operator index is
    // always set.
    Integer operatorIndex = getInteger(protocol, "operatorIndex", 0);
    if (operatorIndex != null) {
      builder.setPrivacyOperatorIndex(operatorIndex);
    }

    // Expects protocols to be a list of maps. Any other value throws ClassCastException here, and
    // so does a non-map entry read in the loop.
    List<Map<String, Object>> protoList = (List<Map<String, Object>>) protocol.get("protocols");
    if (protoList != null) {
      // Only the first three entries reach the SDK, one per setAppPrivacy slot. Any extra entries
      // are skipped here, but buildProtocolText still lists them in the dialog.
      for (int i = 0; i < protoList.size() && i < 3; i++) {
        Map<String, Object> p = protoList.get(i);
        String name = getString(p, "name", "");
        String url = getString(p, "url", "");
        switch (i) {
          case 0:
            builder.setAppPrivacyOne(name, url);
            break;
          case 1:
            builder.setAppPrivacyTwo(name, url);
            break;
          case 2:
            builder.setAppPrivacyThree(name, url);
            break;
        }
      }
    }
  }

  /**
   * For number, login button and privacy, a hidden flag replaces all styling with the -9999
   * offset. Styling keys are read only for visible elements, and each setter runs only when its
   * key is present. Account-switch styling applies regardless of the flags.
   */
  private void applyCustomElements(AuthUIConfig.Builder builder,
                                    Map<String, Object> elements,
                                    boolean numberHidden, boolean logBtnHidden, boolean privacyHidden) {
    if (numberHidden) {
      // 把手机号字段移到屏幕外，视觉上隐藏
      builder.setNumFieldOffsetY(-9999);
    } else {
      String numberColor = getString(elements, "numberColor", null);
      if (numberColor != null) builder.setNumberColor(Color.parseColor(numberColor));
      Integer numberSize = getInteger(elements, "numberSize", null);
      if (numberSize != null) builder.setNumberSize(numberSize);
      Integer numberOffsetYFromBottom = getInteger(elements, "numberOffsetYFromBottom", null);
      // Offsets ending in _B are measured from the bottom of the page, matching the FromBottom
      // option names.
      if (numberOffsetYFromBottom != null) builder.setNumFieldOffsetY_B(numberOffsetYFromBottom);
    }

    if (logBtnHidden) {
      // 把登录按钮移到屏幕外视觉隐藏，配合透明拦截层控制登录流程
      builder.setLogBtnOffsetY(-9999);
    } else {
      String logBtnText = getString(elements, "loginBtnText", null);
      if (logBtnText != null) builder.setLogBtnText(logBtnText);
      String logBtnTextColor = getString(elements, "loginBtnTextColor", null);
      if (logBtnTextColor != null) builder.setLogBtnTextColor(Color.parseColor(logBtnTextColor));
      Integer logBtnTextSize = getInteger(elements, "loginBtnTextSize", null);
      if (logBtnTextSize != null) builder.setLogBtnTextSize(logBtnTextSize);
      Integer logBtnWidth = getInteger(elements, "loginBtnWidth", null);
      if (logBtnWidth != null) builder.setLogBtnWidth(logBtnWidth);
      Integer logBtnHeight = getInteger(elements, "loginBtnHeight", null);
      if (logBtnHeight != null) builder.setLogBtnHeight(logBtnHeight);
      Integer logBtnY = getInteger(elements, "loginBtnOffsetYFromBottom", null);
      if (logBtnY != null) builder.setLogBtnOffsetY_B(logBtnY);
      String logBtnBgPath = getString(elements, "loginBtnBackgroundPath", null);
      if (logBtnBgPath != null && !logBtnBgPath.isEmpty()) {
        // Only the first comma-separated path is used, so "btn.png, btn_pressed.png" sets
        // "btn.png".
        builder.setLogBtnBackgroundPath(
            AssetImageLoader.buildAssetPath(logBtnBgPath.split(",")[0].trim()));
      }
    }

    String switchText = getString(elements, "switchText", null);
    if (switchText != null) builder.setSwitchAccText(switchText);
    String switchTextColor = getString(elements, "switchTextColor", null);
    if (switchTextColor != null) builder.setSwitchAccTextColor(Color.parseColor(switchTextColor));
    Integer switchTextSize = getInteger(elements, "switchTextSize", null);
    if (switchTextSize != null) builder.setSwitchAccTextSize(switchTextSize);
    Integer switchOffsetY = getInteger(elements, "switchOffsetYFromBottom", null);
    if (switchOffsetY != null) builder.setSwitchOffsetY_B(switchOffsetY);

    // Privacy colours apply only when both the base and link colours are given; one alone is
    // ignored.
    if (privacyHidden) {
      builder.setPrivacyOffsetY(-9999);
    } else {
      String privacyBaseColor = getString(elements, "privacyBaseColor", null);
      String privacyLinkColor = getString(elements, "privacyLinkColor", null);
      if (privacyBaseColor != null && privacyLinkColor != null) {
        builder.setAppPrivacyColor(Color.parseColor(privacyBaseColor), Color.parseColor(privacyLinkColor));
      }
      Integer privacyTextSize = getInteger(elements, "privacyTextSize", null);
      if (privacyTextSize != null) builder.setPrivacyTextSize(privacyTextSize);
      Integer privacyYFromBottom = getInteger(elements, "privacyOffsetYFromBottom", null);
      if (privacyYFromBottom != null) builder.setPrivacyOffsetY_B(privacyYFromBottom);
      Integer privacyMargin = getInteger(elements, "privacyMargin", null);
      if (privacyMargin != null) builder.setPrivacyMargin(privacyMargin);
      // Protocol text and its layout are always left-aligned when privacy is visible.
      builder.setProtocolGravity(Gravity.LEFT);
      builder.setProtocolLayoutGravity(Gravity.LEFT);

      String uncheckedPath = getString(elements, "uncheckedImagePath", null);
      if (uncheckedPath != null) builder.setUncheckedImgPath(AssetImageLoader.buildAssetPath(uncheckedPath));
      String checkedPath = getString(elements, "checkedImagePath", null);
      if (checkedPath != null) builder.setCheckedImgPath(AssetImageLoader.buildAssetPath(checkedPath));
      Integer checkBoxSize = getInteger(elements, "checkBoxSize", null);
      // One value sets both width and height, so the checkbox is square.
      if (checkBoxSize != null) {
        builder.setCheckBoxWidth(checkBoxSize);
        builder.setCheckBoxHeight(checkBoxSize);
      }

      // Defaults to unchecked. An unchecked state is what makes the guards show the agreement
      // dialog.
      builder.setPrivacyState(getBoolean(elements, "privacyDefaultChecked", false));
    }
  }

  /**
   * Builds the dialog text as a fixed lead-in followed by the protocol names, each joined by a
   * space. Names that have a URL become blue, non-underlined links. An empty list yields only the
   * lead-in.
   */
  private CharSequence buildProtocolText() {
    List<Map<String, Object>> protocols = getProtocolList();
    if (protocols == null || protocols.isEmpty()) {
      return new SpannableString("阅读并同意 ");
    }
    StringBuilder sb = new StringBuilder("阅读并同意 ");
    for (int i = 0; i < protocols.size(); i++) {
      String name = getString(protocols.get(i), "name", "");
      if (name.isEmpty()) {
        continue;
      }
      if (i > 0) {
        sb.append(" ");
      }
      sb.append(name);
    }

    SpannableString ss = new SpannableString(sb.toString());
    // 6 is the length of the lead-in (five characters plus a space), so name searches start after
    // it.
    int search = 6;
    for (Map<String, Object> item : protocols) {
      final String name = getString(item, "name", "");
      final String url = getString(item, "url", "");
      if (name.isEmpty() || url.isEmpty()) {
        continue;
      }
      // Searching from the end of the previous match maps duplicate names to successive
      // occurrences. With two entries named "A", the text is the lead-in plus "A A", the first
      // span covers 6–7, and the second is found from 7 at 8–9. A name that has no URL stays plain
      // text.
      int s = sb.indexOf(name, search);
      if (s < 0) {
        continue;
      }
      int e = s + name.length();
      search = e;
      // A tap opens the URL and sends event 700004 with the URL as data.
      ss.setSpan(new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
          openProtocolUrl(url);
          sendEvent("700004", "点击协议", url);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
          super.updateDrawState(ds);
          ds.setColor(Color.parseColor("#0A6EFF"));
          ds.setUnderlineText(false);
        }
      }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return ss;
  }

  /**
   * Opens the link with ACTION_VIEW from hostActivity. An exception thrown when nothing can handle
   * the URL is caught and logged.
   */
  private void openProtocolUrl(String url) {
    if (hostActivity == null || url == null || url.isEmpty()) {
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      hostActivity.startActivity(intent);
    } catch (Exception e) {
      Log.w(TAG, "openProtocolUrl failed: " + url, e);
    }
  }

  /**
   * Walks config, then protocol, then protocols with type checks, returning null at any missing or
   * wrongly typed level. Unlike applyProtocolConfig, it does not cast blindly.
   */
  private List<Map<String, Object>> getProtocolList() {
    if (config == null) {
      return null;
    }
    Object protocolObj = config.get("protocol");
    if (!(protocolObj instanceof Map)) {
      return null;
    }
    Object protocols = ((Map<String, Object>) protocolObj).get("protocols");
    if (protocols instanceof List) {
      return (List<Map<String, Object>>) protocols;
    }
    return null;
  }

  private void log(String message) {
  }

  /**
   * Decides whether a token callback is a login attempt to hold back. Only code 700002 qualifies.
   * The JSON isChecked value decides first, then the reflective queries, and if neither yields a
   * Boolean it intercepts.
   */
  private boolean shouldInterceptLogin(String code, String rawJson) {
    if (!"700002".equals(code)) {
      return false;
    }
    if (authHelper == null) {
      return false;
    }
    Boolean checked = parseIsChecked(rawJson);
    if (checked != null) {
      boolean shouldIntercept = !checked;
      log("shouldIntercept from raw isChecked=" + checked + ", intercept=" + shouldIntercept);
      return shouldIntercept;
    }

    // Probed in order with getMethod, which finds only public methods. A missing name, a failed
    // invoke or a non-Boolean result moves on to the next name.
    String[] methods = new String[]{
        "queryCheckBoxIsChecked",
        "queryCheckboxIsChecked",
        "queryProtocolChecked",
        "queryAuthCheckBoxIsChecked"
    };
    for (String methodName : methods) {
      try {
        Method method = authHelper.getClass().getMethod(methodName);
        Object result = method.invoke(authHelper);
        if (result instanceof Boolean) {
          boolean shouldIntercept = !((Boolean) result);
          log("shouldIntercept via " + methodName + "=" + result + ", intercept=" + shouldIntercept);
          return shouldIntercept;
        }
      } catch (Exception ignored) {
      }
    }
    log("shouldIntercept fallback=true (cannot determine checked state)");
    return true;
  }

  /**
   * Picks the first usable owner: the resumed activity, then the auth page activity, then the
   * host. For example, if the resumed activity is finishing and authPageActivity is null, the
   * dialog goes on the host.
   */
  private void showAgreementDialog() {
    Activity foreground = resumedActivity;
    if (foreground == null || foreground.isFinishing()) {
      foreground = authPageActivity;
    }
    if (foreground == null || foreground.isFinishing()) {
      foreground = hostActivity;
    }
    if (foreground == null) {
      return;
    }

    final Activity ownerActivity = foreground;
    // Everything below runs on the UI thread, so repeated requests are checked against
    // agreementDialog one after another.
    ownerActivity.runOnUiThread(() -> {
      if (ownerActivity.isFinishing()) {
        return;
      }
      if (agreementDialog != null && agreementDialog.isShowing()) {
        log("showDialog skip: already showing");
        return;
      }
      log("showAgreementDialogOnAuthPage show on " + ownerActivity.getClass().getSimpleName());

      AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
      LinearLayout container = new LinearLayout(ownerActivity);
      container.setOrientation(LinearLayout.VERTICAL);
      // Padding and radii are dp values converted with the host activity's density.
      int padding = dpToPx(20);
      container.setPadding(padding, dpToPx(16), padding, dpToPx(16));
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(Color.WHITE);
      bg.setCornerRadius(dpToPx(14));
      container.setBackground(bg);

      TextView title = new TextView(ownerActivity);
      title.setText("服务协议及隐私保护");
      title.setTextSize(18);
      title.setTextColor(Color.parseColor("#11233E"));
      title.setTypeface(title.getTypeface(), Typeface.NORMAL);
      title.setGravity(Gravity.CENTER_HORIZONTAL);
      LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      titleParams.bottomMargin = dpToPx(16);
      container.addView(title, titleParams);

      TextView desc = new TextView(ownerActivity);
      desc.setTextSize(12);
      desc.setTextColor(Color.parseColor("#11233E"));
      desc.setGravity(Gravity.CENTER_HORIZONTAL);
      desc.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      // LinkMovementMethod lets the ClickableSpans from buildProtocolText receive taps; the
      // transparent highlight avoids a tint when a link is pressed.
      desc.setMovementMethod(LinkMovementMethod.getInstance());
      desc.setHighlightColor(Color.TRANSPARENT);
      desc.setText(buildProtocolText());
      desc.setLineSpacing(0, 1.2f);
      LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      descParams.bottomMargin = dpToPx(16);
      container.addView(desc, descParams);

      LinearLayout actionRow = new LinearLayout(hostActivity);
      actionRow.setOrientation(LinearLayout.HORIZONTAL);

      Button rejectBtn = new Button(ownerActivity);
      rejectBtn.setAllCaps(false);
      rejectBtn.setText("不同意");
      rejectBtn.setTextSize(14);
      rejectBtn.setTextColor(Color.parseColor("#11233E"));
      rejectBtn.setStateListAnimator(null);
      rejectBtn.setElevation(0f);
      GradientDrawable rejectBg = new GradientDrawable();
      rejectBg.setCornerRadius(dpToPx(20));
      rejectBg.setColor(Color.parseColor("#FFFFFF"));
      rejectBg.setStroke(dpToPx(1), Color.parseColor("#B4C2D2"));
      rejectBtn.setBackground(rejectBg);
      // Reject only dismisses; the checkbox stays as it was and no event is sent.
      rejectBtn.setOnClickListener(v -> {
        log("dialog click: reject");
        if (agreementDialog != null) {
          agreementDialog.dismiss();
        }
      });

      Button agreeBtn = new Button(ownerActivity);
      agreeBtn.setAllCaps(false);
      agreeBtn.setText("同意");
      agreeBtn.setTextSize(14);
      agreeBtn.setTextColor(Color.WHITE);
      agreeBtn.setStateListAnimator(null);
      agreeBtn.setElevation(0f);
      GradientDrawable agreeBg = new GradientDrawable();
      agreeBg.setCornerRadius(dpToPx(20));
      agreeBg.setColor(Color.parseColor("#0A6EFF"));
      agreeBtn.setBackground(agreeBg);
      // Dismisses, then ticks the checkbox, then schedules the click, so the replayed login runs
      // after the tick. If markCheckboxChecked finds no method, the token callback's check can
      // intercept the replayed login again.
      agreeBtn.setOnClickListener(v -> {
        log("dialog click: agree");
        if (agreementDialog != null) {
          agreementDialog.dismiss();
        }
        markCheckboxChecked();
        scheduleLoginClick();
      });

      // Weight 1 on both buttons gives equal widths at 40 dp tall, with a 12 dp gap before the
      // agree button.
      LinearLayout.LayoutParams btnParams1 = new LinearLayout.LayoutParams(0, dpToPx(40), 1);
      actionRow.addView(rejectBtn, btnParams1);
      LinearLayout.LayoutParams btnParams2 = new LinearLayout.LayoutParams(0, dpToPx(40), 1);
      btnParams2.leftMargin = dpToPx(12);
      actionRow.addView(agreeBtn, btnParams2);

      container.addView(actionRow, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));

      builder.setView(container);
      // Being cancelable lets the back button close the dialog, which has the same effect as
      // reject.
      builder.setCancelable(true);
      agreementDialog = builder.create();
      // A transparent window background lets the container's own rounded white shape show at the
      // corners.
      if (agreementDialog.getWindow() != null) {
        agreementDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      }
      agreementDialog.show();
      log("dialog shown");

      // Width is the screen width minus 104 dp, but at least 220 dp, and height is fixed at 168
      // dp. At density 3 on a 1080 px screen, that is max(660, 1080−312) = 768 px by 504 px.
      if (agreementDialog.getWindow() != null) {
        int targetWidth = Math.max(dpToPx(220),
            ownerActivity.getResources().getDisplayMetrics().widthPixels - dpToPx(104));
        agreementDialog.getWindow().setLayout(targetWidth, dpToPx(168));
        log("dialog layout widthPx=" + targetWidth + ", heightPx=" + dpToPx(168));
      }
    });
  }

  /**
   * Uses the same owner order as the dialog. The click runs 50 ms later on the content view's
   * queue, or immediately if there is no content view.
   */
  private void scheduleLoginClick() {
    Activity foreground = resumedActivity;
    if (foreground == null || foreground.isFinishing()) {
      foreground = authPageActivity;
    }
    if (foreground == null || foreground.isFinishing()) {
      foreground = hostActivity;
    }
    if (foreground == null) {
      return;
    }
    final Activity ownerActivity = foreground;
    ownerActivity.runOnUiThread(() -> {
      View decorView = ownerActivity.findViewById(android.R.id.content);
      if (decorView != null) {
        decorView.postDelayed(this::triggerAuthLoginClick, 50);
      } else {
        triggerAuthLoginClick();
      }
    });
  }

  /**
   * Stops at the first name that resolves to a public method taking one boolean and invokes it
   * without an exception. If none works, the state is left unchanged and only a log line records
   * the failure.
   */
  private void markCheckboxChecked() {
    if (authHelper == null) {
      return;
    }
    String[] methods = new String[]{
        "setCheckboxIsChecked",
        "setCheckBoxIsChecked",
        "setProtocolChecked",
        "setAuthCheckBoxIsChecked"
    };
    for (String methodName : methods) {
      try {
        Method method = authHelper.getClass().getMethod(methodName, boolean.class);
        method.invoke(authHelper, true);
        log("markCheckboxChecked success via " + methodName);
        return;
      } catch (Exception ignored) {
      }
    }
    log("markCheckboxChecked failed: no compatible method");
  }

  /**
   * Tries, in order: the hooked SDK view, a clickable view whose text contains the configured or
   * default login labels, and finally a synthetic tap at the configured button position.
   */
  private void triggerAuthLoginClick() {
    Activity foreground = resumedActivity;
    if (foreground == null || foreground.isFinishing()) {
      foreground = authPageActivity;
    }
    if (foreground == null || foreground.isFinishing()) {
      foreground = hostActivity;
    }
    if (foreground == null) {
      return;
    }

    final Activity ownerActivity = foreground;
    ownerActivity.runOnUiThread(() -> {
      // performClick goes straight to the click handler and does not pass through the touch
      // listener from installSdkInterceptor, so that guard does not block this replay.
      if (hookedLoginView != null && hookedLoginView.isAttachedToWindow()) {
        log("triggerAuthLoginButtonClick performClick on hookedLoginClickView=" + hookedLoginView.getClass().getSimpleName());
        hookedLoginView.performClick();
        return;
      }

      Map<String, Object> elements = getMap(config, "customElements");
      // The configured loginBtnText is tried first, then the two default labels, in the same order
      // installSdkInterceptor uses.
      String targetText = elements != null
          ? getString(elements, "loginBtnText", "一键登录")
          : "一键登录";
      log("triggerAuthLoginButtonClick targetText=" + targetText);
      View root = ownerActivity.findViewById(android.R.id.content);
      View targetView = findViewWithText(root, targetText);
      if (targetView == null) {
        targetView = findViewWithText(root, "一键登录");
      }
      if (targetView == null) {
        targetView = findViewWithText(root, "本机一键登录");
      }
      // A match that is not clickable itself, such as a plain label inside a button, falls through
      // to the coordinate tap.
      if (targetView != null && targetView.isClickable()) {
        log("triggerAuthLoginButtonClick performClick on " + targetView.getClass().getSimpleName());
        targetView.performClick();
        return;
      }
      boolean tapped = tapConfiguredLoginArea(ownerActivity);
      log("triggerAuthLoginButtonClick fallback tap configured area result=" + tapped);
    });
  }

  /**
   * Taps the centre of where the configured login button sits, measured from the decor view's
   * bottom edge. It returns false if any button option is missing, the decor view has no size yet,
   * or the point falls outside.
   */
  private boolean tapConfiguredLoginArea(Activity target) {
    if (target == null) {
      return false;
    }
    Map<String, Object> elements = getMap(config, "customElements");
    if (elements == null) {
      return false;
    }

    Integer widthDp = getInteger(elements, "loginBtnWidth", null);
    Integer heightDp = getInteger(elements, "loginBtnHeight", null);
    Integer offsetBottomDp = getInteger(elements, "loginBtnOffsetYFromBottom", null);
    if (widthDp == null || heightDp == null || offsetBottomDp == null) {
      return false;
    }

    View decor = target.getWindow() != null ? target.getWindow().getDecorView() : null;
    if (decor == null) {
      return false;
    }
    int width = decor.getWidth();
    int height = decor.getHeight();
    if (width <= 0 || height <= 0) {
      return false;
    }

    int buttonWidthPx = dpToPx(widthDp);
    int buttonHeightPx = dpToPx(heightDp);
    float x = width / 2f;
    // At density 3 with a 2400 px decor view, a 100 dp bottom offset and a 50 dp height: y = 2400
    // − 300 − 75 = 2025, and x is half the width.
    float y = height - dpToPx(offsetBottomDp) - (buttonHeightPx / 2f);
    if (y < 0 || y > height) {
      return false;
    }

    long now = SystemClock.uptimeMillis();
    // Both events share one down time, and the up event is stamped 50 ms later. Dispatching
    // through the decor view routes them like a real touch at that point.
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
    boolean downHandled = decor.dispatchTouchEvent(down);
    boolean upHandled = decor.dispatchTouchEvent(up);
    // Recycled only after both dispatches, because dispatchTouchEvent reads the events
    // synchronously.
    down.recycle();
    up.recycle();
    log("dispatchTapOnConfiguredLoginArea x=" + x + ", y=" + y
        + ", downHandled=" + downHandled + ", upHandled=" + upHandled);
    // Success means either event was reported as handled; this does not confirm that a login
    // started.
    return downHandled || upHandled;
  }

  /**
   * Requires an application context that really is an Application; otherwise tracking is skipped
   * and resumedActivity stays null, leaving the other fallbacks in use.
   */
  private void registerLifecycleCallbacks() {
    if (lifecycleRegistered || appContext == null) {
      return;
    }
    Context appCtx = appContext.getApplicationContext();
    if (!(appCtx instanceof Application)) {
      log("lifecycle tracking skip: appCtx is not Application");
      return;
    }
    // Only the resume and destroy callbacks are used; the other callbacks are left empty.
    lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityResumed(@NonNull Activity activity) {
        resumedActivity = activity;
        log("lifecycle resumed=" + activity.getClass().getSimpleName());
      }

      @Override
      public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
      }

      @Override
      public void onActivityStarted(@NonNull Activity activity) {
      }

      @Override
      public void onActivityPaused(@NonNull Activity activity) {
      }

      @Override
      public void onActivityStopped(@NonNull Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the field only if it still points at this activity, so an activity resumed later
        // is not lost.
        if (resumedActivity == activity) {
          resumedActivity = null;
        }
      }
    };
    ((Application) appCtx).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    lifecycleRegistered = true;
    log("lifecycle tracking registered");
  }

  /**
   * Unwraps ContextWrapper layers, at most 12 of them, and returns the first Activity. When the
   * chain ends or the cap is reached, the final context is checked once more.
   */
  @Nullable
  private Activity findActivity(@Nullable Context context) {
    Context current = context;
    int depth = 0;
    while (current instanceof ContextWrapper && depth < 12) {
      if (current instanceof Activity) {
        return (Activity) current;
      }
      current = ((ContextWrapper) current).getBaseContext();
      depth++;
    }
    if (current instanceof Activity) {
      return (Activity) current;
    }
    return null;
  }

  /**
   * Checks the start view and up to five ancestors, six views in all, for one that is clickable or
   * focusable. It stops early at a parent that is not a View.
   */
  @Nullable
  private View findClickableAncestor(@Nullable View start) {
    if (start == null) {
      return null;
    }
    View current = start;
    int depth = 0;
    while (current != null && depth < 6) {
      if (current.isClickable() || current.isFocusable()) {
        return current;
      }
      if (!(current.getParent() instanceof View)) {
        break;
      }
      current = (View) current.getParent();
      depth++;
    }
    return null;
  }

  /**
   * Hooks the SDK's login button so a touch while the checkbox is unchecked opens the dialog. It
   * uses the same owner order and label search as triggerAuthLoginClick.
   */
  private void installSdkInterceptor(int attempt) {
    Activity targetActivity = resumedActivity;
    if (targetActivity == null || targetActivity.isFinishing()) {
      targetActivity = authPageActivity;
    }
    if (targetActivity == null || targetActivity.isFinishing()) {
      targetActivity = hostActivity;
    }
    if (targetActivity == null) {
      return;
    }
    final Activity activity = targetActivity;
    activity.runOnUiThread(() -> {
      if (activity.isFinishing()) {
        return;
      }
      View root = activity.findViewById(android.R.id.content);
      if (root == null) {
        return;
      }

      Map<String, Object> elements = getMap(config, "customElements");
      String targetText = elements != null
          ? getString(elements, "loginBtnText", "一键登录")
          : "一键登录";
      View loginTextView = findViewWithText(root, targetText);
      if (loginTextView == null) {
        loginTextView = findViewWithText(root, "一键登录");
      }
      if (loginTextView == null) {
        loginTextView = findViewWithText(root, "本机一键登录");
      }
      if (loginTextView == null) {
        if (attempt < 8) {
          final int nextAttempt = attempt + 1;
          // The first retry waits 200 ms and later ones 120 ms. Attempts 0 through 8 give at most
          // nine searches over about 200 + 7×120 = 1040 ms.
          root.postDelayed(() -> installSdkInterceptor(nextAttempt), attempt == 0 ? 200 : 120);
          log("installSdkInterceptor retry#" + nextAttempt + " (login text view not found)");
        } else {
          log("installSdkInterceptor failed: login text view not found");
        }
        return;
      }

      // The listener goes on the nearest clickable or focusable ancestor, because the text match
      // may be a child label while the click handler sits on a parent.
      View clickTarget = findClickableAncestor(loginTextView);
      if (clickTarget == null) {
        clickTarget = loginTextView;
      }
      if (hookedLoginView == clickTarget) {
        log("installSdkInterceptor skip: already hooked same view");
        return;
      }
      // Returning true on ACTION_UP consumes the event, so the view's own onTouchEvent never turns
      // the gesture into a click. Other actions, and an up event with the box checked, return
      // false so the SDK handles the touch normally.
      clickTarget.setOnTouchListener((vw, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          boolean checked = isProtocolChecked();
          log("sdkLoginBtn touched, isProtocolChecked=" + checked);
          if (!checked) {
            showAgreementDialog();
            return true;
          }
        }
        return false;
      });
      hookedLoginView = clickTarget;
      log("installSdkInterceptor success on " + clickTarget.getClass().getSimpleName());
    });
  }

  /**
   * Depth-first, pre-order search that returns the first TextView, including a Button, whose text
   * contains the target. For example, "Login" matches "Login now". A null or empty target matches
   * nothing.
   */
  @Nullable
  private View findViewWithText(@Nullable View view, @Nullable String text) {
    if (view == null || text == null || text.isEmpty()) {
      return null;
    }
    if (view instanceof TextView) {
      CharSequence tv = ((TextView) view).getText();
      if (tv != null && tv.toString().contains(text)) {
        return view;
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View matched = findViewWithText(group.getChildAt(i), text);
        if (matched != null) {
          return matched;
        }
      }
    }
    return null;
  }

  /**
   * Returns true, false or null. true, 1, "1" and "TRUE" give true; false, 0 and "false" give
   * false. Any non-zero number counts as true, while 0.5 becomes 0 and so false. A missing key,
   * "yes" or invalid JSON gives null.
   */
  @Nullable
  private Boolean parseIsChecked(@Nullable String rawJson) {
    if (rawJson == null || rawJson.isEmpty()) {
      return null;
    }
    try {
      JSONObject json = new JSONObject(rawJson);
      if (!json.has("isChecked")) {
        return null;
      }
      Object value = json.get("isChecked");
      if (value instanceof Boolean) {
        return (Boolean) value;
      }
      if (value instanceof Number) {
        return ((Number) value).intValue() != 0;
      }
      if (value instanceof String) {
        String text = ((String) value).trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
          return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
          return false;
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Tries the same four query names as shouldInterceptLogin, but falls back to false, so an
   * unknown state also leads the guards to show the dialog.
   */
  private boolean isProtocolChecked() {
    if (authHelper == null) {
      return false;
    }
    String[] methods = new String[]{
        "queryCheckBoxIsChecked",
        "queryCheckboxIsChecked",
        "queryProtocolChecked",
        "queryAuthCheckBoxIsChecked"
    };
    for (String methodName : methods) {
      try {
        Method method = authHelper.getClass().getMethod(methodName);
        Object result = method.invoke(authHelper);
        if (result instanceof Boolean) {
          boolean checked = (Boolean) result;
          log("isProtocolChecked via " + methodName + "=" + checked);
          return checked;
        }
      } catch (Exception ignored) {
      }
    }
    log("isProtocolChecked fallback=false");
    return false;
  }

  /**
   * Adds a transparent overlay the size of the configured login button to a FrameLayout custom
   * view. A tap on it replays the login when the box is checked and shows the dialog otherwise. It
   * does nothing if any of the three button options is missing.
   */
  private void attachInterceptor(View customView, Map<String, Object> elements) {
    if (!(customView instanceof FrameLayout) || elements == null || hostActivity == null) {
      log("attachInterceptor skip: invalid params");
      return;
    }
    Integer widthDp = getInteger(elements, "loginBtnWidth", null);
    Integer heightDp = getInteger(elements, "loginBtnHeight", null);
    Integer offsetFromBottom = getInteger(elements, "loginBtnOffsetYFromBottom", null);
    if (widthDp == null || heightDp == null || offsetFromBottom == null) {
      log("attachInterceptor skip: missing button config");
      return;
    }
    log("attachInterceptor config widthDp=" + widthDp
        + ", heightDp=" + heightDp
        + ", offsetBottomDp=" + offsetFromBottom);

    FrameLayout root = (FrameLayout) customView;

    View interceptor = new View(hostActivity);
    interceptor.setBackgroundColor(Color.TRANSPARENT);
    interceptor.setClickable(true);
    interceptor.setOnClickListener(v -> {
      boolean checked = isProtocolChecked();
      log("interceptor clicked, isProtocolChecked=" + checked);
      if (checked) {
        triggerAuthLoginClick();
      } else {
        showAgreementDialog();
      }
    });

    int widthPx = dpToPx(widthDp);
    int heightPx = dpToPx(heightDp);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPx, heightPx);
    // The overlay starts at the top, because the root height is known only after layout. The
    // posted task then sets the margin; with a 2400 px root, a 100 dp offset and a 50 dp height at
    // density 3, that is 2400 − 300 − 150 = 1950 px.
    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    params.topMargin = 0;
    root.addView(interceptor, params);

    root.post(() -> {
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) interceptor.getLayoutParams();
      int h = root.getHeight();
      lp.topMargin = Math.max(0, h - dpToPx(offsetFromBottom) - heightPx);
      interceptor.setLayoutParams(lp);
      log("attachInterceptor positioned rootHeight=" + h + ", topMargin=" + lp.topMargin);
    });
  }

  /**
   * Rounds to the nearest pixel using the host density, so 40 dp at density 2.75 gives 110 px.
   */
  private int dpToPx(int dp) {
    float density = hostActivity.getResources().getDisplayMetrics().density;
    return Math.round(dp * density);
  }

  /**
   * Any non-null value is converted with toString, so a number 5 becomes "5". Missing keys, null
   * values and a null map all return the default.
   */
  static String getString(Map<String, Object> map, String key, String defaultValue) {
    if (map == null || !map.containsKey(key) || map.get(key) == null) {
      return defaultValue;
    }
    return map.get(key).toString();
  }

  /**
   * Only a real Boolean counts; the string "true" or the number 1 returns the default.
   */
  private static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
    if (map == null || !map.containsKey(key) || map.get(key) == null) {
      return defaultValue;
    }
    Object value = map.get(key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    return defaultValue;
  }

  /**
   * Any Number is truncated with intValue, so 12.9 becomes 12, while strings such as "12" return
   * the default.
   */
  static Integer getInteger(Map<String, Object> map, String key, Integer defaultValue) {
    if (map == null || !map.containsKey(key) || map.get(key) == null) {
      return defaultValue;
    }
    Object value = map.get(key);
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return defaultValue;
  }

  /**
   * Returns null unless the value is a Map; the cast does not check key or value types.
   */
  private static Map<String, Object> getMap(Map<String, Object> map, String key) {
    if (map == null || !map.containsKey(key) || map.get(key) == null) {
      return null;
    }
    Object value = map.get(key);
    if (value instanceof Map) {
      return (Map<String, Object>) value;
    }
    return null;
  }

  /**
   * Null msg or data becomes an empty string, so Dart always sees all three keys with non-null
   * values.
   */
  private Map<String, Object> buildResult(String code, String msg, Object data) {
    Map<String, Object> map = new HashMap<>();
    map.put("code", code);
    map.put("msg", msg == null ? "" : msg);
    map.put("data", data == null ? "" : data);
    return map;
  }

  /**
   * Events are silently dropped while no sink is set, for example after dispose.
   */
  private void sendEvent(String code, String msg, Object data) {
    if (eventSink != null) {
      eventSink.success(buildResult(code, msg, data));
    }
  }
}
