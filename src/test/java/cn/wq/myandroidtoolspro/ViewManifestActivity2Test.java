/*
 * Tests the manifest viewer. An installed package's manifest is loaded as escaped, indented text
 * into the WebView, with the app icon as the toolbar logo. An unknown package shows a toast and
 * finishes. start() builds the activity with the packageName extra and runs it to resumed.
 */
package cn.wq.myandroidtoolspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import unnamed.Screens;
import unnamed.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class ViewManifestActivity2Test {

    private ViewManifestActivity2 start(String packageName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewManifestActivity2.class).putExtra("packageName", packageName);
        return Robolectric.buildActivity(ViewManifestActivity2.class, intent).setup().get();
    }

    @Test
    public void showsTheManifestOfAnInstalledApp() throws Exception {
        TestDevice.install("com.example.victim", false, "<receiver android:name=\".BootReceiver\"><intent-filter>"
                + "<action android:name=\"android.intent.action.BOOT_COMPLETED\" /></intent-filter></receiver>");
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected in loads instead of run. That lets the search open and take
        // text before the manifest has loaded; the held work then runs by hand.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ViewManifestActivity2 activity = start("com.example.victim");
        // The search takes text before the manifest has loaded.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        ((EditText) activity.findViewById(R.id.edit_text)).setText("receiver");
        // Runs the held background work on this thread, in the order it was queued.
        loads.forEach(Runnable::run);
        // Waits for the page to be loaded into the WebView with a base URL.
        Screens.await(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertEquals("file:///android_asset/", page.baseUrl);
        // The receiver line is indented, its attribute breaks onto the next line, lines end in
        // CRLF, and the angle brackets appear as &lt; and &gt;.
        assertTrue(page.data, page.data.contains("      &lt;receiver\r\n         android:name=\".BootReceiver\"&gt;\r\n"));
        assertTrue(page.data, page.data.contains("android:name=\"android.intent.action.BOOT_COMPLETED\"&gt;"));
        // The toolbar logo must be set.
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo());
    }

    @Test
    public void anUnknownPackageShowsNoInfoAndCloses() throws Exception {
        ViewManifestActivity2 activity = start("com.example.absent");
        // Waits for the activity to finish before reading the latest toast.
        Screens.await(activity::isFinishing);
        assertEquals(activity.getString(R.string.no_info_title), ShadowToast.getTextOfLatestToast());
    }
}
