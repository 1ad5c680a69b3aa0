/*
 * Shows the components of one package, named by the "packageName" argument, with their enabled,
 * running and flagged state. loadItems gets components through AppUtils with type 0, marks each as
 * running against one snapshot of the package's running services, takes its flagged state from
 * componentStates, and sorts the rows by simple class name. The adapter draws rows in one of two
 * modes, chosen on each bind by AppUtils.isIfwMode: an enabled switch in normal mode, a flag icon
 * in IFW mode. performAction passes AppStateHelper the same componentStates and the value 256 that
 * loadItems gives isFlagged.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ComponentListFragment extends BaseFragment {
    /**
     * Set in onAttach; the loader, performAction and the adapter constructor all read it.
     */
    private Context context;
    private String packageName;
    private ComponentListFragment.ComponentAdapter adapter;
    /**
     * Orders the rows by simple class name.
     */
    private final Comparator<ComponentItem> itemComparator = new Comparator<ComponentItem>() {
        @Override
        public int compare(ComponentItem lhs, ComponentItem rhs) {
            // Only the part after the last dot is compared, so the package is ignored: "x.y.Zeta"
            // sorts after "a.Alpha". Ties return 0, and Collections.sort is stable, so rows with
            // the same simple name keep their order from getComponents.
            return lhs.className.substring(lhs.className.lastIndexOf(".") + 1).compareTo(rhs.className.substring(rhs.className.lastIndexOf(".") + 1));
        }
    };

    public ComponentListFragment() {
    }

    /**
     * The Bundle must carry "packageName", which onCreate reads; no other key is read in the shown
     * code.
     */
    public static ComponentListFragment newInstance(Bundle args) {
        ComponentListFragment fragment = new ComponentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean performAction(Integer... args) {
        // Passes 256, the same value loadItems gives isFlagged, together with the shared
        // componentStates.
        return AppStateHelper.applyComponentStates(this.context, this.packageName, this.componentStates, this.adapter, 256, this.componentOptions, args);
    }

    @Override
    public RecyclerAdapter createAdapter() {
        this.adapter = new ComponentListFragment.ComponentAdapter(this.context);
        return this.adapter;
    }

    @Override
    public void updateItems(Integer... args) {
        this.adapter.setItems(this.loadItems());
    }

    @Override
    public List<ComponentItem> loadItems() {
        // Called on each reload with the same package name, before getComponents and isFlagged
        // read that package's state.
        preparePackage(this.packageName);
        ArrayList items = new ArrayList();
        PackageManager pm = this.context.getPackageManager();
        List<ActivityEntry> activityList = AppUtils.getComponents(this.context, this.packageName, 0);
        // Fetched once per reload; each component is then checked against this list instead of
        // asking the system again for every row.
        List<ActivityManager.RunningServiceInfo> runningServices = AppUtils.getRunningServices(this.context, this.packageName);

        for (ActivityEntry activity : activityList) {
            ComponentItem item = new ComponentItem();
            item.className = activity.className;
            item.packageName = activity.packageName;
            item.enabled = AppUtils.isComponentEnabled(activity, pm);
            item.running = AppUtils.isServiceRunning(activity.packageName, activity.className, runningServices);
            // flagged only drives the IFW-mode icon; enabled drives the switch and, outside IFW
            // mode, the name color.
            item.flagged = AppStateHelper.isFlagged(this.packageName, activity.className, 256, this.componentStates);
            items.add(item);
        }

        Collections.sort(items, this.itemComparator);
        return items;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.packageName = this.getArguments().getString("packageName");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setToolbarLogo(this.packageName);
    }

    final class ComponentAdapter extends RecyclerAdapter<ComponentItem> {
        private int accentColor;

        ComponentAdapter(Context context) {
            super(context);
            // Read once per adapter; it colors the names of running components in both modes.
            this.accentColor = ColorUtils.getColor(context, R.color.colorAccent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(this.context).inflate(R.layout.item_service, parent, false);
            return new ComponentListFragment.ComponentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ComponentViewHolder holder = (ComponentViewHolder)viewHolder;
            ComponentItem item = (ComponentItem)this.getItem(position);
            if(this.showFullName) {
                holder.nameView.setText(item.className);
            } else {
                holder.nameView.setText(item.className.substring(item.className.lastIndexOf(".") + 1));
            }

            holder.checkBox.setChecked(item.enabled);
            holder.setSelected(ComponentListFragment.this.actionModeCallback.isSelected(position));
            // Checked on every bind, so a mode change shows up as soon as rows are rebound,
            // without a new adapter.
            if(AppUtils.isIfwMode(this.context)) {
                holder.checkBox.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the icon's space in the row when the component
                // is not flagged.
                holder.iconView.setVisibility(item.flagged?View.VISIBLE:View.INVISIBLE);
                // In IFW mode the enabled state is ignored: a running component gets accentColor
                // and any other gets enabledColor.
                holder.nameView.setTextColor(item.running?this.accentColor:this.enabledColor);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
                // Running takes precedence over enabled: a running but disabled component is still
                // drawn in accentColor.
                holder.nameView.setTextColor(item.running?this.accentColor:(item.enabled?this.enabledColor:this.disabledColor));
            }

        }
    }

    final class ComponentViewHolder extends SelectableViewHolder {
        TextView nameView;
        SwitchCompat checkBox;
        ImageView iconView;

        ComponentViewHolder(View v) {
            super(v);
            this.nameView = (TextView)v.findViewById(R.id.name);
            this.checkBox = (SwitchCompat)v.findViewById(R.id.checkbox);
            this.iconView = (ImageView)v.findViewById(R.id.flag_icon);
        }

        @Override
        public ActionModeHelper.ActionModeCallback getSelectionState() {
            // Selection lives in the fragment's shared callback and is read back by position in
            // onBindViewHolder.
            return ComponentListFragment.this.actionModeCallback;
        }
    }
}
