/*
 * Robolectric tests for the app-management screen, run against a TestDevice that is reset and
 * given three packages before each test. setUp disables one whole user app and one system service
 * through root, then opens AppManageFragment and waits for its appsLoaded flag. The tests reach
 * its first two pager pages by their FragmentPagerAdapter tags and read package names from their
 * adapters. They drive the third page's backup and restore dialogs, and check results in
 * TestDevice's recorded commands, the toasts, and the files under the MyAndroidTools folder on
 * external storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import cn.wq.myandroidtoolspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppManageTest {
    private static final String ALPHA = "com.example.alpha";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Backup files are written to and listed from this folder; the backup tests read it directly.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "MyAndroidTools");
    private BaseActivity activity;
    private FragmentManager fm;
    private AppManageFragment manager;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        TestDevice.install(ALPHA, false, "<service android:name=\".Sync\"/><receiver android:name=\".Boot\"/>");
        TestDevice.install("com.example.beta", false, "");
        TestDevice.install("com.example.sys", true, "<service android:name=\".Core\"/>");
        // These run before the screen opens, so the first load already treats beta and sys/.Core
        // as disabled.
        AppUtils.runRootCommands("pm disable com.example.beta", "pm disable com.example.sys/.Core");
        activity = Screens.host();
        fm = activity.getSupportFragmentManager();
        openManager();
    }

    /**
     * Replaces any previous manager in the container, so calling it again rebuilds the screen from
     * the device state rather than from the old fragment's lists.
     */
    private void openManager() {
        manager = new AppManageFragment();
        fm.beginTransaction().replace(R.id.container, manager).commitNow();
        Screens.await(() -> manager.appsLoaded);
    }

    /** Whether the switches of this list for these classes are all off. */
    private boolean allOff(RecyclerListFragment list, String... classes) {
        // Names of unchecked rows are gathered first, so the result is true only if every named
        // class appears among them; an empty class list gives true.
        List<String> off = new ArrayList<>();
        for (View row : Screens.rows(list)) {
            if (!((Checkable) row.findViewById(R.id.checkbox)).isChecked()) {
                off.add(Screens.row(row, R.id.name));
            }
        }
        return off.containsAll(Arrays.asList(classes));
    }

    private AppManageListFragment page(int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so a page
        // is found without going through the adapter; this returns null if that page has not been
        // created yet.
        return (AppManageListFragment) manager.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + manager.viewPager.getId() + ":" + position);
    }

    private List<String> rows(int position) {
        List<String> rows = new ArrayList<>();
        RecyclerAdapter<AppInfo> adapter = (RecyclerAdapter<AppInfo>) page(position).getAdapter();
        // A page whose adapter is not set yet yields an empty list rather than throwing, so await
        // loops can poll it.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).packageName);
        }
        return rows;
    }

    /** Opens the backup page's dialog of this type, as its button does. */
    private AlertDialog openDialog(int button) throws InterruptedException {
        manager.viewPager.setCurrentItem(2);
        // The main looper is drained after switching pages and again after the click, so the page
        // view exists and the dialog fragment has been shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        manager.viewPager.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((BackupListDialog) fm.findFragmentByTag("backup")).getDialog();
        // The backup dialog is returned at once, while the restore dialog is awaited until its
        // file list is on screen.
        Screens.await(() -> button == R.id.button_backup || dialog.findViewById(R.id.backup_list).isShown());
        return dialog;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pagesSplitAppsByStateAndSwitchTurnsAppOff() throws Exception {
        Screens.await(() -> rows(0).contains(ALPHA));
        assertFalse(rows(0).contains("com.example.beta"));
        RecyclerView.Adapter adapter = page(0).getAdapter();
        // The view holder is created with view type 0 and bound to ALPHA's adapter position by
        // hand, so its switch can be clicked without laying out the RecyclerView.
        RecyclerView.ViewHolder row = adapter.createViewHolder(page(0).listView, 0);
        adapter.bindViewHolder(row, rows(0).indexOf(ALPHA));
        row.itemView.findViewById(R.id.app_switch).performClick();
        Screens.await(() -> !rows(0).contains(ALPHA));
        assertTrue(TestDevice.commands().contains("pm disable " + ALPHA));
        manager.viewPager.setCurrentItem(1);
        // After the switch turns alpha off, page 1 holds both alpha and beta, the app disabled in
        // setUp.
        Screens.await(() -> rows(1).contains(ALPHA) && rows(1).contains("com.example.beta"));
        // Rebuilding the manager checks that alpha's move to page 1 comes from a fresh load and
        // not from the old fragment's lists.
        openManager();
        manager.viewPager.setCurrentItem(1);
        Screens.await(() -> rows(1).contains(ALPHA));
        assertFalse(rows(0).contains(ALPHA));
    }

    @Test
    public void refusedRootLeavesTheAppOnAndTells() throws Exception {
        Screens.await(() -> rows(0).contains(ALPHA));
        // The su_denied file makes root commands fail, so the switch must leave alpha on page 0,
        // show "Failed" and record no pm disable.
        TestDevice.write("su_denied", "");
        RecyclerView.Adapter adapter = page(0).getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(page(0).listView, 0);
        adapter.bindViewHolder(row, rows(0).indexOf(ALPHA));
        row.itemView.findViewById(R.id.app_switch).performClick();
        Screens.await(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        Screens.await(() -> rows(0).contains(ALPHA));
        assertFalse(TestDevice.commands().contains("pm disable " + ALPHA));
    }

    @Test
    public void backupWritesDisabledComponentsOfChosenKinds() throws Exception {
        AppUtils.runRootCommands("pm disable " + ALPHA + "/.Sync", "pm disable " + ALPHA + "/.Boot");
        AlertDialog dialog = openDialog(R.id.button_backup);
        ListView kinds = dialog.getListView();
        // Item 1 of the kinds list is clicked and the dialog's checkbox toggled before confirming.
        // The expected file then holds only alpha's Sync line, so the disabled Boot receiver and
        // the system app's Core service are left out by these choices.
        kinds.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(() -> ShadowToast.getTextOfLatestToast() != null);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".txt"));
        assertEquals(ALPHA + "/" + ALPHA + ".Sync 256\n", read(files[0]));
    }

    @Test
    public void restoreListsNewestFirstEditsDeletesAndRestores() throws Exception {
        dir.mkdirs();
        File old = new File(dir, "old.txt");
        File recent = new File(dir, "new.txt");
        Files.write(old.toPath(), "a/b 0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(recent.toPath(), (ALPHA + "/.Boot 16\n").getBytes(StandardCharsets.UTF_8));
        // The empty .ifw file is not listed (the count below is 3), and old.txt is given an early
        // modification time so that new.txt sorts ahead of it.
        Files.write(new File(dir, "rules.ifw").toPath(), new byte[0]);
        old.setLastModified(1000000);
        File legacy = new File(Environment.getExternalStorageDirectory(), "myandroidtoolspro_backup.txt");
        // The backup file at the root of external storage is listed first, by its absolute path,
        // ahead of the folder's files, which are shown by name.
        Files.write(legacy.toPath(), (ALPHA + "/.Sync 256\n" + ALPHA + "/.Boot 16\n").getBytes(StandardCharsets.UTF_8));
        AlertDialog dialog = openDialog(R.id.button_restore);
        ListView list = dialog.findViewById(R.id.backup_list);
        assertEquals(legacy.getAbsolutePath(), list.getAdapter().getItem(0));
        assertEquals("new.txt", list.getAdapter().getItem(1));
        assertEquals(3, list.getCount());

        list.setItemChecked(1, true);
        // Editing opens an editor in the activity with the file's text. Saving writes the new text
        // back and returns to the still-showing dialog.
        dialog.findViewById(R.id.button_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText editor = activity.findViewById(R.id.editor);
        assertEquals(ALPHA + "/.Boot 16\n", editor.getText().toString());
        editor.setText(ALPHA + "/.Sync 256\n" + ALPHA + "/.Boot 16\n");
        activity.findViewById(R.id.button_save).performClick();
        Screens.await(() -> dialog.isShowing() && list.isShown());
        assertEquals(ALPHA + "/.Sync 256\n" + ALPHA + "/.Boot 16\n", read(recent));

        // After the save the list order is unchanged, so position 2 is old.txt; deleting removes
        // the file and shrinks the list from 3 to 2.
        list.setItemChecked(2, true);
        dialog.findViewById(R.id.button_delete).performClick();
        assertFalse(old.exists());
        assertEquals(2, list.getCount());

        list.setItemChecked(0, true);
        dialog.findViewById(R.id.button_ok).performClick();
        Screens.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Restored", ShadowToast.getTextOfLatestToast());
        Bundle app = new Bundle();
        app.putString("packageName", ALPHA);
        // Restoring the two-line legacy file must turn off both Sync and Boot, so alpha's service
        // and receiver lists are hosted and polled until both switches are off.
        ComponentListFragment services = ComponentListFragment.newInstance(app);
        ReceiverListFragment receivers = ReceiverListFragment.newInstance(app);
        Screens.host(services);
        Screens.host(receivers);
        Screens.await(() -> allOff(services, "Sync") && allOff(receivers, "Boot"));
    }

    @Test
    public void restoreWithNoFileChosenAsksForOne() throws Exception {
        List<String> before = TestDevice.commands();
        openDialog(R.id.button_restore).findViewById(R.id.button_ok).performClick();
        assertEquals(context.getString(R.string.choose_backup_file), ShadowToast.getTextOfLatestToast());
        // With nothing checked, OK only shows the prompt toast and runs no root command.
        assertEquals(before, TestDevice.commands());
    }

    @Test
    public void ifwModeBacksUpAndRestoresRules() throws Exception {
        // With the ifw preference on, backup and restore go through intent-firewall XML under
        // TestDevice.STATE rather than through pm.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ifw", true).commit();
        String rule = "<component-filter name=\"" + ALPHA + "/" + ALPHA + ".Boot\" />";
        TestDevice.write("data/system/ifw/" + ALPHA + ".xml", "<rules>\n  <broadcast block=\"true\" log=\"false\">\n    " + rule + "\n  </broadcast>\n</rules>\n");
        // The static backup is called directly, with all four kind flags set and false as its last
        // argument. It yields a .ifw file whose single line is the blocked broadcast component.
        AppManageExtraFragment.backup(context, new boolean[]{true, true, true, true}, false);
        File backup = dir.listFiles()[0];
        assertTrue(backup.getName().endsWith(".ifw"));
        assertEquals(ALPHA + "/" + ALPHA + ".Boot 16\n", read(backup));
        File rules = new File(TestDevice.STATE, "data/system/ifw/" + ALPHA + ".xml");
        rules.delete();
        List<String> before = TestDevice.commands();
        // The rules file is deleted first, so a rule found afterwards was written by restore. The
        // unchanged command list shows that no pm command ran.
        assertEquals("Restored", AppManageExtraFragment.restore(context, backup.getPath(), 0));
        assertTrue(read(rules).contains("<broadcast block=\"true\" log=\"false\">\n    " + rule));
        assertEquals(before, TestDevice.commands());
    }
}
