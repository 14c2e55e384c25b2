/* Stand-in for the Google Cast framework's SessionManager: starts and ends cast sessions. */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private static final int STARTING = 0;
    private static final int STARTED = 1;
    private static final int ENDING = 2;
    private static final int ENDED = 3;

    private final CastOptions options;
    private final CastContext castContext;
    private final List<Registration<?>> registrations = new ArrayList<Registration<?>>();
    private CastSession currentSession;

    SessionManager(CastOptions options, CastContext castContext) {
        this.options = options;
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener,
            Class<T> sessionClass) {
        if (listener == null || sessionClass == null) {
            throw new IllegalArgumentException("listener and session class must not be null");
        }
        registrations.add(new Registration<T>(listener, sessionClass));
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener,
            Class<T> sessionClass) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration<?> r = registrations.get(i);
            if (r.listener == listener && r.type == sessionClass) {
                registrations.remove(i);
            }
        }
    }

    /** Connects to the stand-in receiver (called by the route button). */
    public void startSession() {
        if (currentSession != null) {
            return;
        }
        CastSession session = new CastSession(options);
        notifyAll(STARTING, session, null);
        castContext.updateCastState(CastState.CONNECTING);
        session.setConnected(true);
        currentSession = session;
        notifyAll(STARTED, session, UUID.randomUUID().toString());
        castContext.updateCastState(CastState.CONNECTED);
    }

    /** Ends the current session; the stand-in receiver has nothing more to stop. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        notifyAll(ENDING, session, null);
        session.setConnected(false);
        currentSession = null;
        notifyAll(ENDED, session, null);
        castContext.updateCastState(CastState.NOT_CONNECTED);
    }

    private void notifyAll(int event, Session session, String sessionId) {
        // Copy, so listeners may unregister from a callback.
        for (Registration<?> r : new ArrayList<Registration<?>>(registrations)) {
            r.dispatch(event, session, sessionId);
        }
    }

    private static class Registration<T extends Session> {
        final SessionManagerListener<T> listener;
        final Class<T> type;

        Registration(SessionManagerListener<T> listener, Class<T> type) {
            this.listener = listener;
            this.type = type;
        }

        void dispatch(int event, Session session, String sessionId) {
            if (!type.isInstance(session)) {
                return;
            }
            T s = type.cast(session);
            switch (event) {
                case STARTING:
                    listener.onSessionStarting(s);
                    break;
                case STARTED:
                    listener.onSessionStarted(s, sessionId);
                    break;
                case ENDING:
                    listener.onSessionEnding(s);
                    break;
                default:
                    // Ended always passes error code 0, and this stub never calls the
                    // start-failed, resuming, resumed, resume-failed or suspended callbacks, which
                    // the real framework delivers for those events.
                    listener.onSessionEnded(s, 0);
                    break;
            }
        }
    }
}
