/*
 * Adds a search action to the list fragment's options menu and passes each change of the query
 * text to the adapter's filter. Subclasses can turn the menu off through isSearchEnabled, change
 * the hint, or open the search field.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Filterable;

import cn.wq.myandroidtoolspro.R;

public class SearchableListFragment2 extends RecyclerListFragment implements SearchView.OnQueryTextListener {

    private MenuItem searchMenuItem;
    protected SearchView searchView;

    protected boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a subclass returns false here, onCreateOptionsMenu is not called for this fragment
        // and searchView stays null.
        setHasOptionsMenu(isSearchEnabled());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so initViews has already found the empty view that this text
        // goes to.
        setEmptyText(getString(R.string.noresult));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.searchview, menu);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);
    }

    /**
     * Does nothing before the menu is built, and in that case the default hint set in
     * onCreateOptionsMenu applies.
     */
    protected final void setSearchHint(String hint) {
        if (searchView != null) {
            searchView.setQueryHint(hint);
        }
    }

    protected final void expandSearchView() {
        if (searchMenuItem != null && !searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.expandActionView();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        RecyclerView.Adapter adapter = getAdapter();
        // Adapters that are not Filterable ignore the query. The event still counts as handled.
        // A list still loading ignores it too: a rebuilt menu restores its search's empty query
        // before the load is done.
        if (adapter != null && (adapter instanceof Filterable) && isListShown()) {
            ((Filterable) adapter).getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled. Filtering already happens on every text
        // change, so the submit itself adds nothing.
        return true;
    }
}
