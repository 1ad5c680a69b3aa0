package unnamed;

import android.app.ActivityManager;
import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Apps' components from PackageManager, their states, and the shell.
 */
public final class AppUtils {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int[] COMPONENT_FLAGS = {PackageManager.GET_SERVICES, PackageManager.GET_RECEIVERS,
            PackageManager.GET_ACTIVITIES, PackageManager.GET_PROVIDERS};
    private static Picasso imageLoader;
    private static final AtomicInteger appLoads = new AtomicInteger();
    /**
     * The sort keys of the listed user apps and system apps, by package.
     */
    private static List<Map<String, Integer>> sortKeys;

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
     * Sets up the sort keys of the user and system app lists, once.
     */
    public static synchronized void init() {
        if (sortKeys == null) {
            sortKeys = new ArrayList<>();
            sortKeys.add(new HashMap<String, Integer>());
            sortKeys.add(new HashMap<String, Integer>());
        }
    }

    /**
     * Whether an app list is loading.
     */
    public static boolean isBusy(Context context) {
        return appLoads.get() > 0;
    }

    /**
     * Whether the app holds the permission that the root grant gives it.
     */
    public static boolean isPermissionGranted(Context context) {
        return ColorUtils.checkPermission(context, Manifest.permission.DUMP) == PackageManager.PERMISSION_GRANTED;
    }

    public static int getCount(int type, String packageName, Context context) {
        return type < AppListFragments.TYPE_PREFS ? getComponents(context, packageName, type).size() : 0;
    }

    /**
     * The package's key in the chosen sort of the services lists: its service count when sorted
     * by count, 0 when sorted by name.
     */
    public static int getSortKey(Context context, String packageName) {
        int sort = PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_service", 0);
        return sort == 1 ? getCount(0, packageName, context) : 0;
    }

    /**
     * The package's place among the apps of its list by this key, largest first; 0 for key 0.
     */
    public static synchronized int getRank(String packageName, int key) {
        for (Map<String, Integer> keys : sortKeys) {
            if (keys.containsKey(packageName)) {
                keys.put(packageName, key);
                int rank = 1;
                for (int other : keys.values()) {
                    rank += other > key ? 1 : 0;
                }
                return key == 0 ? 0 : rank;
            }
        }
        return 0;
    }

    /**
     * The installed user or system apps with their count of components of the type, sorted by
     * label; services lists by their rank first. Receiver lists also fill the apps table.
     */
    public static List<AppInfo> getApps(Context context, boolean system, int type) {
        appLoads.incrementAndGet();
        try {
            PackageManager pm = context.getPackageManager();
            SQLiteDatabase db = type == 1 ? AppDatabase.getInstance(context).getWritableDatabase() : null;
            List<AppInfo> apps = new ArrayList<>();
            Map<String, Integer> keys = new HashMap<>();
            for (PackageInfo info : pm.getInstalledPackages(0)) {
                if (((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) != system) {
                    continue;
                }
                AppInfo app = new AppInfo();
                app.packageName = info.packageName;
                app.label = getLabel(pm, info.applicationInfo);
                app.versionCode = info.versionCode;
                app.count = getCount(type, info.packageName, context);
                keys.put(app.packageName, type == 0 ? getSortKey(context, app.packageName) : 0);
                if (type == 1) {
                    ContentValues values = new ContentValues();
                    values.put("app_name", app.label);
                    values.put("package_name", app.packageName);
                    values.put("is_system", system);
                    db.insert("apps", null, values);
                }
                apps.add(app);
            }
            synchronized (AppUtils.class) {
                sortKeys.set(system ? 1 : 0, keys);
                for (AppInfo app : apps) {
                    app.rank = getRank(app.packageName, keys.get(app.packageName));
                }
            }
            Collections.sort(apps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo a, AppInfo b) {
                    if (a.rank != b.rank) {
                        return a.rank == 0 ? 1 : b.rank == 0 ? -1 : a.rank - b.rank;
                    }
                    return a.label.compareToIgnoreCase(b.label);
                }
            });
            return apps;
        } finally {
            appLoads.decrementAndGet();
        }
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
     * An app label on one line: each run of white space, new lines and no-break spaces alike, as
     * one space.
     */
    public static String normalizeLabel(String label) {
        return label.replaceAll("[\\s\\u00a0]+", " ").trim();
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
     * Asks the root shell once, in the background, before the watching service starts or stops,
     * so that the device settles its grant of root before the service's first read.
     */
    public static void prepareWatchingService() {
        new Thread() {
            @Override
            public void run() {
                runRootCommands("id");
            }
        }.start();
    }

    /**
     * The app's own copy of the database being viewed (DatabaseContentFragment copies it there
     * through the root shell); getWalPath and getJournalPath are its -wal and -journal.
     */
    public static String getDatabasePath(Context context) {
        File file = context.getDatabasePath("viewer.db");
        file.getParentFile().mkdirs();
        return file.getPath();
    }

    public static String getWalPath(Context context) {
        return getDatabasePath(context) + "-wal";
    }

    public static String getJournalPath(Context context) {
        return getDatabasePath(context) + "-journal";
    }
}
