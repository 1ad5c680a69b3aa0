/*
 * Robolectric tests for the broadcast receiver screens inside MainPagerFragment. Page 0 lists
 * intent actions with receiver counts, and pages 1 and 2 list user and system apps. setUp clears
 * the static showAll flag, installs a user package with two receivers (one disabled) and a system
 * package with one, and waits for the action list to reach 11 rows. Tests move from an action or
 * app to its receivers. They toggle them through pm or, with the ifw preference on, through
 * intent-firewall XML under TestDevice.STATE, and check rows, the app database and recorded
 * commands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Screens.*;

import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReceiversTest {
    private static final String BOOT = "android.intent.action.BOOT_COMPLETED";
    private BaseActivity activity;
    private MainPagerFragment main;

    /**
     * Builds one receiver element whose intent filter holds an action element for each given
     * action; extra is placed inside the opening tag as raw attributes.
     */
    private static String receiver(String name, String extra, String... actions) {
        StringBuilder filter = new StringBuilder();
        for (String action : actions) {
            filter.append("<action android:name=\"").append(action).append("\"/>");
        }
        return "<receiver android:name=\"" + name + "\"" + extra + "><intent-filter>" + filter + "</intent-filter></receiver>";
    }

    @Before
    public void setUp() throws Exception {
        // showAll is static, so it is reset through reflection; a value left true by an earlier
        // test would make the action list show all actions from the start.
        Field showAll = ReceiverListFragment2.class.getDeclaredField("showAll");
        showAll.setAccessible(true);
        showAll.setBoolean(null, false);
        TestDevice.reset();
        TestDevice.install("com.example.user", false, receiver(".Boot", "", BOOT, "com.example.PING")
                + receiver("Net", " android:enabled=\"false\"", BOOT, "android.net.conn.CONNECTIVITY_CHANGE"));
        TestDevice.install("com.example.sys", true, receiver("com.example.sys.Start", "", BOOT));
        activity = host(main = new MainPagerFragment());
        await(() -> rows(page(main, R.id.pager, 0)).size() == 11);
    }

    private long query(String sql) {
        // Runs a single-value SQL query on the app's database, so tests can check what the screens
        // store.
        return DatabaseUtils.longForQuery(AppDatabase.getInstance(activity).getReadableDatabase(), sql, null);
    }

    @Test
    public void appTabsListAppsWithReceiverCountsFillAppsTableAndFilter() {
        AppManagerFragment user = page(main, R.id.pager, 1);
        assertEquals("com.example.user 3 2", row(rows(user).get(0), R.id.title, R.id.summary, R.id.summary2));
        assertEquals("com.example.sys 3 1", row(rows(page(main, R.id.pager, 2)).get(0), R.id.title, R.id.summary, R.id.summary2));
        // Loading the app tabs also fills the apps table, with the system package stored as
        // is_system=1.
        assertEquals(1, query("select count(*) from apps where package_name='com.example.sys' and is_system=1"));
        // The filter is not case-sensitive, since "USER" matches com.example.user; a query that
        // matches nothing shows the "Nothing found" text.
        user.onQueryTextChange("USER");
        await(() -> rows(user).size() == 1);
        user.onQueryTextChange("nothing like it");
        await(() -> rows(user).isEmpty());
        assertTrue(find(user.getView(), "Nothing found") != null);

        // A query kept over a menu rebuild is not brought back once cleared.
        ((ViewPager) main.getView().findViewById(R.id.pager)).setCurrentItem(1);
        // The menu is rebuilt once while the query is set and once after it is cleared, and the
        // search view must hold the current query each time.
        activity.supportInvalidateOptionsMenu();
        idle();
        user.searchView.setQuery("USER", false);
        activity.supportInvalidateOptionsMenu();
        idle();
        assertEquals("USER", user.searchView.getQuery().toString());
        user.searchView.setQuery("", false);
        activity.supportInvalidateOptionsMenu();
        idle();
        assertEquals("", user.searchView.getQuery().toString());
    }

    @Test
    public void actionListCountsSystemActionsAndShowsAllActionsFound() {
        ReceiverListFragment2 actions = page(main, R.id.pager, 0);
        // Actions are shown by a readable label with total and enabled counts.
        assertEquals("Boot completed 3 1", row(rows(actions).get(0), R.id.action_name, R.id.total_num, R.id.enabled_num));
        assertEquals("Connectivity changed 1 1", row(rows(actions).get(1), R.id.action_name, R.id.total_num, R.id.enabled_num));
        ((ViewPager) main.getView().findViewById(R.id.pager)).setCurrentItem(0);
        activity.supportInvalidateOptionsMenu();
        await(() -> find(activity.getWindow().getDecorView(), "Show all") != null);
        // Show all lists the raw action strings, three of them, and is then filtered
        // case-insensitively, "ping" matching com.example.PING.
        find(activity.getWindow().getDecorView(), "Show all").performClick();
        await(() -> rows(actions).size() == 3);
        assertEquals(BOOT + " 3 1", row(rows(actions).get(0), R.id.action_name, R.id.total_num, R.id.enabled_num));
        actions.onQueryTextChange("ping");
        await(() -> rows(actions).size() == 1 && row(rows(actions).get(0), R.id.action_name).equals("com.example.PING"));
    }

    @Test
    public void actionOpensItsReceiversWhoseClickIsSaved() throws Exception {
        rows(page(main, R.id.pager, 0)).get(0).performClick();
        ActionPagerFragment pager = top(activity);
        ActionReceiversFragment user = page(pager, R.id.receiver_pager, 0);
        await(() -> rows(user).size() == 2);
        View boot = rows(user).get(0);
        assertEquals("com.example.user Boot", row(boot, R.id.app_name, R.id.app_class_name));
        Spanned actions = (Spanned) ((TextView) boot.findViewById(R.id.actions)).getText();
        // The first span in the actions text must start at offset 0.
        assertEquals(0, actions.getSpanStart(actions.getSpans(0, actions.length(), Object.class)[0]));
        boot.performClick();
        // Clicking the Boot receiver writes enabled=0 to the receiver table and records a pm
        // disable.
        await(() -> query("select enabled from receiver where class_name='com.example.user.Boot'") == 0);
        assertTrue(TestDevice.commands().contains("pm disable com.example.user/com.example.user.Boot"));
        // With the ifw preference on, toggling Net writes a component-filter for it into the
        // package's firewall XML, and the list still has two rows afterwards.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ifw", true).commit();
        rows(user).get(1).performClick();
        File rules = new File(TestDevice.STATE, "data/system/ifw/com.example.user.xml");
        await(() -> rules.exists() && new String(Files.readAllBytes(rules.toPath()))
                .contains("<component-filter name=\"com.example.user/com.example.user.Net\" />") && rows(user).size() == 2);
        View tabs = pager.getView().findViewById(R.id.receiver_tabs);
        rows(user).get(1).performLongClick();
        // A long click starts selection and recolours the tabs strip with the action-mode
        // background; finishSelection sets it back to the accent colour.
        assertEquals(activity.getColor(R.color.action_mode_background), ((ColorDrawable) tabs.getBackground()).getColor());
        user.finishSelection();
        assertEquals(activity.getColor(R.color.colorAccent), ((ColorDrawable) tabs.getBackground()).getColor());
    }

    @Test
    public void backFromAnActionRecountsItAndItsScreenHoldsNoHomeItems() {
        rows(page(main, R.id.pager, 0)).get(0).performClick();
        ActionReceiversFragment user = page(top(activity), R.id.receiver_pager, 0);
        await(() -> rows(user).size() == 2);
        activity.supportInvalidateOptionsMenu();
        idle();
        // The action's receiver screen has neither the Show all item nor the search view in its
        // menu.
        assertNull(find(activity.getWindow().getDecorView(), "Show all"));
        assertNull(activity.findViewById(R.id.search));
        rows(user).get(0).performClick();
        await(() -> query("select enabled from receiver where class_name='com.example.user.Boot'") == 0);
        activity.onBackPressed();
        ReceiverListFragment2 actions = page(main, R.id.pager, 0);
        // Returning to the list after disabling Boot must reload it with the Boot completed counts
        // changed from 3 1 to 3 2, while Connectivity changed keeps 1 1.
        await(() -> rows(actions).size() == 11 && row(rows(actions).get(0), R.id.action_name, R.id.total_num, R.id.enabled_num).equals("Boot completed 3 2"));
        assertEquals("Connectivity changed 1 1", row(rows(actions).get(1), R.id.action_name, R.id.total_num, R.id.enabled_num));
    }

    @Test
    public void appOpensItsReceiversToggledThroughRoot() throws Exception {
        rows(page(main, R.id.pager, 1)).get(0).performClick();
        ReceiverListFragment receivers = top(activity);
        await(() -> rows(receivers).size() == 2);
        List<View> rows = rows(receivers);
        // The actions text lists each of the receiver's actions on its own line.
        assertEquals("Boot " + BOOT + "\ncom.example.PING", row(rows.get(0), R.id.name, R.id.actions));
        rows.get(1).performClick();
        await(() -> rows(receivers).size() == 2);
        // Net is disabled in the manifest, so clicking it records pm enable.
        assertTrue(TestDevice.commands().contains("pm enable com.example.user/com.example.user.Net"));
        rows(receivers).get(0).performLongClick();
        assertTrue(receivers.actionModeCallback.hasActionMode());
        receivers.finishSelection();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ifw", true).commit();
        // In ifw mode the toggled row shows a status icon in place of its checkbox.
        rows(receivers).get(1).performClick();
        await(() -> rows(receivers).size() == 2 && rows(receivers).get(1).findViewById(R.id.status_icon).isShown());
        assertEquals(View.GONE, rows(receivers).get(1).findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void refusedRootLeavesTheReceiverAsItWasAndTells() throws Exception {
        rows(page(main, R.id.pager, 1)).get(0).performClick();
        ReceiverListFragment receivers = top(activity);
        await(() -> rows(receivers).size() == 2);
        // Root is refused only after the list has loaded, so the failed toggle must leave the
        // checkbox checked and the stored enabled value at 1. No command is recorded.
        TestDevice.write("su_denied", "");
        rows(receivers).get(0).performClick();
        await(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((Checkable) rows(receivers).get(0).findViewById(R.id.checkbox)).isChecked());
        assertEquals(1, query("select enabled from receiver where class_name='com.example.user.Boot'"));
        assertTrue(TestDevice.commands().isEmpty());
    }
}
