package com.welvinia.channelapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

class SubscriptionUtil {
    public static void startSignUp(Context context) {
        Resources res = context.getResources();

        // In-app sign-up is used only when inAppSignups is true and the build is not marked
        // Amazon. Every other case leads to the sign-up link screen, a browser or the in-app web
        // view.
        if (!res.getBoolean(R.bool.inAppSignups) || res.getBoolean(R.bool.isAmazon)) {
            // On TV, show the sign-up link screen if there is sign-up link text
            // Otherwise try showing the sign-up URL in a browser if available
            // Then fall back to the link screen, or the URL in generic fullscreen mode
            if (Util.isTV(context) && res.getString(R.string.fireTvSubscribeText).length() != 0) {
                context.startActivity(new Intent(context, SignUpLinkActivity.class));
            } else {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.subscribeUrl))));
                } catch (ActivityNotFoundException e) {
                    // No activity can open the URL
                    if (res.getString(R.string.fireTvSubscribeText).length() != 0) {
                        context.startActivity(new Intent(context, SignUpLinkActivity.class));
                    } else {
                        // This is the last resort when no app can open the URL and there is no
                        // link text. The URL is then shown inside the app.
                        context.startActivity(WebLinkActivity.createIntent(context, res.getString(R.string.subscribeUrl)));
                    }
                }
            }
        } else {
            context.startActivity(new Intent(context, SignUpActivity.class));
        }
    }
}
