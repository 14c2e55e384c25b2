/*
 * Runs the main screen, where a navigation drawer switches between four pages (channel tabs,
 * favorites, downloads, settings) held in one container, and the toolbar's search, edit and add
 * items act on whichever page is current. Pages are created once, cached by class in
 * fragmentCache, and switched by hiding all of them and showing one, with currentFragmentClass
 * naming the visible page; after recreation both are rebuilt from the fragment manager. Back
 * presses close the drawer, pop the page's child back stack, return to the first page, or ask to
 * exit on the channel page. Cast listeners are created in onCreate, attached in onResume and
 * detached in onPause, each only when cast is available.
 */
package pis.android.rss.rsschanel.function.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ActionMode;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.rssvideochannel.app.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.BaseCastActivity;
import unnamed.BaseCastFragment;
import unnamed.BaseStackFragment;
import unnamed.ChannelTabFragment;
import unnamed.DownloadFragment;
import unnamed.FavoritesPage;
import unnamed.FragmentListener;
import unnamed.NetworkUtils;
import unnamed.SettingsPage;
import unnamed.StringConsumer;
import unnamed.StringProvider;

public class HomeActivity extends BaseCastActivity implements NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener, FragmentListener {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Class of the page being shown; null until onCreate sets it, and used by every handler as the
     * key into fragmentCache.
     */
    private Class<? extends Fragment> currentFragmentClass = null;
    /**
     * Holds one instance per page class, added to the container once; later switches only hide and
     * show these instances.
     */
    private Map<Class<? extends Fragment>, Fragment> fragmentCache = new HashMap<>();
    /**
     * Set while the edit action mode is running and cleared when it ends, so startActionModeFor
     * starts at most one at a time.
     */
    private ActionMode actionMode;

    private void setupSearchView(SearchView searchView) {
    }

    /**
     * mutate() keeps the tint from reaching other users of the same drawable resource; a null item
     * or icon is skipped.
     */
    private void tintMenuIcon(MenuItem item, int color) {
        if (item == null)
            return;
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, color));

            item.setIcon(wrapped);
        }
    }

    /**
     * Drives edit mode; while it runs the drawer is locked shut, and ending it unlocks the drawer
     * again.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            return false;
        }

        // Calls startActionModeFor before clearing actionMode, so that call only toggles the
        // page's edit mode off; with actionMode cleared first it would open a new action mode
        // instead.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            Fragment fragment = fragmentCache.get(currentFragmentClass);
            startActionModeFor(fragment);
            actionMode = null;
        }
    };

    /**
     * Adds all four pages in one transaction, each placed in the container and cached; hiding all
     * but one is left to the showFragment call that follows.
     */
    private void addAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        getOrCreateFragment(transaction, ChannelTabFragment.class);
        getOrCreateFragment(transaction, FavoritesPage.class);
        getOrCreateFragment(transaction, DownloadFragment.class);
        getOrCreateFragment(transaction, SettingsPage.class);

        transaction.commit();
    }

    /**
     * Shared by the toolbar navigation click and the home item, so a press with the drawer open
     * only closes the drawer.
     */
    private void closeDrawerOrGoBack() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            onBackPressed();
        }
    }

    /**
     * Only the channel page has an add dialog; on any other page the add item does nothing.
     */
    private void handleAddAction(Fragment fragment) {
        if (fragment != null && currentFragmentClass == ChannelTabFragment.class) {
            ChannelTabFragment channelTabFragment = (ChannelTabFragment) fragment;
            channelTabFragment.showAddDialog();
        }
    }

    /**
     * Returns at once without cast; otherwise creates the state listener and keeps the shared cast
     * context that registerCastListener and unregisterCastListener use later.
     */
    public void initCast(Bundle savedInstanceState) {
        if (!NetworkUtils.isCastAvailable(this)) {
            return;
        }
        this.castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int state) {
                // Every cast state but NO_DEVICES_AVAILABLE is passed on to onCastSessionUpdated.
                if (state != CastState.NO_DEVICES_AVAILABLE) {
                    onCastSessionUpdated();
                }
            }
        };
        this.castContext = CastContext.getSharedInstance(this);
        this.castContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
    }

    /**
     * Called from onResume. castSession is looked up only if none is known yet.
     */
    private void registerCastListener() {
        if (!NetworkUtils.isCastAvailable(this)) {
            return;
        }

        // castStateListener and castContext are only set by initCast when cast is available. This
        // method checks the same condition, so they are non-null here.
        this.castContext.addCastStateListener(this.castStateListener);
        this.castContext.getSessionManager().addSessionManagerListener(this.castSessionListener, CastSession.class);
        if (castSession == null) {
            this.castSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        }
    }

    /**
     * Mirrors registerCastListener and runs from onPause, so the listeners are attached only while
     * the activity is resumed.
     */
    private void unregisterCastListener() {
        if (!NetworkUtils.isCastAvailable(this)) {
            return;
        }

        this.castContext.removeCastStateListener(this.castStateListener);
        this.castContext.getSessionManager().removeSessionManagerListener(this.castSessionListener, CastSession.class);
    }

    /**
     * Must run before setupDrawer, which hands this toolbar to the drawer toggle.
     */
    private void setupToolbar() {
        setTitle(getString(R.string.channel_titile));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void onCastSessionUpdated() {
    }

    /**
     * Goes through selectNavigationItem, so the page, checked item and title all follow menu item
     * 0.
     */
    private void selectFirstNavItem() {
        selectNavigationItem(navigationView.getMenu().getItem(0));
    }

    /**
     * Returns the cached page if there is one; otherwise creates it with its no-argument
     * constructor, adds it to the container in the given transaction and caches it. The add takes
     * effect only when the caller commits. Returns null if the class cannot be instantiated.
     */
    private Fragment getOrCreateFragment(FragmentTransaction transaction, Class<? extends Fragment> cls) {
        if (fragmentCache.containsKey(cls)) {
            return fragmentCache.get(cls);
        } else {
            try {
                Fragment fragment = cls.newInstance();
                transaction.add(R.id.frameLayoutContainer, fragment);

                fragmentCache.put(cls, fragment);

                return fragment;
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * A null fragment does nothing. Otherwise the action mode starts if none is running, then the
     * current page toggles its edit mode; settings has no edit mode, so only the action mode
     * appears there.
     */
    private void startActionModeFor(Fragment fragment) {
        if (fragment == null)
            return;
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }

        if (currentFragmentClass == ChannelTabFragment.class) {
            ChannelTabFragment channelTabFragment = (ChannelTabFragment) fragment;
            channelTabFragment.toggleEditMode();
        } else if (currentFragmentClass == FavoritesPage.class) {
            FavoritesPage favoritesPage = (FavoritesPage) fragment;
            favoritesPage.toggleEditMode();
        } else if (currentFragmentClass == DownloadFragment.class) {
            DownloadFragment downloadFragment = (DownloadFragment) fragment;
            downloadFragment.toggleEditMode();
        }
    }

    /**
     * Maps the menu id to a page class; any id not listed means the channel page.
     */
    private void selectNavigationItem(MenuItem menuItem) {
        Class<? extends Fragment> selectedFragmentClass;
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.nav_favorites:
                selectedFragmentClass = FavoritesPage.class;
                break;
            case R.id.nav_download:
                selectedFragmentClass = DownloadFragment.class;
                break;
            case R.id.nav_settings:
                selectedFragmentClass = SettingsPage.class;
                break;


            default:
                selectedFragmentClass = ChannelTabFragment.class;
                break;
        }

        // Re-selecting the current page pops its own stack when it keeps one, instead of switching
        // pages.
        if (selectedFragmentClass == currentFragmentClass) {
            Fragment currentFragment = fragmentCache.get(currentFragmentClass);
            if (currentFragment instanceof BaseStackFragment) {
                ((BaseStackFragment) currentFragment).popBackStack();
            }
            drawerLayout.closeDrawers();
            return;
        }
        // Select new fragment.
        currentFragmentClass = selectedFragmentClass;
        invalidateOptionsMenu();

        showFragment(currentFragmentClass);

        // Highlight the selected item.
        menuItem.setChecked(true);
        // Set action bar title.
        setTitle(menuItem.getTitle());
        // Close the navigation drawer.
        drawerLayout.closeDrawers();

        // The toolbar follows the page's child back stack, which is read only once the page is
        // added; a page still waiting in a transaction is skipped.
        if (fragmentCache.get(currentFragmentClass).isAdded()) {
            updateToolbarForBackStack(fragmentCache.get(currentFragmentClass).getChildFragmentManager());
        }
    }

    /**
     * With 0 child entries the drawer icon shows, and with 1 or more it gives way to the up arrow.
     * The title then comes from the top child page when that page provides one, otherwise from the
     * page itself.
     */
    private void updateToolbarForBackStack(FragmentManager fm) {
        int entryCount = fm.getBackStackEntryCount();
        if (entryCount == 0) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }

        Fragment fragment = fragmentCache.get(currentFragmentClass);
        if (fragment instanceof BaseStackFragment) {
            Fragment topFragment = ((BaseStackFragment) fragment).getTopFragment();

            if (topFragment instanceof BaseCastFragment) {
                setTitle(((BaseCastFragment) topFragment).provide());
            } else {
                setTitle(((StringProvider)fragment).provide());
            }
        }
    }

    /**
     * Tints the search, cast, edit and add icons white; items not found come back null and are
     * skipped by tintMenuIcon.
     */
    private void tintMenuItems(Menu menu) {
        tintMenuIcon(menu.findItem(R.id.menu_item_search), R.color.white);
        tintMenuIcon(menu.findItem(R.id.media_route_menu_item), R.color.white);
        tintMenuIcon(menu.findItem(R.id.menu_item_edit), R.color.white);
        tintMenuIcon(menu.findItem(R.id.menu_item_add), R.color.white);
        tintMenuIcon(mediaRouteMenuItem, R.color.white);
    }

    /**
     * Receives a fragment manager whose stack changed, updates the toolbar from its entry count,
     * then rebuilds the menu.
     */
    @Override
    public void onBackStackChanged(FragmentManager fm) {
        updateToolbarForBackStack(fm);
        invalidateOptionsMenu();
    }

    /**
     * Each keystroke goes to the current page if it accepts strings; pages that do not accept
     * strings ignore the search text.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Fragment fragment = fragmentCache.get(currentFragmentClass);
        if (fragment instanceof StringConsumer) {
            ((StringConsumer) fragment).accept(newText);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Gets or creates the page, hides every cached page, then shows the requested one, all in a
     * single commit. A newly created page is cached before the loop, so it is hidden and then
     * shown within the same transaction.
     */
    public void showFragment(Class<? extends Fragment> mClass) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = getOrCreateFragment(transaction, mClass);

        for (Fragment currentFragment : fragmentCache.values()) {
            transaction.hide(currentFragment);
        }

        transaction.show(fragment);
        transaction.commit();
    }

    /**
     * Called from onPrepareOptionsMenu. Edit and add show on the channel page only with no active
     * search; favorites shows edit under the same rule; downloads always shows edit; settings
     * hides all three. Search shows on every page but settings, and with no current page nothing
     * changes.
     */
    public void updateMenuVisibility(Menu menu) {
        if (currentFragmentClass == ChannelTabFragment.class) {
            ChannelTabFragment channelTabFragment = (ChannelTabFragment) fragmentCache.get(currentFragmentClass);
            boolean visible = channelTabFragment.getSearchQuery() == null;
            menu.findItem(R.id.menu_item_edit).setVisible(visible);// enable editing only when there is no search query
            menu.findItem(R.id.menu_item_add).setVisible(visible);
        } else if (currentFragmentClass == FavoritesPage.class) {
            menu.findItem(R.id.menu_item_add).setVisible(false);
            boolean visible = ((FavoritesPage)fragmentCache.get(currentFragmentClass)).getSearchQuery() == null;
            menu.findItem(R.id.menu_item_edit).setVisible(visible);
        } else if (currentFragmentClass == SettingsPage.class) {
            menu.findItem(R.id.menu_item_edit).setVisible(false);
            menu.findItem(R.id.menu_item_add).setVisible(false);
            menu.findItem(R.id.menu_item_search).setVisible(false);
            return;
        } else if (currentFragmentClass == DownloadFragment.class) {
            menu.findItem(R.id.menu_item_add).setVisible(false);
            menu.findItem(R.id.menu_item_edit).setVisible(true);

        } else {
            return;
        }
        menu.findItem(R.id.menu_item_search).setVisible(true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        selectNavigationItem(item);
        return true;
    }

    /**
     * The layout depends on whether cast is available.
     */
    @Override
    public int getLayoutId() {
        if(NetworkUtils.isCastAvailable(this))
            return R.layout.activity_home;
        else
            return R.layout.activity_home_without_cast;

    }
    /**
     * Needs the toolbar from setupToolbar. The toggle rebuilds the menu whenever the drawer opens
     * or closes, and opening also turns the drawer icon back on.
     */
    public void setupDrawer() {
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        assert navigationView != null;
        navigationView.setNavigationItemSelectedListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerToggle.setDrawerIndicatorEnabled(true);
                invalidateOptionsMenu();
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                return super.onOptionsItemSelected(item);
            }
        };

        // intercept navigate up clicking, if in a fragment, navigate up within fragment's stack
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawerOrGoBack();
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        drawerToggle.syncState();
    }

    /**
     * Handles a press in this order: an open drawer closes; otherwise the current page's child
     * stack pops one entry if it has any; otherwise the channel page asks to exit, and any other
     * page returns to the first navigation item.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        assert drawer != null;

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment currentFragment = fragmentCache.get(currentFragmentClass);
            //at home page,  can not go back anymore
            if (currentFragmentClass == ChannelTabFragment.class) {
                ChannelTabFragment channelTabFragment = (ChannelTabFragment) currentFragment;
                if (channelTabFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    FragmentManager fragmentManager = channelTabFragment.getChildFragmentManager();
                    fragmentManager.beginTransaction().commitAllowingStateLoss();
                    fragmentManager.popBackStack();
                    return;
                }
                showExitDialog();
            } else if (currentFragmentClass == FavoritesPage.class) {
                FavoritesPage favoritesPage = (FavoritesPage) currentFragment;
                if (favoritesPage.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    FragmentManager fragmentManager = favoritesPage.getChildFragmentManager();
                    fragmentManager.beginTransaction().commitAllowingStateLoss();
                    fragmentManager.popBackStack();
                    return;
                }
                selectFirstNavItem();
            } else if (currentFragmentClass == SettingsPage.class) {
                SettingsPage settingsPage = (SettingsPage) currentFragment;
                if (settingsPage.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    FragmentManager fragmentManager = settingsPage.getChildFragmentManager();
                    fragmentManager.beginTransaction().commitAllowingStateLoss();
                    fragmentManager.popBackStack();
                    return;
                }
                selectFirstNavItem();
            } else
                selectFirstNavItem();
        }
    }

    /**
     * OK finishes the activity; Cancel only dismisses the dialog.
     */
    private void showExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit_app_msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout
        setupToolbar();
        setupDrawer();

        // Runs before the pages are set up; the listeners it creates are attached later in
        // onResume.
        initCast(savedInstanceState);

        // On recreation the fragment manager restores its own fragments, so they are not added
        // again. fragmentCache and currentFragmentClass are filled from the restored pages.
        if (savedInstanceState == null) {
            addAllFragments();

            currentFragmentClass = ChannelTabFragment.class;
            showFragment(currentFragmentClass);

        } else {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment.getId() == R.id.frameLayoutContainer) {
                    fragmentCache.put(fragment.getClass(), fragment);
                    // The one page not hidden was the visible one, so it becomes current;
                    // fragments in other containers are left out of the cache.
                    if (!fragment.isHidden()) {
                        currentFragmentClass = fragment.getClass();
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        return super.onContextItemSelected(item);
    }

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
        }
    };

    /**
     * Inflates the same context_menu resource the edit action mode uses.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    /**
     * A failure to set up the cast button is only logged, so the menu still builds. The search
     * view gets this activity as its listener, which forwards the text in onQueryTextChange.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        if (NetworkUtils.isCastAvailable(this)) {
            try {
                mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_item_search));

        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }

        setupSearchView(searchView);

        tintMenuItems(menu);

        return true;
    }

    /**
     * Home, edit and add are handled here, but every case falls through to super, so the value
     * returned is the superclass's.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment currentFragment = fragmentCache.get(currentFragmentClass);
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                closeDrawerOrGoBack();
                break;
            case R.id.menu_item_edit:
                startActionModeFor(currentFragment);
                break;
            case R.id.menu_item_add:
                handleAddAction(currentFragment);
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Pairs with onResume, so the cast listeners are never attached while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterCastListener();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuVisibility(menu);

        return true;
    }

    /**
     * Rebuilds the menu so its visibility matches the current page, then reattaches the cast
     * listeners that onPause removed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        invalidateOptionsMenu();

        registerCastListener();
    }
}
