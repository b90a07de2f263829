package com.welvinia.channelapp;

/**
 * In-app sign-up: the subscribeUrl page, shown inside the app.
 */
public class SignUpActivity extends WebLinkActivity {
    @Override
    String getUrl() {
        return getString(R.string.subscribeUrl);
    }
}
