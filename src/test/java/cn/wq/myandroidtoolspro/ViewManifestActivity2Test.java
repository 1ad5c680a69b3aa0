package cn.wq.myandroidtoolspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class ViewManifestActivity2Test {

    private ViewManifestActivity2 start(String packageName, java.util.function.BooleanSupplier done) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewManifestActivity2.class).putExtra("packageName", packageName);
        ViewManifestActivity2 activity = Robolectric.buildActivity(ViewManifestActivity2.class, intent).setup().get();
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void showsTheManifestOfAnInstalledApp() throws Exception {
        TestDevice.install("com.example.victim", false, "<receiver android:name=\".BootReceiver\"><intent-filter>"
                + "<action android:name=\"android.intent.action.BOOT_COMPLETED\" /></intent-filter></receiver>");
        final ViewManifestActivity2[] holder = new ViewManifestActivity2[1];
        holder[0] = start("com.example.victim", () -> holder[0] != null && shadowOf(holder[0].webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(holder[0].webView).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data, page.data.contains("      &lt;receiver\r\n         android:name=\".BootReceiver\"&gt;\r\n"));
        assertTrue(page.data, page.data.contains("android:name=\"android.intent.action.BOOT_COMPLETED\"&gt;"));
        assertNotNull(((Toolbar) holder[0].findViewById(R.id.toolbar)).getLogo());
    }

    @Test
    public void anUnknownPackageShowsNoInfoAndCloses() throws Exception {
        final ViewManifestActivity2[] holder = new ViewManifestActivity2[1];
        holder[0] = start("com.example.absent", () -> holder[0] != null && holder[0].isFinishing());
        assertTrue(holder[0].isFinishing());
        assertEquals(holder[0].getString(R.string.no_info_title), ShadowToast.getTextOfLatestToast());
    }
}
