/*
 * Hosts the main screen: a drawer of navigation items whose selection swaps the fragment in
 * R.id.container through showFragment and records the chosen id in navItemId. navItemId is saved
 * and restored across recreation and decides what the menu key does. onCreate applies the theme,
 * settles hideAd together with the ad helper, requests permissions and opens the xlog appender.
 * onDestroy closes that appender and deletes the database, WAL and journal files.
 */
package cn.wq.myandroidtoolspro;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import cn.wq.navigationview.GridNavigationView;

import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdHelper;
import unnamed.AppListFragments;
import unnamed.AboutFragment;
import unnamed.AppManageFragment;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.BatteryUsageFragment;
import unnamed.ColorUtils;
import unnamed.HostFragment;
import unnamed.MainPagerFragment;
import unnamed.PlaceholderFragment;
import unnamed.ProcessFragment;
import unnamed.TypeTabFragment;
import unnamed.WatchingServiceSettings;

public class MainActivity extends BaseActivity
        implements GridNavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";

    /**
     * Each flag compares two string literals, so its value is fixed for a build. It picks the
     * helper class that createAdHelper loads by reflection, and tencentEnabled also decides
     * whether the phone-state permission is asked for.
     */
    private final boolean inmobiEnabled = "inmobi".equals("noad");
    private final boolean tencentEnabled = "yingyongbao".equals("noad");
    /**
     * Told about a back press only when the drawer is closed, just before the default back
     * handling runs.
     */
    public BackPressListener backListener;
    /**
     * Read from the "isHideAd" preference, then forced to true in onCreate when no ad helper could
     * be created.
     */
    private boolean hideAd;
    private DrawerLayout drawerLayout;
    private GridNavigationView navigationView;
    private int navItemId;
    private AdHelper adHelper;
    /**
     * Set only on first creation, from the "needKillSelf" intent extra. It is not saved, so after
     * a recreation it stays false.
     */
    private boolean needKillSelf;

    /**
     * Returns null when ads are hidden, when neither flag is set, or when loading or instantiating
     * the class throws; the exception is logged, not rethrown. The inmobi flag is checked first,
     * so it wins if both flags are set.
     */
    private AdHelper createAdHelper() {
        if (hideAd)
            return null;
        if (inmobiEnabled) {
            try {
                return (AdHelper) Class.forName("cn.wq.myandroidtoolspro.inmobi.InmobiAdHelper").newInstance();
            } catch (Exception e) {
                Log.e(TAG, "not found inmobi helper", e);
            }
        } else if (tencentEnabled) {
            try {
                return (AdHelper) Class.forName("cn.wq.myandroidtools.adnet.TencentAdHelper").newInstance();
            } catch (Exception e) {
                Log.e(TAG, "not found adnet helper", e);
            }
        }
        return null;
    }

    /**
     * 切换到导航项对应的Fragment
     */
    private void showFragment(int id) {
        // Ids not listed fall to MainPagerFragment, including R.id.nav_home, the id shown at startup.
        HostFragment fragment;
        switch (id) {
            case R.id.nav_activities:
                fragment = TypeTabFragment.newInstance(2);
                break;
            case R.id.nav_processes:
                fragment = new ProcessFragment();
                break;
            case R.id.nav_battery:
                fragment = new BatteryUsageFragment();
                break;
            case R.id.nav_databases:
                fragment = AppListFragments.create(1);
                break;
            case R.id.nav_about:
                fragment = new AboutFragment();
                break;
            case R.id.nav_prefs:
                fragment = AppListFragments.create(0);
                break;
            case R.id.nav_app_manage:
                fragment = new AppManageFragment();
                break;
            case R.id.nav_providers:
                fragment = TypeTabFragment.newInstance(3);
                break;
            case R.id.nav_watching:
                fragment = new WatchingServiceSettings();
                break;
            case R.id.nav_services:
                fragment = TypeTabFragment.newInstance(0);
                break;
            case R.id.header:
                fragment = new PlaceholderFragment();
                break;
            default:
                fragment = new MainPagerFragment();
                break;
        }
        // Guards the transaction below and logs the fragment that could not be shown.
        if (getSupportFragmentManager() == null) {
            com.tencent.mars.xlog.Log.e(TAG, "getSupportFragmentManager is null when change to fragment:" + fragment.toString());
            return;
        }
        // Runs any queued transactions first so that this replace is not applied ahead of them.
        // commitNow then swaps the fragment at once and adds no back-stack entry.
        getSupportFragmentManager().executePendingTransactions();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commitNow();
    }

    /**
     * Returns true when nothing needs asking. Otherwise it asks for only the missing permissions
     * under request code 2 and returns false. Example: storage not granted and phone permission
     * not required gives a one-item array holding WRITE_EXTERNAL_STORAGE.
     */
    private boolean checkPermissions() {
        boolean requestStorage = ColorUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        // Phone state is asked for only when the tencent flag is set and ads are still shown.
        boolean requestPhone = tencentEnabled && !hideAd && ColorUtils.checkPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED;
        if (!requestStorage && !requestPhone)
            return true;
        try {
            List<String> permissions = new ArrayList<>(2);
            if (requestStorage)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (requestPhone)
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        drawerLayout.closeDrawer(navigationView);
        int id = item.getItemId();
        // Marks the tapped item as the current one in the drawer.
        item.setChecked(true);

        showFragment(id);

        // Stored after the swap; onKeyDown and onSaveInstanceState read it.
        navItemId = id;
        return true;
    }

    @Override
    public void onBackPressed() {
        // When the drawer is open, back only closes it; the listener is not told and the
        // activity is not left.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        } else {
            if (backListener != null)
                backListener.onBack();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 按主题设置选择样式
        int mode = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 0);
        int theme = mode == 2 ? R.style.AppThemeGrey : (mode == 1 ? R.style.AppThemeViolet : R.style.AppTheme);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        // hideAd must be read before createAdHelper, which returns null when it is set. A missing
        // helper then also sets hideAd, so checkPermissions skips the phone permission.
        hideAd = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isHideAd", false);
        adHelper = createAdHelper();
        if (adHelper == null)
            hideAd = true;

        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // On first creation the home page is shown and the drawer is opened unless the intent
        // carries "restart" set to true. On recreation only navItemId is read back; the fragment
        // manager restores the fragment itself.
        if (savedInstanceState == null) {
            navItemId = R.id.nav_home;
            Intent intent = getIntent();
            if (intent == null || !intent.getBooleanExtra("restart", false))
                drawerLayout.openDrawer(navigationView);
            needKillSelf = intent != null && intent.getBooleanExtra("needKillSelf", false);
            showFragment(R.id.nav_home);
        } else {
            navItemId = savedInstanceState.getInt("navItemId", R.id.nav_home);
        }

        // Runs on every creation, including after recreation.
        checkPermissions();

        // In grey mode on API 21 and later, the task's colour in the recent-apps list is set to
        // the grey primary colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mode == 2) {
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(null, null, ColorUtils.getColor(this, R.color.primary_grey));
            setTaskDescription(tDesc);
        }

        // Log files go under the app's external files directory, with a cache directory under
        // internal files. Console output is turned off, and the Xlog instance becomes the
        // implementation behind the static Log calls such as the one in showFragment.
        String logPath = getExternalFilesDir(null) + "/xlog";//SDCard/Android/data/<application package>/files/
        String cachePath = this.getFilesDir() + "/xlog";
        Xlog.appenderOpen(2, 0, cachePath, logPath, "Mat", null);
        Xlog.setConsoleLogOpen(false);
        com.tencent.mars.xlog.Log.setLogImp(new Xlog());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the log appender, then deletes each of the three database-related files that
        // exists; missing files are skipped.
        com.tencent.mars.xlog.Log.appenderClose();
        File databaseFile = new File(AppUtils.getDatabasePath(this));
        File walFile = new File(AppUtils.getWalPath(this));
        File journalFile = new File(AppUtils.getJournalPath(this));
        if (databaseFile.exists()) {
            databaseFile.delete();
        }
        if (walFile.exists()) {
            walFile.delete();
        }
        if (journalFile.exists()) {
            journalFile.delete();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only while the About page is current does the menu key toggle the drawer; in every other
        // case the key goes to default handling.
        if (navItemId == R.id.nav_about && keyCode == KeyEvent.KEYCODE_MENU) {
            if (!drawerLayout.isDrawerOpen(navigationView))
                drawerLayout.openDrawer(navigationView);
            else
                drawerLayout.closeDrawer(navigationView);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // With an empty back stack, the up arrow toggles the drawer; otherwise it acts as
            // back, which closes an open drawer first.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (!drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.openDrawer(navigationView);
                else
                    drawerLayout.closeDrawer(navigationView);
            } else {
                onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 matches the one used in checkPermissions.
        if (requestCode == 2) {
            if (tencentEnabled && adHelper != null && grantResults.length > 0) {
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                        return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, with R.id.nav_home as the default.
        outState.putInt("navItemId", navItemId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity ends as soon as it stops being visible when the intent asked for it.
        if (needKillSelf)
            finish();
    }

    /**
     * Implemented by whatever object is assigned to backListener.
     */
    public interface BackPressListener {
        void onBack();
    }
}
