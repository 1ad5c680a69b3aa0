/*
 * Lists one kind of component across the installed apps, one row per component, with the kind set
 * by the integer type given to newInstance. onCreate reads the type from the arguments and
 * onActivityCreated picks the toolbar title from it. loadItems asks AppUtils for that kind of
 * component in each package, then sorts the rows. The adapter binds each row's class name, app
 * label, enabled switch and app icon, and uses the fragment's actionModeCallback for selection.
 * performAction hands the selected rows to AppStateHelper with the IFW flag at index type.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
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

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class AppListFragment2 extends BaseFragment {
    /**
     * Set only in onAttach; createAdapter, loadItems and performAction all read it, so they need
     * the fragment to be attached first.
     */
    private Context context;
    private AppListFragment2.AppAdapter adapter;
    /**
     * Component kind from the "type" argument; performAction also uses it as an index into
     * IFW_FLAGS, so it must be a valid index there.
     */
    private int type;

    public AppListFragment2() {
    }

    /**
     * The only shown way to set the "type" argument that onCreate reads; a fragment built with the
     * bare constructor has no arguments, so getArguments() would return null there.
     */
    public static AppListFragment2 newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        AppListFragment2 fragment = new AppListFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public RecyclerAdapter createAdapter() {
        this.adapter = new AppListFragment2.AppAdapter(this.context);
        return this.adapter;
    }

    @Override
    public void updateItems(Integer... args) {
        // Rebuilds the whole list from the package manager on every call; args are not read.
        this.adapter.setItems(this.loadItems());
    }

    @Override
    public boolean performAction(Integer... args) {
        // The rows span several apps: each is switched in its own package, with its type's flag.
        return AppStateHelper.applyComponentStatesOfRows(this.context, this.adapter, AppManageExtraFragment.IFW_FLAGS[this.type], this.componentOptions, args);
    }

    @Override
    public List<AppListFragment2.AppItem> loadItems() {
        // One row per component, so an app with three matching components adds three rows that
        // repeat its label and system bit.
        ArrayList items = new ArrayList();
        PackageManager pm = this.context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        // With a null app list the empty list is returned and nothing is sorted.
        if (apps == null) {
            return items;
        }

        for (ApplicationInfo info : apps) {
            if (info != null) {
                for (ActivityEntry entry : AppUtils.getComponents(this.context, info.packageName, this.type)) {
                    AppListFragment2.AppItem item = new AppListFragment2.AppItem();
                    // Bit 1 of ApplicationInfo.flags is FLAG_SYSTEM.
                    item.isSystem = (info.flags & 1) > 0;
                    item.packageName = info.packageName;
                    item.className = entry.className;
                    item.enabled = AppUtils.isComponentEnabled(entry, pm);
                    item.label = AppUtils.getLabel(pm, info);
                    items.add(item);
                }
            }
        }

        // Sort by package name, then by class name
        Collections.sort(items, new Comparator<AppListFragment2.AppItem>() {
            @Override
            public int compare(AppListFragment2.AppItem o1, AppListFragment2.AppItem o2) {
                // Example: ("a.x", "a.x.C") sorts after ("a.x", "a.x.B") because the package names
                // tie, and both come before any row of package "b".
                int result = o1.packageName.compareTo(o2.packageName);
                return result == 0?o1.className.compareTo(o2.className):result;
            }
        });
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
        // Read here from the Bundle set by newInstance; fragment arguments are kept when the
        // fragment is re-created, so the type survives that too.
        this.type = this.getArguments().getInt("type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Types 1, 2 and 3 get the receiver, activity and provider titles; type 0 and any other
        // value keep the services title.
        int logoId = R.string.all_services;
        if(this.type == 1) {
            logoId = R.string.all_receivers;
        }

        if(this.type == 2) {
            logoId = R.string.all_activities;
        }

        if(this.type == 3) {
            logoId = R.string.all_providers;
        }

        this.setToolbarTitle(this.getString(logoId));
    }

    /**
     * Row views from item_all_component; the switch mirrors the enabled state and selection goes
     * through the fragment's shared callback.
     */
    final class AppViewHolder extends SelectableViewHolder {
        SwitchCompat checkBox;
        TextView classNameView;
        TextView labelView;
        ImageView iconView;

        public AppViewHolder(View v) {
            super(v);
            this.checkBox = (SwitchCompat)v.findViewById(R.id.checkbox);
            this.classNameView = (TextView)v.findViewById(R.id.class_name);
            this.labelView = (TextView)v.findViewById(R.id.label);
            this.iconView = (ImageView)v.findViewById(R.id.icon);
        }

        @Override
        public ActionModeHelper.ActionModeCallback getSelectionState() {
            // All holders report to one fragment-level callback, so selection is tracked by
            // adapter position, not per view.
            return AppListFragment2.this.actionModeCallback;
        }
    }

    final class AppAdapter extends RecyclerAdapter<AppListFragment2.AppItem> {
        private Picasso helper;

        AppAdapter(Context context) {
            super(context);
            // Picasso instance from AppUtils; it serves the "icon:" requests made in
            // onBindViewHolder.
            this.helper = AppUtils.getImageLoader(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(this.context).inflate(R.layout.item_all_component, parent, false);
            return new AppListFragment2.AppViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final AppViewHolder holder = (AppViewHolder)viewHolder;
            final AppListFragment2.AppItem item = (AppListFragment2.AppItem)this.getItem(position);
            // This reads the adapter's showFullName, not the item's isSystem. Otherwise only the
            // part after the last dot is shown, e.g. "a.b.Foo" gives "Foo". With no dot,
            // lastIndexOf gives -1, so the whole name is kept.
            if(this.showFullName) {
                holder.classNameView.setText(item.className);
            } else {
                holder.classNameView.setText(item.className.substring(item.className.lastIndexOf(".") + 1));
            }

            // A disabled component gets disabledColor on its class name as well as an unchecked
            // switch.
            holder.classNameView.setTextColor(item.enabled?this.enabledColor:this.disabledColor);
            holder.labelView.setText(item.label);
            holder.checkBox.setChecked(item.enabled);
            // The key is "icon:" plus the package name, so all rows of one app request the same
            // icon; fit() and centerInside() scale it to the ImageView.
            this.helper.load("icon:" + item.packageName).fit().centerInside().into(holder.iconView, null);
            // A recycled holder must take its selected state from the callback again, or it would
            // keep the highlight of the row it showed before.
            holder.setSelected(AppListFragment2.this.actionModeCallback.isSelected(position));
        }
    }

    /**
     * One row: package, class and enabled state come from AppEntry, while label and isSystem are
     * copied from the owning app.
     */
    private final class AppItem extends AppEntry {
        public boolean isSystem;
        public String label;

        private AppItem() {
        }

    }
}
