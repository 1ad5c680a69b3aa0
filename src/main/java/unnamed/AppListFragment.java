/*
 * Lists the activities of one package, each row with an enabled switch, a home icon on the
 * launcher activity, and a flag icon in marker mode. onAttach keeps the context and onCreate reads
 * the package name from the arguments. onActivityCreated sets the title and resolves the launcher
 * activity. The base fragment then drives createAdapter, loadItems or updateItems, and
 * performAction, which share the adapter field and the inherited componentStates, componentOptions
 * and actionModeCallback. Entries are sorted by simple class name.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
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

public final class AppListFragment extends BaseFragment {
    private AppAdapter adapter;
    private Context context;
    private String launcherActivity;
    private String packageName;

    /**
     * The bundle should carry a "packageName" string, because onCreate reads that key and every
     * later step uses the result.
     */
    public static AppListFragment newInstance(Bundle bundle) {
        AppListFragment appListFragment = new AppListFragment();
        appListFragment.setArguments(bundle);
        return appListFragment;
    }

    @Override
    public final RecyclerAdapter<AppEntry> createAdapter() {
        AppAdapter appAdapter = new AppAdapter(this.context);
        this.adapter = appAdapter;
        return appAdapter;
    }

    @Override
    public final void updateItems(Integer... params) {
        this.adapter.setItems(loadItems());
    }

    @Override
    public final List<AppEntry> loadItems() {
        preparePackage(this.packageName);
        ArrayList entries = new ArrayList();
        PackageManager packageManager = this.context.getPackageManager();
        for (ActivityEntry activityEntry : AppUtils.getComponents(this.context, this.packageName, 2)) {
            // Null components are skipped, so the list can be shorter than what getComponents
            // returned.
            if (activityEntry != null) {
                AppEntry appEntry = new AppEntry();
                appEntry.packageName = activityEntry.packageName;
                appEntry.className = activityEntry.className;
                appEntry.enabled = AppUtils.isComponentEnabled(activityEntry, packageManager);
                appEntry.flagged = AppStateHelper.isFlagged(this.packageName, activityEntry.className, 1, this.componentStates);
                entries.add(appEntry);
            }
        }
        // Sorts by the simple class name.
        Collections.sort(entries, new Comparator<AppEntry>() {
            @Override
            public final int compare(AppEntry first, AppEntry second) {
                // For "a.MainActivity" against "b.AboutActivity", "MainActivity" is compared with
                // "AboutActivity", so AboutActivity sorts first. A name with no dot gives
                // lastIndexOf -1, so the substring starts at 0 and the whole name is compared.
                return first.className.substring(first.className.lastIndexOf(".") + 1).compareTo(second.className.substring(second.className.lastIndexOf(".") + 1));
            }
        });
        return entries;
    }

    @Override
    public final boolean performAction(Integer... params) {
        // All state, the adapter and params go to AppStateHelper, and its boolean result is passed
        // back unchanged.
        return AppStateHelper.applyComponentStates(this.context, this.packageName, this.componentStates, this.adapter, 1, this.componentOptions, params);
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setToolbarTitle(this.packageName);
        // Looks for the MAIN/LAUNCHER activity inside this package only. If there is none,
        // launcherActivity stays null and no row shows the home icon.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(this.packageName);
        ResolveInfo resolveInfo = this.context.getPackageManager().resolveActivity(intent, 0);
        this.launcherActivity = resolveInfo != null ? resolveInfo.activityInfo.name : null;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Kept from onAttach; createAdapter and loadItems use it, so both need the fragment
        // attached.
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Used for the title, the loaded list and performAction.
        this.packageName = getArguments().getString("packageName");
    }

    final class AppAdapter extends RecyclerAdapter<AppEntry> {

        AppAdapter(Context context) {
            super(context);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
            AppEntry entry = getItem(i);
            // showFullName is a RecyclerAdapter field. When it is off, only the text after the
            // last dot is shown.
            if (this.showFullName) {
                appViewHolder.label.setText(entry.className);
            } else {
                appViewHolder.label.setText(entry.className.substring(entry.className.lastIndexOf(".") + 1));
            }
            appViewHolder.checkBox.setChecked(entry.enabled);
            if (TextUtils.equals(AppListFragment.this.launcherActivity, entry.className)) {
                appViewHolder.homeIcon.setVisibility(View.VISIBLE);
            } else {
                appViewHolder.homeIcon.setVisibility(View.GONE);
            }
            // The selection highlight is read by adapter position from the fragment's action-mode
            // callback.
            appViewHolder.setSelected(AppListFragment.this.actionModeCallback.isSelected(i));
            // In marker mode the switch is gone and the mark icon is shown. An unflagged row uses
            // INVISIBLE, which keeps the icon's space, and the return skips the color update
            // below.
            if (AppUtils.isIfwMode(this.context)) {
                appViewHolder.checkBox.setVisibility(View.GONE);
                appViewHolder.selectedIcon.setVisibility(entry.flagged ? View.VISIBLE : View.INVISIBLE);
                return;
            }
            // Holders are recycled, so both visibilities are reset here. Without this, a row last
            // bound in marker mode would keep its switch hidden.
            appViewHolder.checkBox.setVisibility(View.VISIBLE);
            appViewHolder.selectedIcon.setVisibility(View.GONE);
            appViewHolder.label.setTextColor(entry.enabled ? this.enabledColor : this.disabledColor);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflates with the parent for layout params, but does not attach; RecyclerView adds
            // the view itself.
            return new AppViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_activity, viewGroup, false));
        }
    }

    final class AppViewHolder extends SelectableViewHolder {
        SwitchCompat checkBox;
        ImageView homeIcon;
        TextView label;
        ImageView selectedIcon;

        AppViewHolder(View view) {
            super(view);
            this.label = (TextView) view.findViewById(R.id.name);
            this.checkBox = (SwitchCompat) view.findViewById(R.id.checkbox);
            this.homeIcon = (ImageView) view.findViewById(R.id.home);
            this.selectedIcon = (ImageView) view.findViewById(R.id.flag_icon);
        }

        @Override
        public final ActionModeHelper.ActionModeCallback getSelectionState() {
            return AppListFragment.this.actionModeCallback;
        }
    }
}
