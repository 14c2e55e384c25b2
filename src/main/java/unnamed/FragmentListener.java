/*
 * Callback handed a fragment manager when its back stack changes.
 */
package unnamed;

public interface FragmentListener {
    void onBackStackChanged(android.support.v4.app.FragmentManager fragmentManager);
}
