/* Stand-in for the Google Cast framework (Google Play services), which is not served here and needs
 * a receiver device: only the members that CastController calls. See README.md. */
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTED = 4;
}
