/* Stand-in for the Google Cast framework's CastContext: one per process, built from the app's OptionsProvider. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    static final String OPTIONS_PROVIDER_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager;
    private final List<CastStateListener> stateListeners = new ArrayList<CastStateListener>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
        this.sessionManager = new SessionManager(castOptions, this);
    }

    /**
     * Unlike the real CastContext, which throws IllegalStateException when called off the main
     * thread, this accepts calls from any thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            instance = new CastContext(loadProvider(app).getCastOptions(app));
        }
        return instance;
    }

    // Instantiates the OptionsProvider named in the manifest meta-data.
    private static OptionsProvider loadProvider(Context context) {
        String name;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot read application meta-data", e);
        }
        if (name == null) {
            throw new IllegalStateException("Missing meta-data " + OPTIONS_PROVIDER_KEY);
        }
        try {
            return (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create OptionsProvider " + name, e);
        } catch (ClassCastException e) {
            throw new IllegalStateException(name + " is not an OptionsProvider", e);
        }
    }

    /**
     * The body is empty in this stub, while the real framework uses this call to track the
     * activity's lifecycle on platforms older than Ice Cream Sandwich.
     */
    public void registerLifecycleCallbacksBeforeIceCreamSandwich(FragmentActivity activity,
            Bundle savedInstanceState) {
        // Nothing to track: the stand-in keeps no per-activity state.
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    // Called by SessionManager as sessions start and end.
    void updateCastState(int newState) {
        castState = newState;
        for (CastStateListener l : new ArrayList<CastStateListener>(stateListeners)) {
            l.onCastStateChanged(castState);
        }
    }
}
