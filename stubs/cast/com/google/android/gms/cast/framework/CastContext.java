/* Stand-in for the Google Cast framework (Google Play services), which is not served here and needs
 * a receiver device: only the members that CastController calls. See README.md. */
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.welvinia.stubs.CastReceiver;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext sInstance;
    private final SessionManager mSessionManager = new SessionManager();
    private final List<CastStateListener> mListeners = new ArrayList<>();

    public static CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CastContext();
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public int getCastState() {
        if (CastReceiver.get() == null) {
            return CastState.NO_DEVICES_AVAILABLE;
        }
        return mSessionManager.getCurrentCastSession() == null ? CastState.NOT_CONNECTED : CastState.CONNECTED;
    }

    public void addCastStateListener(CastStateListener listener) {
        mListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        mListeners.remove(listener);
    }

    /** Tells the listeners that a receiver joined or left, or a session started or ended. */
    public static void castStateChanged() {
        if (sInstance != null) {
            for (CastStateListener listener : new ArrayList<>(sInstance.mListeners)) {
                listener.onCastStateChanged(sInstance.getCastState());
            }
        }
    }
}
