package unnamed;

/**
 * Callback told when fragment manager content changes.
 */
public interface FragmentListener {
    void onFragmentChanged(android.support.v4.app.w fragmentManager);
}
