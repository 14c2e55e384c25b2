/* Stand-in for the Google Cast framework's SessionProvider: extra session kinds (none here). */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
