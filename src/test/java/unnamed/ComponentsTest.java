/*
 * Robolectric tests for the per-type component screens: services, activities and providers, opened
 * by TypeTabFragment type 0, 2 and 3. setUp installs two user packages with a mix of components,
 * one of them disabled in its manifest. Each test opens the type's tab screen and drills from an
 * app row into its component list, which becomes the activity's top fragment. It then checks row
 * texts, colours and checkboxes, and the root commands that TestDevice records when a component is
 * toggled. The tall h1200dp qualifier lets every row be laid out at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.Screens.*;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ComponentsTest {
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        TestDevice.install("com.example.alpha", false, "<service android:name=\".Sync\"/><provider android:name=\".Data\" android:authorities=\"alpha\"/>"
                + "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity><activity android:name=\".Settings\"/>");
        TestDevice.install("com.example.beta", false, "<service android:name=\".A\"/><service android:name=\".B\" android:enabled=\"false\"/><activity android:name=\".Go\"/>");
    }

    /** The user apps tab of the type's screen as the drawer opens it, once it lists its three apps. */
    private AppManagerFragment open(int type) {
        TypeTabFragment tabs = TypeTabFragment.newInstance(type);
        activity = host(tabs);
        // Waits for both the pager's first page and its rows, since the page is created
        // asynchronously and its list fills after a load.
        await(() -> page(tabs, R.id.pager, 0) != null && rows(page(tabs, R.id.pager, 0)).size() == 3);
        return page(tabs, R.id.pager, 0);
    }

    private List<View> detail(AppManagerFragment apps, int position) {
        // Clicking an app row pushes that app's component list. It is fetched as the top fragment
        // and awaited until it has rows.
        rows(apps).get(position).performClick();
        Fragment list = top(activity);
        await(() -> !rows(list).isEmpty());
        return rows(list);
    }

    private int color(View row) {
        return ((TextView) row.findViewById(R.id.name)).getCurrentTextColor();
    }

    @Test
    public void servicesAskRootSortAndToggleThroughRoot() throws Exception {
        AppManagerFragment apps = open(0);
        // Opening the services screen first grants the app DUMP through root; with root allowed,
        // no warning toast is shown.
        assertTrue(TestDevice.commands().contains("pm grant cn.wq.myandroidtoolspro android.permission.DUMP"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Services", activity.getSupportActionBar().getTitle());
        assertEquals("com.example.alpha 1", row(rows(apps).get(0), R.id.title, R.id.summary2));
        apps.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        await(() -> !rows(apps).isEmpty() && row(rows(apps).get(0), R.id.title, R.id.summary2, R.id.summary3).equals("com.example.beta 2 1"));
        assertEquals("com.example.alpha 1 2", row(rows(apps).get(1), R.id.title, R.id.summary2, R.id.summary3));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.example.beta", "com.example.beta.A");
        // Beta's A is reported as running by the shadow ActivityManager, so its row is drawn in
        // the accent colour. B, disabled in the manifest, is drawn in the disabled-text colour.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        List<View> services = detail(apps, 0);
        assertEquals(activity.getColor(R.color.colorAccent), color(services.get(0)));
        assertEquals(activity.getColor(R.color.disabled_text), color(services.get(1)));
        services.get(0).performClick();
        // The click is only counted as done when pm disable was recorded and the reloaded list
        // shows A unchecked.
        await(() -> TestDevice.commands().contains("pm disable com.example.beta/com.example.beta.A")
                && !rows(top(activity)).isEmpty() && !checked(rows(top(activity)).get(0)));
        activity.getSupportFragmentManager().popBackStack();
        await(() -> !rows(apps).isEmpty() && row(rows(apps).get(0), R.id.title).equals("com.example.beta"));
        // After going back, beta is still first and a fresh detail list shows A off, so the state
        // persists across reloads.
        assertFalse(checked(detail(apps, 0).get(0)));
    }

    private boolean checked(View row) {
        return ((Checkable) row.findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void refusedRootCheckTellsAndStillListsApps() throws Exception {
        // With root refused, the screen shows the zero-permission tip, yet open still returns
        // because the app list still reaches three rows.
        TestDevice.write("su_denied", "");
        open(0);
        assertEquals(activity.getString(R.string.tip_no_permission_zero), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activitiesMarkTheLauncherAndToggleThroughRoot() {
        List<View> activities = detail(open(2), 0);
        assertEquals("Main Settings", row(activities.get(0), R.id.name) + " " + row(activities.get(1), R.id.name));
        // Only Main, which has the MAIN/LAUNCHER filter, shows the home marker.
        assertTrue(activities.get(0).findViewById(R.id.home).isShown());
        assertFalse(activities.get(1).findViewById(R.id.home).isShown());
        activities.get(1).performClick();
        await(() -> TestDevice.commands().contains("pm disable com.example.alpha/com.example.alpha.Settings"));
    }

    @Test
    public void providersToggleThroughPmEvenInIntentFirewallMode() throws Exception {
        List<View> providers = detail(open(3), 0);
        assertEquals("Data", row(providers.get(0), R.id.name));
        assertTrue(checked(providers.get(0)));
        // The ifw preference is turned on after the list loads, and providers are still toggled
        // with pm disable.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ifw", true).commit();
        providers.get(0).performClick();
        await(() -> !rows(top(activity)).isEmpty() && !checked(rows(top(activity)).get(0)));
        assertTrue(TestDevice.commands().contains("pm disable com.example.alpha/com.example.alpha.Data"));
    }

    @Test
    public void eyeListsAllComponentsOfTheTypeByPackageThenClassAndTogglesEach() throws Exception {
        // The eye action opens a list of every activity on the device. The last three rows are
        // alpha's Main and Settings, then beta's Go, so rows sort by package and then by class.
        open(2).onOptionsItemSelected(new RoboMenuItem(R.id.action_eye));
        AppListFragment2 all = top(activity);
        await(() -> rows(all).size() > 3);
        List<View> rows = rows(all);
        StringBuilder last = new StringBuilder();
        for (View row : rows.subList(rows.size() - 3, rows.size())) {
            last.append(row(row, R.id.class_name, R.id.label)).append(';');
        }
        assertEquals("Main com.example.alpha;Settings com.example.alpha;Go com.example.beta;", last.toString());
        rows.get(rows.size() - 1).performClick();
        // Toggling Go must keep the row count and show Go unchecked, so the list updates in place
        // instead of dropping the row.
        await(() -> TestDevice.commands().contains("pm disable com.example.beta/com.example.beta.Go")
                && rows(all).size() == rows.size() && !checked(rows(all).get(rows.size() - 1)));
    }

    @Test
    public void comingBackRefreshesTheAppsCount() {
        AppManagerFragment apps = open(2);
        detail(apps, 0);
        ActivityInfo added = new ActivityInfo();
        added.packageName = "com.example.alpha";
        added.name = "com.example.alpha.More";
        // An activity is added to alpha while its detail list is open; popping back must recount
        // alpha's activities to 3.
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(added);
        activity.getSupportFragmentManager().popBackStack();
        await(() -> !rows(apps).isEmpty() && row(rows(apps).get(0), R.id.title, R.id.summary2).equals("com.example.alpha 3"));
    }
}
