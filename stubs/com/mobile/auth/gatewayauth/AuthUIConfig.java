// Stand-in for the number sign-in SDK (a sign-in service): how the auth page looks. The builder keeps each setting by
// name; the stand-in's page uses the login button's text and place, the privacy texts and the checkbox's state.
package com.mobile.auth.gatewayauth;

import java.util.HashMap;
import java.util.Map;

public class AuthUIConfig {
    private final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * An unset setting gives null here, with no defaults filled in as the sign-in SDK's page has.
     */
    Object get(String name) {
        return values.get(name);
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setNavHidden(boolean value) {
            return set("navHidden", value);
        }

        public Builder setLogoHidden(boolean value) {
            return set("logoHidden", value);
        }

        public Builder setSloganHidden(boolean value) {
            return set("sloganHidden", value);
        }

        public Builder setSwitchAccHidden(boolean value) {
            return set("switchAccHidden", value);
        }

        public Builder setCheckboxHidden(boolean value) {
            return set("checkboxHidden", value);
        }

        public Builder setStatusBarColor(int value) {
            return set("statusBarColor", value);
        }

        public Builder setLightColor(boolean value) {
            return set("lightColor", value);
        }

        public Builder setStatusBarHidden(boolean value) {
            return set("statusBarHidden", value);
        }

        public Builder setPageBackgroundPath(String value) {
            return set("pageBackgroundPath", value);
        }

        public Builder setNumFieldOffsetY(int value) {
            return set("numFieldOffsetY", value);
        }

        public Builder setLogBtnOffsetY(int value) {
            return set("logBtnOffsetY", value);
        }

        public Builder setPrivacyOffsetY(int value) {
            return set("privacyOffsetY", value);
        }

        public Builder setWebViewStatusBarColor(int value) {
            return set("webViewStatusBarColor", value);
        }

        public Builder setWebNavColor(int value) {
            return set("webNavColor", value);
        }

        public Builder setWebNavTextColor(int value) {
            return set("webNavTextColor", value);
        }

        public Builder setWebNavTextSize(int value) {
            return set("webNavTextSize", value);
        }

        public Builder setWebNavReturnImgPath(String value) {
            return set("webNavReturnImgPath", value);
        }

        public Builder setWebSupportedJavascript(boolean value) {
            return set("webSupportedJavascript", value);
        }

        public Builder setBottomNavColor(int value) {
            return set("bottomNavColor", value);
        }

        public Builder setVendorPrivacyPrefix(String value) {
            return set("vendorPrivacyPrefix", value);
        }

        public Builder setVendorPrivacySuffix(String value) {
            return set("vendorPrivacySuffix", value);
        }

        public Builder setPrivacyBefore(String value) {
            return set("privacyBefore", value);
        }

        public Builder setPrivacyEnd(String value) {
            return set("privacyEnd", value);
        }

        public Builder setPrivacyOperatorIndex(int value) {
            return set("privacyOperatorIndex", value);
        }

        public Builder setNumberColor(int value) {
            return set("numberColor", value);
        }

        public Builder setNumberSize(int value) {
            return set("numberSize", value);
        }

        public Builder setNumFieldOffsetY_B(int value) {
            return set("numFieldOffsetY_B", value);
        }

        public Builder setLogBtnText(String value) {
            return set("logBtnText", value);
        }

        public Builder setLogBtnTextColor(int value) {
            return set("logBtnTextColor", value);
        }

        public Builder setLogBtnTextSize(int value) {
            return set("logBtnTextSize", value);
        }

        public Builder setLogBtnWidth(int value) {
            return set("logBtnWidth", value);
        }

        public Builder setLogBtnHeight(int value) {
            return set("logBtnHeight", value);
        }

        public Builder setLogBtnOffsetY_B(int value) {
            return set("logBtnOffsetY_B", value);
        }

        public Builder setLogBtnBackgroundPath(String value) {
            return set("logBtnBackgroundPath", value);
        }

        public Builder setSwitchAccText(String value) {
            return set("switchAccText", value);
        }

        public Builder setSwitchAccTextColor(int value) {
            return set("switchAccTextColor", value);
        }

        public Builder setSwitchAccTextSize(int value) {
            return set("switchAccTextSize", value);
        }

        public Builder setSwitchOffsetY_B(int value) {
            return set("switchOffsetY_B", value);
        }

        public Builder setPrivacyTextSize(int value) {
            return set("privacyTextSize", value);
        }

        public Builder setPrivacyOffsetY_B(int value) {
            return set("privacyOffsetY_B", value);
        }

        public Builder setPrivacyMargin(int value) {
            return set("privacyMargin", value);
        }

        public Builder setProtocolGravity(int value) {
            return set("protocolGravity", value);
        }

        public Builder setProtocolLayoutGravity(int value) {
            return set("protocolLayoutGravity", value);
        }

        public Builder setUncheckedImgPath(String value) {
            return set("uncheckedImgPath", value);
        }

        public Builder setCheckedImgPath(String value) {
            return set("checkedImgPath", value);
        }

        public Builder setCheckBoxWidth(int value) {
            return set("checkBoxWidth", value);
        }

        public Builder setCheckBoxHeight(int value) {
            return set("checkBoxHeight", value);
        }

        public Builder setPrivacyState(boolean value) {
            return set("privacyState", value);
        }

        public Builder setScreenOrientation(int value) {
            return set("screenOrientation", value);
        }

        public Builder setAuthPageActIn(String first, String second) {
            return set("authPageActIn", new Object[]{first, second});
        }

        public Builder setAuthPageActOut(String first, String second) {
            return set("authPageActOut", new Object[]{first, second});
        }

        public Builder setAppPrivacyOne(String first, String second) {
            return set("appPrivacyOne", new Object[]{first, second});
        }

        public Builder setAppPrivacyTwo(String first, String second) {
            return set("appPrivacyTwo", new Object[]{first, second});
        }

        public Builder setAppPrivacyThree(String first, String second) {
            return set("appPrivacyThree", new Object[]{first, second});
        }

        public Builder setAppPrivacyColor(int first, int second) {
            return set("appPrivacyColor", new Object[]{first, second});
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(new HashMap<>(values));
        }
    }
}
