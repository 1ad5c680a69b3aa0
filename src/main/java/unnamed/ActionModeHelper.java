/*
 * Tracks multi-selection for a fragment's recycler list through a support-library contextual
 * action mode. The callback from forFragment keeps the activity, list and fragment.
 * startActionMode opens the mode with an empty selection, and setSelected grows or shrinks that
 * selection. Create and destroy tint the status bar on Lollipop and later, forward to the
 * fragment, and mark or unmark the visible view holders. The fragment answers menu item clicks.
 */
package unnamed;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import cn.wq.myandroidtoolspro.R;
import cn.wq.myandroidtoolspro.recyclerview.base.RecyclerListView;

import java.util.ArrayList;

public class ActionModeHelper {
	public static final class ActionModeCallback implements ActionMode.Callback {
        ActionMode actionMode;
        RecyclerListView recyclerView;
        BaseFragment fragment;
        ArrayList<Integer> selectedPositions;
		private AppCompatActivity activity;

        /**
         * Expects startActionMode to have run first, since selectedPositions stays null until
         * then. The indexOf check skips duplicate selections and skips deselecting a position that
         * is not selected.
         */
        public final void setSelected(int pos, boolean selected) {
            int index = selectedPositions.indexOf(pos);
            if (selected && index < 0) {
                selectedPositions.add(pos);
            } else if (!selected && index >= 0) {
                // Removes by slot index. For example, deselecting position 7 held at slot 0
                // removes slot 0.
                selectedPositions.remove(index);
                if(selectedPositions.size() == 0) {
                    // Emptying the selection ends the mode, and the action mode then calls
                    // onDestroyActionMode.
                    finishActionMode();
                }
            }
        }

        public final boolean hasActionMode() {
            return actionMode != null;
        }

        public final boolean isSelected(int position) {
            return selectedPositions != null && selectedPositions.contains(position);
        }

        /**
         * A fresh list drops any earlier selection. startSupportActionMode calls
         * onCreateActionMode before returning, and it returns null when that call refuses the
         * mode, so actionMode stays null.
         */
        public final void startActionMode() {
            if(actionMode == null) {
                selectedPositions = new ArrayList<>();
                actionMode = activity.startSupportActionMode(this);
            }
        }

        // Key identifying this list's selection state
        final String getStateKey() {
            // A list with view id 5 gives "ActionModeHelper_5".
            return ActionModeHelper.class.getSimpleName() + "_" + recyclerView.getId();
        }

        public final void finishActionMode() {
			if(actionMode != null){
                // finish() runs onDestroyActionMode, which already clears actionMode. The
                // assignment after it keeps hasActionMode false either way.
                actionMode.finish();
                actionMode = null;
            }
		}

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return fragment != null && fragment.onActionItemClicked(mode, item);
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                // status bar color resource used while the action mode is shown
                window.setStatusBarColor(ColorUtils.getColor(activity, R.color.action_mode_status_bar));
            }
            if(fragment != null && fragment.onCreateActionMode(mode, menu)) {
                // Re-marks only holders currently laid out. Positions scrolled off screen return
                // null and are skipped.
                if (selectedPositions != null && selectedPositions.size() > 0) {
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        SelectableViewHolder holder = (SelectableViewHolder)recyclerView.findViewHolderForLayoutPosition(selectedPositions.get(i));
                        if(holder != null) {
                            holder.setSelected(true);
                        }
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.setStatusBarColor(ColorUtils.getColor(activity, android.R.color.transparent));
            }
            if(fragment != null){
                fragment.onDestroyActionMode(mode);
            }
            // Unmarks the visible holders before clearing, so rows do not stay highlighted after
            // the mode ends.
            if(selectedPositions != null && selectedPositions.size() > 0){
                for (int i = 0; i < selectedPositions.size(); i++) {
                    SelectableViewHolder holder = (SelectableViewHolder)recyclerView.findViewHolderForLayoutPosition(selectedPositions.get(i));
                    if(holder != null) {
                        holder.setSelected(false);
                    }
                }
                selectedPositions.clear();
            }
            actionMode = null;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return fragment != null && fragment.onPrepareActionMode(mode, menu);
        }

        /**
         * Private, so forFragment is the only way to build a callback with its fields filled.
         */
        private ActionModeCallback() { }

    }

    public static ActionModeCallback forFragment(BaseFragment fragment){
        ActionModeCallback callback = new ActionModeCallback();
        // The host activity must be an AppCompatActivity, or this cast throws.
        callback.activity = (AppCompatActivity)fragment.getActivity();
        callback.recyclerView = fragment.listView;
        callback.fragment = fragment;
        return callback;
    }

}
