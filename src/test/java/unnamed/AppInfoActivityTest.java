/*
 * Installs a package with one service, receiver, activity and provider, then opens AppInfoActivity
 * for it. The test visits every tab in turn and records each tab's title with the name in its
 * list's first row. The tabs must come in the order services, receivers, activities, providers,
 * each listing its one component by the short name from the manifest. Finally the action bar must
 * show the package name, and home must finish the activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.wq.myandroidtoolspro.AppInfoActivity;
import cn.wq.myandroidtoolspro.R;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    @Test
    public void showsTheAppsComponentsOfEachKindAsTabsAndUpClosesIt() throws Exception {
        // Component names start with a dot, so they are relative to the package; the rows show
        // them as "Sync", "Boot", "Main" and "Data".
        TestDevice.install("com.example.victim", false, "<service android:name=\".Sync\"/>"
                + "<receiver android:name=\".Boot\"><intent-filter><action android:name=\"android.intent.action.BOOT_COMPLETED\"/></intent-filter></receiver>"
                + "<activity android:name=\".Main\"/><provider android:name=\".Data\" android:authorities=\"victim\"/>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppInfoActivity.class).putExtra("packageName", "com.example.victim");
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = activity.findViewById(R.id.pager);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> shown = new ArrayList<>();
        for (int position = 0; position < tabs.getTabCount(); position++) {
            // The page is selected first so its fragment exists when Screens.page looks it up.
            pager.setCurrentItem(position);
            Fragment list = Screens.page(page, R.id.pager, position);
            // Each list loads in the background, so the test waits until it has a row.
            Screens.await(() -> !Screens.rows(list).isEmpty());
            shown.add(tabs.getTabAt(position).getText() + ": " + Screens.row(Screens.rows(list).get(0), R.id.name));
        }
        assertEquals("[Services: Sync, Receivers: Boot, Activities: Main, Providers: Data]", shown.toString());
        assertEquals("com.example.victim", activity.getSupportActionBar().getTitle());
        // Home acts as up and finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
