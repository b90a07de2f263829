/* Stand-in for the Google Cast framework (Google Play services), which is not served here and needs
 * a receiver device: only the members that CastController calls. See README.md. */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mSession;

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        mListeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return mSession;
    }

    /** What choosing the receiver in the cast button's dialog does. */
    void startSession() {
        mSession = new CastSession();
        CastContext.castStateChanged();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionStarted(mSession, "session");
        }
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = mSession;
        if (session == null) {
            return;
        }
        mSession = null;
        CastContext.castStateChanged();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
