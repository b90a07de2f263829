package com.welvinia.channelapp;

import android.app.Application;
import android.content.Context;

/**
 * Gives code without a Context of its own (the feed parsers) the application context.
 */
public class ChannelApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    static Context getContext() {
        return sContext;
    }
}
