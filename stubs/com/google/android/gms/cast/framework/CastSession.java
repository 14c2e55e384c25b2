/* Stand-in for the Google Cast framework's CastSession: a session with a plain stand-in receiver. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient;

    CastSession(CastOptions options) {
        remoteMediaClient = new RemoteMediaClient(options);
    }

    // Like the real API: no client once the session is no longer connected.
    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }
}
