/*
 * Serves as a RecyclerView row base that tracks its own selected flag and swaps the row background
 * to show it. Clicks are routed through the callback returned by getSelectionState. While an
 * action mode is active, a click toggles this row's selection both locally and in the callback,
 * keyed by layout position. Otherwise, a click starts one worker on the callback's fragment for
 * this position. A long click starts the action mode and selects the row.
 */
package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SelectableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private boolean selected;
    private Drawable normalBackground;
    private Drawable selectedBackground;

    public abstract ActionModeHelper.ActionModeCallback getSelectionState();

    public SelectableViewHolder(View view) {
        super(view);
        // Forces click and long-click handling on so the listeners registered below receive events
        // even if the layout disabled them.
        if (!view.isClickable()) {
            view.setClickable(true);
        }
        if (!view.isLongClickable()) {
            view.setLongClickable(true);
        }
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        // Keeps the layout's original background so deselecting can restore it.
        this.normalBackground = view.getBackground();
        this.selectedBackground = new ColorDrawable(ColorUtils.getColor(itemView.getContext(), R.color.selected_blue));
    }

    public final void setSelected(boolean b) {
        // Replaces the drawable only when the state actually changes.
        if (this.selected != b) {
            this.selected = b;
            this.itemView.setBackgroundDrawable(b ? this.selectedBackground : this.normalBackground);
        }
    }

    @Override
    public void onClick(View view) {
        if (getSelectionState().hasActionMode()) {
            boolean targetState = !this.selected;
            setSelected(targetState);
            getSelectionState().setSelected(getLayoutPosition(), targetState);
        } else {
            ActionModeHelper.ActionModeCallback state = getSelectionState();
            int layoutPosition = getLayoutPosition();
            BaseFragment fragment = state.fragment;
            // When no fragment is attached, a click outside action mode does nothing.
            if (fragment != null) {
                fragment.setRunning(true);
                // Sets up a run sized for exactly one item, with a counter of 1, a single argument
                // and a single worker, all using this row's position.
                fragment.counter = new AtomicInteger(1);
                fragment.args = new Integer[] {Integer.valueOf(layoutPosition)};
                fragment.workers = new ArrayList<>(1);
                fragment.workers.add(fragment.new SelectionWorker(1));
                ((BaseFragment.SelectionWorker) fragment.workers.get(0)).execute(new Integer[]{Integer.valueOf(layoutPosition)});
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Inside action mode, a long click acts like a click and toggles the row. Returning true
        // consumes the event, so no separate click follows.
        if (!getSelectionState().hasActionMode()) {
            getSelectionState().startActionMode();
            setSelected(true);
            getSelectionState().setSelected(getLayoutPosition(), true);
        } else {
            onClick(view);
        }
        return true;
    }
}
