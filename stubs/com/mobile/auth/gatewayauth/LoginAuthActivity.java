// Stand-in for the number sign-in SDK (a sign-in service): its auth page, plain. It holds the registered custom
// views, the login button with its configured text and the privacy checkbox with its configured state. It reports
// itself shown (600001) and each tap on the login button (700002); the gateway that would issue a token can't be
// reached, so a checked login ends in onTokenFailed (600011).
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoginAuthActivity extends Activity {
    private PhoneNumberAuthHelper helper;
    private CheckBox checkBox;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = PhoneNumberAuthHelper.instance();
        helper.page = this;
        FrameLayout root = new FrameLayout(this);
        for (AuthRegisterViewConfig config : helper.views.values()) {
            if (config.view.getParent() != null) ((ViewGroup) config.view.getParent()).removeView(config.view);
            root.addView(config.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        Button login = new Button(this);
        login.setText(text("logBtnText", "一键登录"));
        login.setOnClickListener(v -> login());
        offset(login, "logBtnOffsetY");
        controls.addView(login);
        checkBox = new CheckBox(this);
        checkBox.setText(text("privacyBefore", "我已阅读并同意") + privacyNames());
        checkBox.setChecked(helper.checked);
        checkBox.setOnCheckedChangeListener((button, isChecked) -> helper.checked = isChecked);
        if (Boolean.TRUE.equals(helper.config.get("checkboxHidden"))) checkBox.setButtonDrawable(null);
        offset(checkBox, "privacyOffsetY");
        controls.addView(checkBox);
        loading = new ProgressBar(this);
        loading.setVisibility(View.GONE);
        controls.addView(loading);
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        root.post(() -> {
            if (helper.tokenListener != null) helper.tokenListener.onTokenSuccess(PhoneNumberAuthHelper.json("600001", "唤起授权页成功"));
        });
    }

    private void login() {
        boolean checked = helper.checked;
        if (helper.clickListener != null) helper.clickListener.onClick("700002", this, "{\"isChecked\":" + checked + "}");
        if (checked) {
            showLoading(true);
            helper.failed("600011|获取token失败：无法连接运营商网关");
        }
    }

    @Override
    public void onBackPressed() {
        if (helper.clickListener != null) helper.clickListener.onClick("700000", this, "{}");
        if (!helper.userControlCancel) {
            finish();
            helper.failed("700000|用户取消操作");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (helper.page == this) helper.page = null;
    }

    void showLoading(boolean show) {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void showChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    private String text(String name, String fallback) {
        Object value = helper.config.get(name);
        return value instanceof String ? (String) value : fallback;
    }

    /** The agreements' names as the privacy line shows them, in the configured brackets. */
    private String privacyNames() {
        StringBuilder names = new StringBuilder();
        for (String name : new String[]{"appPrivacyOne", "appPrivacyTwo", "appPrivacyThree"}) {
            Object value = helper.config.get(name);
            if (value != null) {
                names.append(text("vendorPrivacyPrefix", "《")).append(((Object[]) value)[0]).append(text("vendorPrivacySuffix", "》"));
            }
        }
        return names.toString();
    }

    /** An offset of -9999 moves the control off the page, as the SDK does to hide it. */
    private void offset(View view, String name) {
        Object value = helper.config.get(name);
        if (value instanceof Integer && (Integer) value <= -9999) view.setTranslationY(-10000);
    }
}
