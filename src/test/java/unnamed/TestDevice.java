package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The device that the tests run the app on: the device-state folder that stubs/bin answers from
 * and records into, and apps installed from APKs that aapt makes from a manifest.
 */
public final class TestDevice {
    public static final File STATE = new File("target/device");
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Empties the device-state folder.
     */
    public static void reset() throws IOException {
        delete(STATE);
        STATE.mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Writes a file of the device-state folder, such as "ps" or "dumpsys/batterystats".
     */
    public static void write(String path, String text) throws IOException {
        File file = new File(STATE, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The device commands recorded so far, one a line.
     */
    public static List<String> commands() throws IOException {
        File log = new File(STATE, "commands.log");
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    /**
     * Makes an APK with aapt from a manifest whose application holds these elements, and installs
     * it as the device holds an app, with its components from the APK itself. An activity with a
     * MAIN/LAUNCHER filter is registered as the launcher.
     */
    public static PackageInfo install(String packageName, boolean system, String applicationElements) throws Exception {
        File dir = new File("target/apks/" + packageName);
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        String text = "<manifest xmlns:android=\"" + ANDROID + "\" package=\"" + packageName + "\""
                + " android:versionCode=\"3\" android:versionName=\"1.3\"><application android:label=\"" + packageName
                + "\">" + applicationElements + "</application></manifest>";
        Files.write(manifest.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Robolectric keeps what it read of an APK by its path, so each manifest has an APK of its own.
        File apk = new File(dir, Integer.toHexString(text.hashCode()) + ".apk");
        aapt(manifest, apk);
        return install(apk, system, applicationElements.contains("android.intent.category.LAUNCHER"));
    }

    /**
     * Makes an APK with aapt from a manifest.
     */
    public static void aapt(File manifest, File apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed for " + manifest);
        }
    }

    /**
     * Installs an APK as the device holds an app: its components, its icon (the default one when
     * it has none), its data folder target/apks/<package>/data, the first activity as the
     * launcher if asked.
     */
    public static PackageInfo install(File apk, boolean system, boolean withLauncher) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
                | PackageManager.MATCH_DISABLED_COMPONENTS);
        ApplicationInfo app = info.applicationInfo;
        app.sourceDir = app.publicSourceDir = apk.getAbsolutePath();
        app.dataDir = new File("target/apks/" + info.packageName, "data").getAbsolutePath();
        app.flags |= system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(info.packageName, app.loadIcon(pm));
        if (info.activities != null && withLauncher) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = info.activities[0];
            shadowOf(pm).addResolveInfoForIntent(intent, launcher);
        }
        return info;
    }
}
