/*
 * Robolectric tests for three dialog fragments, each shown on a BaseActivity through its support
 * FragmentManager with the main looper drained. A confirm dialog passes its answer to a target
 * fragment through onActivityResult. A message dialog is shown and dismissed by tag. A version
 * dialog opens its link with an ACTION_VIEW intent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    public static class Target extends Fragment {
        /**
         * Starts at 42, which is neither RESULT_OK nor RESULT_CANCELED, so the assertion fails if
         * no result arrives.
         */
        int resultCode = 42;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only results for request code 7, the code the test sets on the dialog, are stored.
            if (requestCode == 7) {
                this.resultCode = resultCode;
            }
        }
    }

    private BaseActivity activity;
    private FragmentManager fm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    private AlertDialog show(android.support.v4.app.DialogFragment dialog) {
        // Executing pending transactions and then idling the looper makes the dialog exist and be
        // showing before getDialog is read.
        dialog.show(fm, "dialog");
        fm.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void confirmReportsYesAndClose() {
        Target target = new Target();
        fm.beginTransaction().add(target, "target").commitNow();
        // A new dialog is shown for each button, and both use request code 7. The positive button
        // must deliver RESULT_OK and the negative RESULT_CANCELED.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance("Title", "Sure?");
            dialog.setTargetFragment(target, 7);
            show(dialog).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED, target.resultCode);
        }
    }

    @Test
    public void messageShowsItsTextAndDismissesByTag() {
        MessageDialogFragment.showWithMessage("busy", fm, "Reading packages");
        fm.executePendingTransactions();
        MessageDialogFragment dialog = (MessageDialogFragment) fm.findFragmentByTag("busy");
        assertEquals("Reading packages", ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString());
        // Dismissing by the same tag must remove the fragment once pending transactions run.
        MessageDialogFragment.dismiss("busy", fm);
        fm.executePendingTransactions();
        assertNull(fm.findFragmentByTag("busy"));
    }

    @Test
    public void versionInfoShowsAndOpensItsUrl() {
        AlertDialog dialog = show(VersionInfoDialog.newInstance("2.1", "Fixes", "https://example.org/app"));
        assertEquals("2.1", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        assertEquals("Fixes", ((TextView) dialog.findViewById(R.id.info)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start a view intent whose data is the URL passed to
        // newInstance.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/app", opened.getDataString());
    }
}
