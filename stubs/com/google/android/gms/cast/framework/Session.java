/* Stand-in for the Google Cast framework's Session: a connection to a receiver device. */
package com.google.android.gms.cast.framework;

public abstract class Session {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    // Set by SessionManager when the session starts or ends.
    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
