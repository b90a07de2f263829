package com.welvinia.channelapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells where to subscribe, for devices that cannot open the sign-up page themselves.
 */
public class SignUpLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.fireTvSubscribeText);
        setContentView(text);
    }
}
