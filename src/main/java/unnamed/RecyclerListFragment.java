/*
 * Manages a RecyclerView list that switches between a loading container and a content container,
 * both taken from the fragment_recyclerlist layout. initViews looks up the views once per view
 * lifetime, and it runs from onViewCreated and from every setListShown call. An adapter handed
 * over before the view exists is kept in the adapter field and attached when initViews runs, and
 * the first attached adapter reveals the list. onDestroyView drops the view references and resets
 * listShown, so the next view starts again in the loading state.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;
import cn.wq.myandroidtoolspro.recyclerview.base.RecyclerListView;

public class RecyclerListFragment extends HostFragment {
    public RecyclerListView listView;
    protected RecyclerView.Adapter adapter;
    private TextView emptyView;
    private ProgressBar progressBar;
    private View contentView;
    private View loadingView;
    private boolean listShown;
    /**
     * Stored in onAttach and used to load the fade animations in setListShown.
     */
    private Context context;
    /**
     * True when the saved "theme" preference is above 0. It is read in onCreate and decides
     * whether the progress bar is tinted.
     */
    private boolean themed;

    public final void setEmptyText(CharSequence text) {
        if (emptyView != null) {
            emptyView.setText(text);
        }
    }


    private void initViews() {
        // Runs at most once per view, because setListShown calls back into this method and finds
        // listView already set.
        if (listView != null) {
            return;
        }
        View v = getView();
        if (v == null) return;
        contentView = v.findViewById(R.id.content_container);
        loadingView = v.findViewById(R.id.progressContainer);
        emptyView = (TextView) v.findViewById(android.R.id.empty);
        listView = (RecyclerListView) v.findViewById(android.R.id.list);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        if (progressBar != null && themed) {
            progressBar.setIndeterminateDrawable(ColorUtils.getTintedDrawable(v.getContext(), R.drawable.probar));
        }

        listView.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new ListDividerDecoration(v.getContext()));
        if (emptyView != null) listView.setEmptyView(emptyView);
        // Clearing the field first makes setAdapter see no earlier adapter, so it attaches this
        // one and reveals the list. For example, an adapter set in onCreate is shown here once the
        // view exists.
        if (adapter != null) {
            RecyclerView.Adapter a = adapter;
            adapter = null;
            setAdapter(a);
        } else {
            setListShown(false, false);
        }
    }

    public final void setListShown(boolean shown, boolean animation) {
        initViews();
        // Calls that repeat the current state do nothing, so the animations run only on a real
        // change.
        if (shown != listShown) {
            // No view has been created yet, so listShown is left unchanged and a later call can
            // still make the switch.
            if (loadingView == null) {
                return;
            }
            listShown = shown;
            if (!shown) {
                if (animation) {
                    contentView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                    loadingView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                } else {
                    contentView.clearAnimation();
                    loadingView.clearAnimation();
                }
                contentView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                if (animation) {
                    contentView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                    loadingView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                } else {
                    contentView.clearAnimation();
                    loadingView.clearAnimation();
                }
                contentView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the list shows, its load done.
     */
    public final boolean isListShown() {
        return listShown;
    }

    public final void scrollToPosition(int position) {
        if (listView != null) listView.scrollToPosition(position);
    }

    public final void setAdapter(RecyclerView.Adapter adapter) {
        boolean hadAdapter = this.adapter != null;
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
            // Only the first adapter reveals the list, and replacing an adapter keeps the current
            // visibility. Before the view exists, the adapter is only stored for initViews to
            // attach.
            if ((!listShown && !hadAdapter)) {
                // The switch animates only when the view is attached to a window, which gives it a
                // window token; otherwise it is instant.
                setListShown(true, getView().getWindowToken() != null);
            }
        }
    }

    public final RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recyclerlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themed = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("theme", 0) > 0;
    }

    @Override
    public void onDestroyView() {
        // Nulled so that initViews looks the views up again for the next view instead of returning
        // early.
        listView = null;
        loadingView = null;
        emptyView = null;
        contentView = null;
        progressBar = null;
        // The next view's first setListShown call compares against false, not the old view's state.
        listShown = false;
        super.onDestroyView();
    }
}
