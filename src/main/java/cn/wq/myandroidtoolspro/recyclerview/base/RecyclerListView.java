/*
 * Shows this list or an optional empty view, depending on whether the adapter has items. An
 * observer registered on the current adapter re-checks this on each full data-change notification,
 * and setAdapter runs it once right away.
 */
package cn.wq.myandroidtoolspro.recyclerview.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerListView extends RecyclerView {

    public RecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public final void onChanged() {
            super.onChanged();
            RecyclerView.Adapter<?> adapter = getAdapter();
            // A null adapter and an adapter with zero items both count as empty.
            if (adapter != null && adapter.getItemCount() > 0) {
                RecyclerListView.this.setVisibility(View.VISIBLE);
                if (emptyView != null)
                    emptyView.setVisibility(View.GONE);
            } else {
                RecyclerListView.this.setVisibility(View.GONE);
                if (emptyView != null)
                    emptyView.setVisibility(View.VISIBLE);
            }

        }

    };

    private View emptyView;

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer leaves the previous adapter, so it is registered on one adapter at a time.
        if (getAdapter() != null)
            getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(adapterDataObserver);
        // Applies the check at once, so visibility matches the new adapter before any notification
        // arrives.
        adapterDataObserver.onChanged();
    }

    /**
     * The new view's visibility is set only at the next check, so call this before setAdapter.
     */
    public void setEmptyView(View view) {
        this.emptyView = view;
    }

}
