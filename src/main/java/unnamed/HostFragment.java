package unnamed;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import cn.wq.myandroidtoolspro.R;

/**
 * The base of the app's screens, with the action bar helpers they share.
 */
public class HostFragment extends Fragment {

    private ActionBar getActionBar() {
        return getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    /**
     * Mode 0 is a top-level screen, whose home button opens the drawer; mode 1 a sub-screen,
     * whose home button goes back.
     */
    public final void applyActionBarState(int mode, String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(mode == 0 ? R.drawable.ic_menu_white_24dp : 0);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(title);
        // The menu is built again, so no item of the screen shown before stays.
        getActivity().supportInvalidateOptionsMenu();
    }

    public final void setToolbarTitle(String title) {
        applyActionBarState(1, title);
    }

    /**
     * A sub-screen of one app: its label as title and its icon as logo.
     */
    public final void setToolbarLogo(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        try {
            applyActionBarState(1, pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString());
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setLogo(pm.getApplicationIcon(packageName));
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            applyActionBarState(1, packageName);
        }
    }
}
