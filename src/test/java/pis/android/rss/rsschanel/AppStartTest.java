/*
 * Robolectric tests of the first launch of HomeActivity. The first test starts the home screen and
 * runs the application's onCreate a second time, then checks that the channels table still holds
 * exactly one row, which the Channels list shows as the sample channel; it also checks the toolbar
 * and drawer menus. The second test recreates the activity, switches pages from the drawer and
 * checks that exactly one of the restored page fragments is visible.
 */
package pis.android.rss.rsschanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import pis.android.rss.rsschanel.database.ChannelTable;
import pis.android.rss.rsschanel.function.home.HomeActivity;
import pis.android.rss.rsschanel.ui.RssVideoPlayerApplication;
import unnamed.FavoritesPage;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSeedsTheSampleChannelOnceAndShowsItOnTheChannelsPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Draining the main looper lets work that was posted during setup finish before the
        // database and views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // A second start of the application does not insert the sample again.
        new RssVideoPlayerApplication() {{ attachBaseContext(RuntimeEnvironment.getApplication()); }}.onCreate();
        Cursor c = home.getContentResolver().query(ChannelTable.CHANNELS_URI, null, null, null, null);
        // One row after two application starts shows that the sample is seeded only once.
        assertEquals(1, c.getCount());
        c.close();

        assertEquals("Channels", home.getTitle().toString());
        ListView list = (ListView) home.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sample RSS Channel", ((TextView) row.findViewById(R.id.channel_name)).getText().toString());

        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // The drawer is expected to hold exactly four items.
        assertEquals(4, drawer.size());
        Menu toolbar = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        assertTrue(toolbar.findItem(R.id.menu_item_search).isVisible());
        assertTrue(toolbar.findItem(R.id.menu_item_add).isVisible());
        // The edit item need only exist here; its visibility is not checked.
        assertNotNull(toolbar.findItem(R.id.menu_item_edit));
    }

    @Test
    public void afterRecreationTheDrawerShowsTheRestoredPagesOneAtATime() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Recreating the activity makes it restore its page fragments from saved state before the
        // drawer action runs.
        controller.recreate();
        HomeActivity home = controller.get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> pages = home.getSupportFragmentManager().getFragments();
        // All four pages are present after recreation, and the count of non-hidden pages proves
        // that only the favourites page is showing.
        assertEquals(4, pages.size());
        assertEquals(1, pages.stream().filter(f -> !f.isHidden()).count());
        assertTrue(pages.stream().anyMatch(f -> f instanceof FavoritesPage && !f.isHidden()));
    }
}
