package com.welvinia.channelapp;

import android.app.Activity;

/**
 * Casting from the video player. Casting is offered only while permitted.
 */
interface ICastController {
    /** Adds the cast button to the activity's controls and starts listening for receivers. */
    void setUpCasting(Activity activity);

    /** Stops listening. */
    void detach();

    void permitCasting(boolean permit);

    /** True while a receiver is present. */
    boolean canCast();

    /** The player's main video has been prepared on a new player. */
    void onPlayerCreated();
}
