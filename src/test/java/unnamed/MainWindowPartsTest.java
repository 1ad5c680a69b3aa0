package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.wq.navigationview.GridNavigationView;

@RunWith(RobolectricTestRunner.class)
public class MainWindowPartsTest {
    private BaseActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
    }

    @Test
    public void gridHandsTheTappedItemOnAndMarksIt() {
        GridNavigationView grid = activity.findViewById(R.id.navigation_view);
        final List<MenuItem> selected = new ArrayList<>();
        grid.setNavigationItemSelectedListener(item -> {
            selected.add(item);
            item.setChecked(true);
            return true;
        });
        assertEquals(12, grid.getCount());
        int home = 0, about = 11;
        assertEquals(R.id.nav_about, grid.getItemIdAtPosition(about));
        for (int position : new int[]{about, home}) {
            grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(grid.getItemIdAtPosition(position), selected.get(selected.size() - 1).getItemId());
            assertEquals(position == about, grid.getChildAt(about).isActivated());
            assertEquals(position == home, grid.getChildAt(home).isActivated());
        }
        assertEquals("About", ((TextView) grid.getChildAt(about)).getText().toString());
    }

    @Test
    public void xlogWritesTheLinesAtItsLevelUntilClosed() throws Exception {
        File dir = Files.createTempDirectory("xlog").toFile();
        File log = new File(dir, "log"), notDir = new File(dir, "file"), cache = new File(dir, "cache");
        Files.write(notDir.toPath(), new byte[0]);
        for (File logDir : new File[]{log, notDir}) {
            Xlog.appenderOpen(Log.LEVEL_INFO, 0, cache.getPath(), logDir.getPath(), "Mat", null);
            Xlog.setConsoleLogOpen(false);
            Log.setLogImp(new Xlog());
            Log.d("Main", "debug line");
            Log.e("Main", "error in " + logDir.getName());
            Log.appenderClose();
            Log.e("Main", "after close");
        }
        String written = new String(Files.readAllBytes(log.listFiles()[0].toPath()));
        assertTrue(written, written.matches("\\[E]\\[[-0-9 :.]+]\\[\\d+, \\d+]\\[Main]error in log\n"));
        // a log folder that cannot be made: the cache folder takes the file
        assertTrue(new String(Files.readAllBytes(cache.listFiles()[0].toPath())).endsWith("[Main]error in file\n"));
    }
}
