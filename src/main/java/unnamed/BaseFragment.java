package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A list of components with a switch each. A click runs a SelectionWorker on that row; a long
 * click starts the action mode, whose action runs one on every selected row. The worker applies
 * the change through the root shell in the background (performAction); when it succeeded
 * updateItems updates the rows and the database and reloads, otherwise the failure shows.
 */
public abstract class BaseFragment extends RecyclerListFragment {

    public interface SelectionListener {
        void onSelectionStarted();

        void onSelectionFinished();
    }

    public SelectionListener listener;
    protected ActionModeHelper.ActionModeCallback actionModeCallback;
    /**
     * The Intent Firewall flags of the current package's components, by class name.
     */
    protected Map<String, Integer> componentStates = new HashMap<>();
    /**
     * The options of the Intent Firewall rules this list writes.
     */
    protected int componentOptions = AppStateHelper.OPTION_BLOCK;
    /**
     * The rows of the current run that are not done yet, the rows' positions and their workers.
     */
    AtomicInteger counter;
    Integer[] args;
    List<AsyncTask<Integer, Void, Boolean>> workers;
    private RecyclerAdapter<?> listAdapter;
    private AsyncTask<Void, Void, List<?>> loadTask;

    public abstract RecyclerAdapter<?> createAdapter();

    public abstract List<?> loadItems();

    /**
     * Applies the change to the rows at these positions; runs in the background.
     */
    public abstract boolean performAction(Integer... positions);

    /**
     * Brings the rows at these positions and the database up to date after performAction.
     */
    public abstract void updateItems(Integer... positions);

    /**
     * Reads the package's Intent Firewall rules before its components are listed.
     */
    protected final void preparePackage(String packageName) {
        componentStates = AppStateHelper.readStates(getContext(), packageName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listAdapter = createAdapter();
        setAdapter(listAdapter);
        actionModeCallback = ActionModeHelper.forFragment(this);
        reload();
    }

    private void reload() {
        setListShown(false, false);
        loadTask = new AsyncTask<Void, Void, List<?>>() {
            @Override
            protected List<?> doInBackground(Void... params) {
                return loadItems();
            }

            @Override
            protected void onPostExecute(List<?> items) {
                ((RecyclerAdapter) listAdapter).setItems(items);
                setListShown(true, isResumed());
            }
        };
        loadTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (workers != null) {
            for (AsyncTask<Integer, Void, Boolean> worker : workers) {
                worker.cancel(true);
            }
        }
    }

    /**
     * While a run lasts the progress shows in place of the list.
     */
    public final void setRunning(boolean running) {
        setListShown(!running, true);
    }

    public final void finishSelection() {
        if (actionModeCallback != null) {
            actionModeCallback.finishActionMode();
        }
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(Menu.NONE, R.id.action_toggle, Menu.NONE, R.string.action_toggle)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (listener != null) {
            listener.onSelectionStarted();
        }
        return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.action_toggle) {
            return false;
        }
        Integer[] positions = actionModeCallback.selectedPositions.toArray(new Integer[0]);
        setRunning(true);
        counter = new AtomicInteger(positions.length);
        args = positions;
        workers = new ArrayList<>(1);
        SelectionWorker worker = new SelectionWorker(positions.length);
        workers.add(worker);
        worker.execute(positions);
        finishSelection();
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        if (listener != null) {
            listener.onSelectionFinished();
        }
    }

    /**
     * Applies the change to its rows; the worker that ends the run updates and reloads the list.
     */
    public final class SelectionWorker extends AsyncTask<Integer, Void, Boolean> {
        private final int rows;

        public SelectionWorker(int rows) {
            this.rows = rows;
        }

        @Override
        protected Boolean doInBackground(Integer... positions) {
            return performAction(positions);
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (counter.addAndGet(-rows) <= 0) {
                if (done) {
                    updateItems(args);
                } else {
                    Toast.makeText(getContext(), R.string.err_failed, Toast.LENGTH_SHORT).show();
                }
                setRunning(false);
            }
        }
    }
}
