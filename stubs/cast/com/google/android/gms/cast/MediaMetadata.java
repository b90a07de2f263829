/* Stand-in for the Google Cast framework (Google Play services), which is not served here and needs
 * a receiver device: only the members that CastController calls. See README.md. */
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "title";
    private final Bundle mValues = new Bundle();

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public String getString(String key) {
        return mValues.getString(key);
    }
}
