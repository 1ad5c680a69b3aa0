/*
 * Tests the settings screen of FragmentWatchingService and the overlay that the service shows.
 * setUp empties the device-state folder, clears the service's static running flag and grants
 * overlay permission. open hosts a new WatchingServiceSettings and runs half a second of looper
 * time. The overlay test writes a dumpsys/activity answer into the device state, creates the
 * service, reads the text view it added to the window manager, and then changes the interval, text
 * size and move settings through the screen to check that the overlay follows them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import cn.wq.myandroidtoolspro.R;
import cn.wq.myandroidtoolspro.recyclerview.fragment.current.FragmentWatchingService;

@RunWith(RobolectricTestRunner.class)
public class WatchingServiceTest {
    /**
     * The %s is the activity's class name; the overlay shows the component and, from the Added
     * Fragments section, ListFragment, and renaming that section to "No" leaves only the
     * component.
     */
    private static final String TOP = "TASK 10091:com.example id=12 userId=0\n"
            + "  ACTIVITY com.example/.%s 5e8d0a5 pid=4242\n"
            + "    Active Fragments:\n      #0: ListFragment{2c7f0ad #0 id=0x7f090001}\n        mFragmentId=#7f090001\n"
            + "    Added Fragments:\n      #0: ListFragment{2c7f0ad #0 id=0x7f090001}\n"
            + "    FragmentManager misc state:\n";
    private final Context app = RuntimeEnvironment.getApplication();
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        // The flag is static and lasts across tests in one JVM, so each test starts with the
        // service stopped.
        FragmentWatchingService.isRunning = false;
        ShadowSettings.setCanDrawOverlays(true);
    }

    private View open() {
        WatchingServiceSettings settings = new WatchingServiceSettings();
        activity = Screens.host(settings);
        Screens.idle();
        // Runs past the first half second after resume, so a permission dialog the screen shows
        // after that delay is in place when a test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return settings.getView();
    }

    private static void waitForText(TextView view, String text) {
        Screens.await(() -> text.equals(view.getText().toString()));
    }

    private static java.util.List<View> views(WindowManager wm) {
        // Robolectric's shadow records every view added to the window manager, in order.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static int drag(View view) {
        // A press at (10, 10) moved to (40, 30) shifts x by 30, and the returned layout x is that
        // result.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 30, 0));
        return ((WindowManager.LayoutParams) view.getLayoutParams()).x;
    }

    @Test
    public void serviceRowStartsAndStopsTheServiceAndShowsItsRows() {
        View screen = open();
        // The option rows stay hidden until the service is running.
        assertEquals(View.GONE, screen.findViewById(R.id.interval_row).getVisibility());
        screen.findViewById(R.id.service_row).performClick();
        assertEquals(FragmentWatchingService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        for (int row : new int[]{R.id.fragment_row, R.id.textsize_row, R.id.interval_row, R.id.move_row}) {
            assertEquals(View.VISIBLE, screen.findViewById(row).getVisibility());
        }
        screen.findViewById(R.id.fragment_row).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("current_fragment_show", false));
        // Toggling the fragment row stores the preference and starts the service again.
        assertEquals(FragmentWatchingService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        screen.findViewById(R.id.service_row).performClick();
        // Stopping queues no further start.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(View.GONE, screen.findViewById(R.id.move_row).getVisibility());
    }

    @Test
    public void overlayShowsTheTopActivityAndFollowsTheSettings() throws Exception {
        TestDevice.write("dumpsys/activity", String.format(TOP, "MainActivity"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("current_fragment_show", true).commit();
        ServiceController<FragmentWatchingService> service = Robolectric.buildService(FragmentWatchingService.class).create();
        assertTrue(FragmentWatchingService.isRunning);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        TextView overlay = (TextView) views(wm).get(0);
        // The overlay shows the top activity's component, a newline, then the added fragment.
        waitForText(overlay, "com.example/.MainActivity\nListFragment");

        View screen = open();
        TestDevice.write("dumpsys/activity", String.format(TOP, "OtherActivity").replace("Added", "No"));
        screen.findViewById(R.id.interval_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntervalDialogFragment picker = (IntervalDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("picker");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ((NumberPicker) dialog.findViewById(R.id.interval_picker)).setValue(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker value 5 is stored as 500, and the overlay below picks up the new dumpsys
        // answer after 500 ms.
        assertEquals(500, PreferenceManager.getDefaultSharedPreferences(app).getInt("current_fragment_interval", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitForText(overlay, "com.example/.OtherActivity");

        ((AppCompatSeekBar) screen.findViewById(R.id.textsize_seekbar)).setProgress(11);
        shadowOf(Looper.getMainLooper()).idle();
        // Seek bar progress 11 gives a 16 sp text size, converted to pixels with the scaled
        // density.
        assertEquals(16 * app.getResources().getDisplayMetrics().scaledDensity, overlay.getTextSize(), 0.01f);

        assertEquals(30, drag(overlay));
        screen.findViewById(R.id.move_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("current_move", true));
        // With moving turned off the drag leaves x at 30 rather than 60.
        assertEquals(30, drag(overlay));

        service.destroy();
        assertFalse(FragmentWatchingService.isRunning);
        // Destroying the service clears the flag and removes the overlay from the window manager.
        assertFalse(views(wm).contains(overlay));
    }

    @Test
    public void withoutOverlayPermissionTheServiceRowOnlyToasts() {
        ShadowSettings.setCanDrawOverlays(false);
        View screen = open();
        screen.findViewById(R.id.service_row).performClick();
        assertEquals(app.getString(R.string.overlay_permission_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // Without permission there is a toast, no service start, and the option rows stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.interval_row).getVisibility());

        WatchingServiceSettings settings = (WatchingServiceSettings) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        PermissionDialog permission = (PermissionDialog) settings.getChildFragmentManager().findFragmentByTag("permission");
        ((AlertDialog) permission.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The dialog's positive button opens the overlay permission settings for this app's
        // package URI.
        assertEquals("package:" + app.getPackageName(), opened.getDataString());

        // Left within half a second of resuming, the screen asks for nothing.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new WatchingServiceSettings()).commitNow();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Fragment()).commitNow();
        // Runs past the half second, and nothing may fail once the screen has been left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
