/*
 * Robolectric tests for the process list and battery usage screens. Each screen reads command
 * output that the test writes into TestDevice, and the tests check parsing, search filtering, root
 * handling and error reporting. Helpers drain the main looper before counting adapter items. They
 * lay out the RecyclerView at a fixed 480x2000 size so view holders exist for each position, and
 * they return null for a hidden text view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProcessBatteryTest {
    /**
     * ps output in the toybox column layout: a header, init as root, and two app processes with
     * uids u0_a57 and u0_a12.
     */
    private static final String PS = "USER PID PPID VSZ RSS WCHAN ADDR S NAME\n"
            + "root 1 0 10632 1012 SyS_epoll_wait 0 S /init\n"
            + "u0_a57 1234 190 1012345 51200 SyS_epoll_wait 0 S com.example.app\n"
            + "u0_a12 2345 190 998765 20480 futex_wait 0 S com.example.app:remote\n";
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
    }

    private <T extends Fragment> T open(T fragment) {
        activity = Screens.host(fragment);
        Screens.idle();
        return fragment;
    }

    private static int count(RecyclerListFragment fragment) {
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getAdapter().getItemCount();
    }

    private static View row(RecyclerListFragment fragment, int position) {
        RecyclerView list = fragment.listView;
        // Without an explicit measure and layout the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void select(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // The item is taken from the shadow's options menu and sent through the activity, as a
        // real menu tap would be.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    @Test
    public void processesListedAndKilled() throws Exception {
        TestDevice.write("ps", PS);
        ProcessFragment fragment = open(new ProcessFragment());
        // Only the two u0_ app processes become rows; the root-owned init line is not listed.
        // u0_a57 is shown as uid 10057, and an RSS of 51200 KB shows as 50.0 MB (51200 / 1024).
        Screens.await(() -> count(fragment) == 2);
        View row = row(fragment, 0);
        assertEquals("com.example.app", text(row, R.id.name));
        assertEquals("pid: 1234", text(row, R.id.pid));
        assertEquals("uid: 10057", text(row, R.id.memory));
        assertEquals("50.0 MB", text(row, R.id.cpu));
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        assertEquals("uid: 10012", text(row(fragment, 1), R.id.memory));

        // The ps output is rewritten without pid 1234 before the kill button is pressed, so the
        // refresh after "kill 1234" lists one process.
        TestDevice.write("ps", PS.replaceAll("u0_a57.*\n", ""));
        row.findViewById(R.id.action).performClick();
        Screens.await(() -> count(fragment) == 1);
        assertTrue(TestDevice.commands().contains("kill 1234"));

        // With root refused, killing the remaining process shows "Failed" and records no kill
        // command.
        TestDevice.write("su_denied", "");
        row(fragment, 0).findViewById(R.id.action).performClick();
        Screens.await(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestDevice.commands().contains("kill 2345"));
    }

    @Test
    public void rootToggleFilterAndRefresh() throws Exception {
        TestDevice.write("ps", PS);
        // Root is refused from the start. The menu's su item starts checked and the list stays
        // empty once the content is shown.
        TestDevice.write("su_denied", "");
        ProcessFragment fragment = open(new ProcessFragment());
        Screens.await(() -> fragment.getView().findViewById(R.id.content_container).getVisibility() == View.VISIBLE);
        assertEquals(0, count(fragment));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_su).isChecked());

        // Unchecking su reloads the list without root, which here yields both processes, and
        // stores false under the proceess_root_default preference.
        select(R.id.menu_su);
        Screens.await(() -> count(fragment) == 2);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("proceess_root_default", true));

        // "57" matches only the first process (pid 1234, uid 10057), and "2345" matches the second
        // by its pid. Clearing the query brings both back.
        fragment.onQueryTextChange("57");
        Screens.await(() -> count(fragment) == 1);
        assertEquals("pid: 1234", text(row(fragment, 0), R.id.pid));
        fragment.onQueryTextChange("2345");
        Screens.await(() -> count(fragment) == 1 && "pid: 2345".equals(text(row(fragment, 0), R.id.pid)));
        fragment.onQueryTextChange("");
        Screens.await(() -> count(fragment) == 2);

        // Output in a second ps layout (PID USER TIME COMMAND) is also parsed: kthreadd with user
        // 0 is dropped, and the app row shows its pid with its memory and cpu texts hidden.
        TestDevice.write("ps", "  PID USER TIME COMMAND\n 4321 10057 0:05 {com.example.app} com.example.app\n 2 0 0:00 {kthreadd} kthreadd\n");
        select(R.id.menu_update);
        Screens.await(() -> count(fragment) == 1);
        assertEquals("pid: 4321", text(row(fragment, 0), R.id.pid));
        assertEquals(null, text(row(fragment, 0), R.id.memory));
        assertEquals(null, text(row(fragment, 0), R.id.cpu));
        // After the refresh, filtering uses the new list, so the old pid 1234 matches nothing.
        fragment.onQueryTextChange("1234");
        Screens.await(() -> count(fragment) == 0);
        fragment.onQueryTextChange("");
        Screens.await(() -> count(fragment) == 1);

        // ps output with no process lines gives an empty list. That output is saved to
        // process_result in the external cache, with a CRLF line ending.
        TestDevice.write("ps", "ps: bad -o\n");
        select(R.id.menu_update);
        Screens.await(() -> count(fragment) == 0);
        File saved = new File(activity.getExternalCacheDir(), "process_result");
        assertEquals("ps: bad -o\r\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void batteryUsageByUid() throws Exception {
        // Checkin-format batterystats lines: a version line, two uid lines sharing uid 1000, one
        // for uid 10057, and one for 10058 with an extra trailing field.
        TestDevice.write("dumpsys/batterystats", "9,0,i,vers,36,214,AP1A,AP1A\n"
                + "9,1000,i,uid,1000,android\n"
                + "9,1000,i,uid,1000,com.android.settings\n"
                + "9,10057,i,uid,10057,com.example.app\n"
                + "9,10058,i,uid,10058,com.example.other,1\n");
        BatteryUsageFragment fragment = open(new BatteryUsageFragment());
        Screens.await(() -> count(fragment) == 3);
        assertTrue(TestDevice.commands().contains("dumpsys batterystats --checkin"));
        // Three rows result. The uid header is shown only on the first row of uid 1000 and is
        // hidden on the second, and the 10058 line does not become a row.
        String[][] rows = {{"1000", "android"}, {null, "com.android.settings"}, {"10057", "com.example.app"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i][0], text(row(fragment, i), R.id.header));
            assertEquals(rows[i][1], text(row(fragment, i), R.id.name));
        }
        // The query matches the uid, keeping both uid-1000 rows, or part of the name, keeping only
        // com.example.app.
        fragment.onQueryTextChange("1000");
        Screens.await(() -> count(fragment) == 2);
        fragment.onQueryTextChange("example");
        Screens.await(() -> count(fragment) == 1 && "com.example.app".equals(text(row(fragment, 0), R.id.name)));
    }

    @Test
    public void batteryStatsFailureToast() throws Exception {
        // No batterystats output is written, so the read fails, shows the error toast and leaves
        // the list empty.
        BatteryUsageFragment fragment = open(new BatteryUsageFragment());
        Screens.await(() -> "Could not read the battery stats".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count(fragment));
    }
}
