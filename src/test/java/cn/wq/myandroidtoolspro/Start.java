package cn.wq.myandroidtoolspro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import unnamed.TestDevice;

/**
 * The README's start command (not a test: run by name): launches an activity in Robolectric as a
 * device would and writes its window to a PNG. -Dactivity (MainActivity), -DpackageName (the
 * extra), -Dmanifest or -Dapk (that package's APK, installed first), -Dnav (MainActivity: a
 * drawer item's id, its name or number, tapped first), -Dpng (target/start.png; a WebView's page
 * goes beside it, as .html).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private View window;
    private Bitmap frame;

    /**
     * Runs the main thread for three seconds of its clock while background work finishes, drawing
     * the window every tenth of a second as a device draws its frames (animations move on draws).
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame.eraseColor(0);
            window.draw(new Canvas(frame));
        }
    }

    @Test
    public void start() throws Exception {
        String apk = System.getProperty("apk"), manifest = System.getProperty("manifest");
        if (manifest != null) {
            apk = "target/start.apk";
            TestDevice.aapt(new File(manifest), new File(apk));
        }
        if (apk != null) {
            TestDevice.install(new File(apk), false, false);
        }
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("activity", "MainActivity")).asSubclass(Activity.class);
        Intent intent = System.getProperty("packageName") == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent().putExtra("packageName", System.getProperty("packageName"));
        Activity activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        window = activity.getWindow().getDecorView();
        frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        settle();
        String nav = System.getProperty("nav");
        if (nav != null) {
            AdapterView<?> grid = activity.findViewById(R.id.navigation_view);
            long id = nav.matches("\\d+") ? Long.parseLong(nav) : activity.getResources().getIdentifier(nav, "id", activity.getPackageName());
            for (int i = 0; i < grid.getCount(); i++) {
                if (grid.getItemIdAtPosition(i) == id) {
                    grid.performItemClick(grid.getChildAt(i), i, id);
                }
            }
            settle();
        }
        String png = System.getProperty("png", "target/start.png");
        WebView web = activity.findViewById(R.id.webview);
        if (web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
            // The host's WebView renders nothing: the page is written beside the PNG and its load
            // finishes, as a device's would.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            Files.write(Paths.get(png.replaceAll("\\.png$", "") + ".html"), page.data.getBytes(StandardCharsets.UTF_8));
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            web.loadDataWithBaseURL(page.baseUrl, page.data, page.mimeType, page.encoding, page.historyUrl);
        }
        settle();
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + " written to " + png);
    }
}
