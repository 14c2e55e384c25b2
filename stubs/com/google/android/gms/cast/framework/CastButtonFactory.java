/* Stand-in for the Google Cast framework's CastButtonFactory: wires the cast menu item to the SessionManager. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(final Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu has no item with id " + menuResourceId);
        }
        // The button shows only where casting is set up.
        item.setVisible(true);
        // Unlike the Cast framework, there is no device chooser: a click starts or ends a session
        // directly.
        item.setOnMenuItemClickListener(
new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clicked) {
                // Picking the button connects to the stand-in device, or disconnects.
                SessionManager manager = CastContext.getSharedInstance(context).getSessionManager();
                if (manager.getCurrentCastSession() != null) {
                    manager.endCurrentSession(true);
                } else {
                    manager.startSession();
                }
                return true;
            }
        });
        return item;
    }
}
