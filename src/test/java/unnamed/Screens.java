/*
 * Drives the app's screens inside a Robolectric host activity for tests. host builds an activity
 * whose content is a bare container with id R.id.container and can put a fragment in it on the
 * back stack. top and page look fragments up in that container or in a pager's child manager.
 * rows, row and find read the views that are shown. Each reader first runs 20 ms of main-looper
 * time, so pending transactions and posted work land before anything is read.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Opens the app's screens in a host activity and reads what they show. */
public final class Screens {

    /** An activity whose content is the empty container that the app's screens go in. */
    static BaseActivity host() {
        // setup() takes the activity through create, start and resume, and the content view is
        // swapped for the container afterwards.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.container);
        activity.setContentView(container);
        return activity;
    }

    static BaseActivity host(Fragment fragment) {
        BaseActivity activity = host();
        // commit is asynchronous, so the fragment is attached only once the main looper runs, as
        // top or idle make it do.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        return activity;
    }

    /** Runs the main thread, background work going on meanwhile, until the condition holds. */
    public static void await(Callable<Boolean> condition) {
        try {
            // Allows up to 1000 rounds of 20 ms looper time plus 5 ms real sleep, which gives
            // background threads about five seconds of wall time; the condition is checked before
            // each round.
            for (int i = 0; i < 1000 && !condition.call(); i++) {
                idle();
                Thread.sleep(5);
            }
            // A condition still false fails here with an AssertionError, which passes through the
            // catch; exceptions thrown by the condition itself come out wrapped in a
            // RuntimeException.
            assertTrue(condition.call());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T top(BaseActivity activity) {
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(Fragment parent, int pagerId, int position) {
        idle();
        // Builds the tag FragmentPagerAdapter gives its pages, "android:switcher:" then the pager
        // id, a colon and the position.
        return (T) parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }

    /** The rows a list shows: none while it loads. */
    static List<View> rows(Fragment list) {
        idle();
        List<View> rows = new ArrayList<>();
        RecyclerListFragment fragment = (RecyclerListFragment) list;
        // Gives an empty list while listView is null or hidden, and otherwise only the attached
        // child views, not every adapter item.
        for (int i = 0; fragment.listView != null && fragment.listView.isShown() && i < fragment.listView.getChildCount(); i++) {
            rows.add(fragment.listView.getChildAt(i));
        }
        return rows;
    }

    /** The texts of these views of a row, joined by spaces. */
    static String row(View row, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // Every id must name a TextView in the row, or the cast or getText fails.
            text.append(text.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    static View find(View view, String text) {
        // Searches depth first and returns the first shown TextView whose whole text equals the
        // given one; the loop stops as soon as a match is found.
        View found = view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }
}
