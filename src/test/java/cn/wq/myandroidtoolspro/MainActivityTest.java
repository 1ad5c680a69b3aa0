/*
 * Robolectric tests of the main activity: the drawer's screens, search on two lists, back and home
 * handling, the theme restart and logging. launch() builds the activity to resumed and caches its
 * drawer and grid. settle() then advances the main looper so the drawer's slide finishes before
 * assertions. tap() finds a grid cell by item id and clicks it the way the grid would.
 */
package cn.wq.myandroidtoolspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tencent.mars.xlog.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cn.wq.navigationview.GridNavigationView;
import unnamed.AboutFragment;
import unnamed.AppListFragments;
import unnamed.AppManageFragment;
import unnamed.AppUtils;
import unnamed.BatteryUsageFragment;
import unnamed.MainPagerFragment;
import unnamed.PlaceholderFragment;
import unnamed.ProcessFragment;
import unnamed.RecyclerListFragment;
import unnamed.Screens;
import unnamed.TestDevice;
import unnamed.TypeTabFragment;
import unnamed.WatchingServiceSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DrawerLayout drawer;
    private GridNavigationView grid;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
    }

    private void launch(Intent intent) {
        // setClass changes the given intent in place, so a captured restart intent can be passed
        // back in unchanged.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        drawer = activity.findViewById(R.id.drawer_layout);
        grid = activity.findViewById(R.id.navigation_view);
        settle();
    }

    /** A second of the main thread's clock; the drawer slides on as a device's frames move it. */
    private void settle() {
        // Ten steps of 100 ms. computeScroll advances the drawer's scroller once per step, as a
        // drawn frame would.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private TextView cell(int id) {
        // Treats the child at index i as the cell for position i. Returns null when no item has
        // the id.
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemIdAtPosition(i) == id) {
                return (TextView) grid.getChildAt(i);
            }
        }
        return null;
    }

    private void tap(int id) {
        View cell = cell(id);
        // performItemClick calls the grid's item listener with this position and id, as a user tap
        // does.
        grid.performItemClick(cell, grid.getPositionForView(cell), id);
        settle();
    }

    @Test
    public void startsOnHomeWithTheDrawerOpenAndEachItemOpensItsScreen() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(drawer.isDrawerOpen(grid));
        assertEquals(MainPagerFragment.class, shown().getClass());
        // Pairs each drawer item id with a fragment built the way that item should build it. Only
        // its class and arguments are compared.
        Object[][] screens = {{R.id.nav_services, TypeTabFragment.newInstance(0)}, {R.id.nav_activities, TypeTabFragment.newInstance(2)},
                {R.id.nav_providers, TypeTabFragment.newInstance(3)}, {R.id.nav_app_manage, new AppManageFragment()},
                {R.id.nav_processes, new ProcessFragment()}, {R.id.nav_battery, new BatteryUsageFragment()},
                {R.id.nav_prefs, AppListFragments.create(0)}, {R.id.nav_databases, AppListFragments.create(1)},
                {R.id.nav_watching, new WatchingServiceSettings()}, {R.id.header, new PlaceholderFragment()},
                {R.id.nav_home, new MainPagerFragment()}, {R.id.nav_about, new AboutFragment()}};
        for (Object[] screen : screens) {
            // Each tap closes the drawer, so it is reopened before the next item.
            drawer.openDrawer(grid);
            tap((Integer) screen[0]);
            Fragment expected = (Fragment) screen[1];
            assertFalse(drawer.isDrawerOpen(grid));
            assertTrue(cell((Integer) screen[0]).isActivated());
            assertEquals(expected.getClass(), shown().getClass());
            // Bundle has no value equality, so the arguments are compared as strings; a null
            // bundle gives "null" on both sides.
            assertEquals(String.valueOf(expected.getArguments()), String.valueOf(shown().getArguments()));
        }
        // After the loop About is the last item tapped, so Home's cell is no longer activated.
        assertFalse(cell(R.id.nav_home).isActivated());
        assertEquals("About", cell(R.id.nav_about).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // recreated, it keeps the item (the menu key toggles the drawer on About alone) and its screen
        controller.recreate();
        activity = controller.get();
        drawer = activity.findViewById(R.id.drawer_layout);
        settle();
        assertEquals(AboutFragment.class, shown().getClass());
        // The grid field still points at the old activity's view. The drawer panel is taken here
        // as child 1 of the new DrawerLayout.
        assertFalse(drawer.isDrawerOpen(drawer.getChildAt(1)));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(drawer.isDrawerOpen(drawer.getChildAt(1)));
    }

    @Test
    public void searchOnProcessesAndBatteryNarrowsTheLoadedListAndClearingBringsItBack() throws Exception {
        // Six processes with PIDs 2000 to 2005 and six battery rows with uids 10050 to 10055.
        // "2000" matches only the first ps row and "moss" only com.example.moss, so each search
        // leaves exactly one row.
        StringBuilder ps = new StringBuilder("USER PID PPID VSZ RSS WCHAN ADDR S NAME\n");
        StringBuilder stats = new StringBuilder();
        String[] names = {"moss", "fern", "oak", "ivy", "elm", "yew"};
        for (int i = 0; i < names.length; i++) {
            ps.append("u0_a").append(50 + i).append(' ').append(2000 + i).append(" 1 10 10 futex_wait 0 S com.example.").append(names[i]).append('\n');
            stats.append("9,").append(10050 + i).append(",i,uid,").append(10050 + i).append(",com.example.").append(names[i]).append('\n');
        }
        TestDevice.write("ps", ps.toString());
        TestDevice.write("dumpsys/batterystats", stats.toString());
        launch(new Intent(Intent.ACTION_MAIN));
        Object[][] searches = {{R.id.nav_processes, "2000"}, {R.id.nav_battery, "moss"}};
        for (Object[] search : searches) {
            tap((Integer) search[0]);
            RecyclerListFragment list = (RecyclerListFragment) shown();
            // The lists load in the background, so the test waits for all six rows first.
            Screens.await(() -> list.getAdapter().getItemCount() == 6);
            SearchView view = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
            // Passing false sets the text without submitting, so the narrowing comes from the
            // query change alone.
            view.setQuery((String) search[1], false);
            Screens.await(() -> list.getAdapter().getItemCount() == 1);
            view.setQuery("", false);
            Screens.await(() -> list.getAdapter().getItemCount() == 6);
        }
    }

    @Test
    public void backWithTheDrawerOpenOnlyClosesItAndHomeTogglesIt() {
        launch(new Intent(Intent.ACTION_MAIN));
        // The launch leaves the drawer open, so this back press only closes it and the activity
        // keeps running.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(grid));
        assertFalse(activity.isFinishing());
        assertEquals(MainPagerFragment.class, shown().getClass());
        // The first home click opens the drawer, and the second closes it.
        for (boolean open : new boolean[]{true, false}) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
            settle();
            assertEquals(open, drawer.isDrawerOpen(grid));
        }
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aChosenThemeRestartsTheWindowInItWithTheDrawerClosed() {
        launch(new Intent(Intent.ACTION_MAIN));
        tap(R.id.header);
        // Nothing is saved yet, so the stored default 0 checks teal.
        assertTrue(((RadioButton) activity.findViewById(R.id.theme_teal)).isChecked());
        activity.findViewById(R.id.theme_grey).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        // The captured restart intent is launched as a fresh activity. That instance must start
        // with the drawer closed and with colorPrimary resolved to the grey colour.
        launch(restart);
        assertFalse(drawer.isDrawerOpen(grid));
        assertEquals(activity.getResources().getColor(R.color.primary_grey), AppUtils.resolveColor(activity, R.attr.colorPrimary));
    }

    @Test
    public void theLogGoesToTheAppendersFileUntilTheWindowCloses() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        Log.i("MainActivityTest", "while open");
        controller.pause().stop().destroy();
        Log.i("MainActivityTest", "after close");
        File[] files = new File(activity.getExternalFilesDir(null), "xlog").listFiles();
        String log = new String(Files.readAllBytes(files[0].toPath()));
        // The last line must be the one logged before destroy; the line logged after it must not
        // appear. files[0] takes the first entry listed in the xlog directory.
        assertTrue(log, log.endsWith("[MainActivityTest]while open\n"));
    }
}
