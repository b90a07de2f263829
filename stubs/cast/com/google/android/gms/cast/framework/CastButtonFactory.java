/* Stand-in for the Google Cast framework (Google Play services), which is not served here and needs
 * a receiver device: only the members that CastController calls. See README.md. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

public class CastButtonFactory {
    /** A press connects to the receiver that is present; with no chooser here there is one at most. */
    public static void setUpMediaRouteButton(final Context context, MediaRouteButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CastContext castContext = CastContext.getSharedInstance(context);
                if (castContext.getCastState() == CastState.NOT_CONNECTED) {
                    castContext.getSessionManager().startSession();
                }
            }
        });
    }
}
