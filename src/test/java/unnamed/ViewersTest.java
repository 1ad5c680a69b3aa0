/*
 * Tests the preference and database viewers end to end on a package installed through TestDevice.
 * setUp rebuilds that package's data folder with a preference file, a one-byte database in a
 * subfolder, and notes.db left as a running app leaves it, with empty -shm and -journal files
 * beside it. Each test puts fragments into the container of a bare host activity. The helpers
 * files, openDatabase and editRow lead a test from the file list, to a loaded grid, to a row
 * dialog, and chooseItem picks an entry from the latest list dialog.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.wq.myandroidtoolspro.R;
import cn.wq.myandroidtoolspro.views.DataGrid;

/**
 * The preference and database viewers on an installed app whose data folder holds a preference
 * file and a database (notes: 501 rows, the last with a blob; tags: only in its -wal).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    private static final String PKG = "org.example.notes";
    /**
     * The preference viewer must show exactly this text, newline and indentation included.
     */
    private static final String PREFS = "<map>\n    <string name=\"user\">ann</string>\n</map>";
    /**
     * Stored in row 501 so the edit test can check that changing the title leaves the blob bytes
     * untouched.
     */
    private static final byte[] BLOB = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private BaseActivity activity;
    private FragmentManager fm;
    private String db;

    @Before
    public void setUp() throws Exception {
        File data = new File(TestDevice.install(PKG, false, "").applicationInfo.dataDir);
        // The data folder path is fixed per package and outlives a test, so anything an earlier
        // test left is removed first.
        new ProcessBuilder("rm", "-rf", data.getPath()).start().waitFor();
        new File(data, "shared_prefs").mkdirs();
        new File(data, "databases/sub").mkdirs();
        Files.write(new File(data, "shared_prefs/user.xml").toPath(), PREFS.getBytes(StandardCharsets.UTF_8));
        // A single zero byte in databases/sub, which shows that files in subfolders are listed by
        // name.
        Files.write(new File(data, "databases/sub/other.db").toPath(), new byte[1]);
        db = data + "/databases/notes.db";
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        d.execSQL("create table notes(id integer primary key, title text, data blob)");
        // The recursive query yields i from 1 to 500, so notes gets ids 1 to 500 titled "note 1"
        // to "note 500".
        d.execSQL("insert into notes(title) with recursive n(i) as (select 1 union all select i + 1 from n where i < 500) select 'note ' || i from n");
        d.execSQL("insert into notes values(501, 'last', ?)", new Object[]{BLOB});
        d.close();
        // The -wal as a running app leaves it: copied while the database is open.
        d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        // In write-ahead mode the new table is recorded only in the -wal until a checkpoint.
        d.execSQL("create table tags(name text)");
        // The copies are taken while the connection is open, so the main file's copy lacks tags
        // and the -wal copy holds it.
        for (String file : new String[]{db, db + "-wal"}) Files.copy(new File(file).toPath(), new File(file + ".snap").toPath());
        d.close();
        // Closing may checkpoint and delete the -wal, so putting the copies back restores the
        // pre-close state: tags reachable only through the -wal.
        for (String file : new String[]{db, db + "-wal"}) Files.move(new File(file + ".snap").toPath(), new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Empty companion files that the file list is expected to hide.
        new File(db + "-shm").createNewFile();
        new File(db + "-journal").createNewFile();

        activity = Screens.host();
        fm = activity.getSupportFragmentManager();
    }

    private void idle() {
        // Runs only the tasks that are already due, without advancing the clock as Screens.idle
        // does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View shown() {
        return fm.findFragmentById(R.id.container).getView();
    }

    /** The files a tap on the app opens in the viewer's app list of this type. */
    private RecyclerView files(int type) throws Exception {
        Bundle args = new Bundle();
        args.putString("packageName", PKG);
        args.putString("title", PKG);
        // commitNow attaches the fragment at once, so its view exists on the next line; type 0
        // lists preference files and type 1 databases, as the tests use them.
        fm.beginTransaction().replace(R.id.container, DatabaseFilesFragment.newInstance(activity, args, type)).commitNow();
        RecyclerView list = (RecyclerView) shown().findViewById(android.R.id.list);
        Screens.await(() -> list.getChildCount() > 0);
        return list;
    }

    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The file name shows in each row's R.id.edit_text view.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.edit_text)).getText().toString());
        }
        return names;
    }

    private void chooseItem(int which) {
        idle();
        // The latest dialog is the list menu that the preceding click or long press opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, which, which);
        idle();
    }

    private DataGrid openDatabase() throws Exception {
        // Row 0 is notes.db, since names are listed in the order the tests assert.
        files(1).getChildAt(0).performClick();
        idle();
        Spinner tables = (Spinner) shown().findViewById(R.id.tables);
        // Three tables appear only if the viewer also reads the -wal, where tags lives.
        Screens.await(() -> tables.getCount() == 3);
        // tags is only in the -wal.
        assertEquals(Arrays.asList("android_metadata", "notes", "tags"), Arrays.asList(tables.getItemAtPosition(0), tables.getItemAtPosition(1), tables.getItemAtPosition(2)));
        tables.setSelection(1);
        DataGrid grid = (DataGrid) shown().findViewById(R.id.grid);
        // On the second page row 1 holds note 501, so row 0 is not a data row; 501 here fits that
        // row plus the first 500 notes.
        Screens.await(() -> grid.rowCount == 501);
        return grid;
    }

    /** Long-presses the grid's data row (1 the first) and chooses edit (0) or clone (1). */
    private TableRowEditDialog editRow(DataGrid grid, int row, int which) {
        // Aims at the middle of a 22 dp row counted from the top of the grid; at density 1, row 1
        // gives y = 1.5 × 22 = 33 px.
        float y = (row + 0.5f) * 22 * grid.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, y, 0));
        // A full second of looper time passes the long-press timeout, so the menu opens without
        // any ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        chooseItem(which);
        return (TableRowEditDialog) fm.findFragmentByTag("row");
    }

    @Test
    public void viewerAppListOpensTheAppsFiles() throws Exception {
        // Opens the viewer app list for databases as a tabbed screen.
        fm.beginTransaction().replace(R.id.container, AppListFragments.create(1)).commitNow();
        assertEquals("Databases", activity.getSupportActionBar().getTitle());
        HostFragment tabs = (HostFragment) fm.findFragmentById(R.id.container);
        Callable<View> app = () -> {
            // Scans the rows of the pager's first page for the installed package.
            for (View row : Screens.rows(Screens.page(tabs, R.id.pager, 0))) {
                if (PKG.equals(Screens.row(row, R.id.title))) return row;
            }
            return null;
        };
        Screens.await(() -> app.call() != null);
        app.call().performClick();
        Screens.await(() -> fm.findFragmentById(R.id.container) instanceof DatabaseFilesFragment && shown() != null
                && ((RecyclerView) shown().findViewById(android.R.id.list)).getChildCount() > 0);
        // The -wal, -shm and -journal files are hidden, and the .db file in the subfolder is still
        // listed.
        assertEquals(Arrays.asList("notes.db", "other.db"), names((RecyclerView) shown().findViewById(android.R.id.list)));
    }

    @Test
    public void databaseFilesHideJournalsAndDeleteOnLongClick() throws Exception {
        RecyclerView list = files(1);
        assertEquals(Arrays.asList("notes.db", "other.db"), names(list));
        // Long-presses other.db, and menu item 0 deletes it from databases/sub.
        list.getChildAt(1).performLongClick();
        chooseItem(0);
        Screens.await(() -> list.getChildCount() == 1);
        assertFalse(new File(db).getParentFile().toPath().resolve("sub/other.db").toFile().exists());
    }

    @Test
    public void preferenceFileShowsItsText() throws Exception {
        RecyclerView list = files(0);
        assertEquals(Arrays.asList("user.xml"), names(list));
        list.getChildAt(0).performClick();
        idle();
        // The preference viewer's root is a ScrollView whose first child holds the file's text.
        TextView text = (TextView) ((ScrollView) shown()).getChildAt(0);
        Screens.await(() -> PREFS.equals(text.getText().toString()));
    }

    @Test
    public void databasePagesEditsAndInsertsAreWrittenBack() throws Exception {
        DataGrid grid = openDatabase();
        TextView pages = (TextView) shown().findViewById(R.id.page_number);
        // 501 notes fill two pages.
        assertEquals("1 / 2", pages.getText().toString());
        shown().findViewById(R.id.page_next).performClick();
        Screens.await(() -> grid.rowCount == 2);
        assertEquals("last", grid.data.get(1).get(1));

        // Row 1 of page two is note 501; in the dialog, field id 1 edits the title column and
        // field id 0 edits the key.
        TableRowEditDialog dialog = editRow(grid, 1, 0);
        ((EditText) dialog.getView().findViewById(1)).setText("edited");
        dialog.getView().findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals("edited", grid.data.get(1).get(1));
        // Waits until the -wal is gone before reading the file back through a separate connection.
        Screens.await(() -> !new File(db + "-wal").exists());
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = d.rawQuery("select title, data from notes where id = 501", null);
        c.moveToFirst();
        assertEquals("edited", c.getString(0));
        // The blob and the tags table that lived only in the -wal must both survive the
        // write-back.
        assertArrayEquals(BLOB, c.getBlob(1));
        assertEquals(0, DatabaseUtils.queryNumEntries(d, "tags"));
        c.close();
        d.close();

        // The insert action opens the dialog empty; the new row reloads the page.
        fm.findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.action_insert_row));
        idle();
        dialog = (TableRowEditDialog) fm.findFragmentByTag("row");
        // The insert dialog starts with empty fields.
        assertEquals("", ((EditText) dialog.getView().findViewById(1)).getText().toString());
        ((EditText) dialog.getView().findViewById(0)).setText("502");
        dialog.getView().findViewById(R.id.button_ok).performClick();
        // Page two must then show a third row, and the table must hold 502 notes.
        Screens.await(() -> grid.rowCount == 3 && notes() == 502);
    }

    private long notes() {
        // Opens a fresh read-only connection on every call, and returns -1 when opening or
        // counting throws, so await keeps polling instead of failing.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(d, "notes");
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Test
    public void cloneOntoATakenKeyToastsAndStays() throws Exception {
        // Cloning note 1 without changing its key collides on the primary key; the toast names
        // notes.id, the dialog stays open and the count stays at 501.
        TableRowEditDialog dialog = editRow(openDatabase(), 1, 1);
        dialog.getView().findViewById(R.id.button_ok).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("notes.id"));
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(501, notes());
    }
}
