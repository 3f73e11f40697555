// Stand-in for the number sign-in SDK (a sign-in service): a custom view to show on the auth page.
package com.mobile.auth.gatewayauth;

import android.view.View;

public class AuthRegisterViewConfig {
    final View view;

    private AuthRegisterViewConfig(View view) {
        this.view = view;
    }

    public static class Builder {
        private View view;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Which part of the page holds the view; this stand-in's page has one body. */
        public Builder setRootViewId(int rootViewId) {
            return this;
        }

        public AuthRegisterViewConfig build() {
            return new AuthRegisterViewConfig(view);
        }
    }
}
