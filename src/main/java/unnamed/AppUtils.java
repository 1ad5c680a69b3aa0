package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Apps' components from PackageManager, their states, and the shell.
 */
public final class AppUtils {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int[] COMPONENT_FLAGS = {PackageManager.GET_SERVICES, PackageManager.GET_RECEIVERS,
            PackageManager.GET_ACTIVITIES, PackageManager.GET_PROVIDERS};
    private static Picasso imageLoader;

    /**
     * The package's components of a type: 0 services, 1 receivers, 2 activities, 3 providers.
     */
    public static List<ActivityEntry> getComponents(Context context, String packageName, int type) {
        List<ActivityEntry> entries = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, COMPONENT_FLAGS[type] | PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return entries;
        }
        ComponentInfo[] components = type == 0 ? info.services : type == 1 ? info.receivers : type == 2 ? info.activities : info.providers;
        if (components == null) {
            return entries;
        }
        for (ComponentInfo component : components) {
            ActivityEntry entry = new ActivityEntry();
            entry.packageName = component.packageName;
            entry.className = component.name;
            entry.label = component.loadLabel(pm).toString();
            entry.enabled = component.enabled;
            entries.add(entry);
        }
        return entries;
    }

    /**
     * The state the system holds for the component; its manifest's default when none is set.
     */
    public static boolean isComponentEnabled(AppEntry entry, PackageManager pm) {
        int state;
        try {
            state = pm.getComponentEnabledSetting(new ComponentName(entry.packageName, entry.className));
        } catch (IllegalArgumentException e) {
            return entry.enabled;
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? entry.enabled
                : state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static List<ActivityManager.RunningServiceInfo> getRunningServices(Context context, String packageName) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (packageName.equals(service.service.getPackageName())) {
                services.add(service);
            }
        }
        return services;
    }

    public static boolean isServiceRunning(String packageName, String className, List<ActivityManager.RunningServiceInfo> services) {
        for (ActivityManager.RunningServiceInfo service : services) {
            if (packageName.equals(service.service.getPackageName()) && className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intent Firewall mode: components are switched by rule files instead of their enabled state.
     */
    public static boolean isIfwMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ifw", false);
    }

    public static String getLabel(PackageManager pm, ApplicationInfo info) {
        return info.loadLabel(pm).toString();
    }

    /**
     * An android: attribute of the current tag, with a resource reference resolved.
     */
    public static String readAttribute(XmlResourceParser parser, Resources resources, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        if (id != 0) {
            try {
                return resources.getString(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return parser.getAttributeValue(ANDROID_NS, name);
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * Loads "icon:" + package name as that package's icon.
     */
    public static synchronized Picasso getImageLoader(Context context) {
        if (imageLoader == null) {
            final PackageManager pm = context.getPackageManager();
            imageLoader = new Picasso.Builder(context.getApplicationContext()).addRequestHandler(new RequestHandler() {
                @Override
                public boolean canHandleRequest(Request data) {
                    return "icon".equals(data.uri.getScheme());
                }

                @Override
                public Result load(Request request, int networkPolicy) throws IOException {
                    try {
                        return new Result(toBitmap(pm.getApplicationIcon(request.uri.getSchemeSpecificPart())), Picasso.LoadedFrom.DISK);
                    } catch (PackageManager.NameNotFoundException e) {
                        throw new IOException(e);
                    }
                }
            }).build();
        }
        return imageLoader;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The output lines of a command run in the device's root shell; null when it fails.
     */
    public static List<String> readRootCommandOutput(String command) {
        return run("su", command);
    }

    /**
     * The output lines of a command run in a plain shell; null when it fails.
     */
    public static List<String> readCommandOutput(String command) {
        return run("sh", command);
    }

    public static boolean runRootCommands(String... commands) {
        return run("su", TextUtils.join("\n", commands)) != null;
    }

    private static List<String> run(String shell, String commands) {
        try {
            Process process = Runtime.getRuntime().exec(shell);
            try (Writer input = new OutputStreamWriter(process.getOutputStream())) {
                input.write(commands + "\nexit\n");
            }
            List<String> lines = new ArrayList<>();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = output.readLine()) != null; ) {
                    lines.add(line);
                }
            }
            return process.waitFor() == 0 ? lines : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /**
     * The app's own copy of the database being viewed (DatabaseContentFragment copies it there
     * through the root shell); getPath1..3 are the copy, its -wal and its -journal.
     */
    public static String getDatabasePath(Context context) {
        File file = context.getDatabasePath("viewer.db");
        file.getParentFile().mkdirs();
        return file.getPath();
    }

    public static String getPath1(Context context) {
        return getDatabasePath(context);
    }

    public static String getPath2(Context context) {
        return getDatabasePath(context) + "-wal";
    }

    public static String getPath3(Context context) {
        return getDatabasePath(context) + "-journal";
    }
}
