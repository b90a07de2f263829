package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Shown when a paid video is opened with no subscriber logged in: offers log-in and sign-up.
 */
public class SubscriberActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscriber_activity);
    }

    public void onLoginClicked(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void onSignUpClicked(View view) {
        SubscriptionUtil.startSignUp(this);
    }
}
