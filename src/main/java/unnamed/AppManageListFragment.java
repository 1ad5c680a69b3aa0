/*
 * Lists one state's apps from the app_manage table, enabled or disabled as chosen by the
 * "disabled" argument, sorted by app name. refresh loads the rows on an AsyncTask and hands them
 * to the adapter, attaching the adapter the first time. A switch tap runs toggle, which calls pm
 * in the root shell, records the new state in the table on success and reloads the page, so the
 * app moves to the other page.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the app manager: the apps of the "app_manage" table that are enabled, or disabled,
 * each with a switch that enables or disables the whole app through the root shell.
 */
public final class AppManageListFragment extends RecyclerListFragment implements AppManageFragment.Refreshable {
    private AppAdapter appAdapter;
    /**
     * Fixed for the fragment's life; true for the page of disabled apps.
     */
    private boolean disabled;

    /**
     * The flag goes into the arguments so it survives the fragment being recreated.
     */
    public static AppManageListFragment newInstance(boolean disabled) {
        AppManageListFragment fragment = new AppManageListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("disabled", disabled);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disabled = getArguments().getBoolean("disabled");
        // Created once here; refresh only replaces its items.
        appAdapter = new AppAdapter();
    }

    /**
     * Reads this page's rows from the table, off the main thread.
     */
    @Override
    public void refresh() {
        // The database is opened on the calling thread, while the query runs in the background.
        final SQLiteDatabase db = AppDatabase.getInstance(getContext()).getReadableDatabase();
        new AsyncTask<Void, Void, List<AppInfo>>() {
            @Override
            protected List<AppInfo> doInBackground(Void... params) {
                List<AppInfo> apps = new ArrayList<>();
                try (Cursor cursor = db.query("app_manage", new String[]{"packageName", "appName"}, "enabled=?",
                        new String[]{disabled ? "0" : "1"}, null, null, "appName")) {
                    while (cursor.moveToNext()) {
                        AppInfo app = new AppInfo();
                        app.packageName = cursor.getString(0);
                        app.label = cursor.getString(1);
                        apps.add(app);
                    }
                }
                return apps;
            }

            @Override
            protected void onPostExecute(List<AppInfo> apps) {
                appAdapter.setItems(apps);
                // The adapter is attached only once, after the first load has filled it.
                if (getAdapter() == null) {
                    setAdapter(appAdapter);
                }
            }
        }.execute();
    }

    /**
     * Enables or disables the app, keeps its new state in the table and reloads the page; a refused
     * change shows the failure.
     */
    private void toggle(final String packageName) {
        final SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The disabled page enables its apps and the enabled page disables them. The row
                // changes only when the command reports success.
                if (AppUtils.runRootCommands((disabled ? "pm enable " : "pm disable ") + packageName)) {
                    ContentValues values = new ContentValues();
                    // Writing disabled into enabled flips the row: the disabled page writes true,
                    // stored as 1, so the app shows on the enabled page after the reload.
                    values.put("enabled", disabled);
                    db.update("app_manage", values, "packageName=?", new String[]{packageName});
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // The fragment may have been detached while the command ran, and getContext and
                // refresh need it attached.
                if (isAdded()) {
                    if (!done) {
                        Toast.makeText(getContext(), R.string.err_failed, Toast.LENGTH_SHORT).show();
                    }
                    refresh();
                }
            }
        }.execute();
    }

    final class AppAdapter extends RecyclerAdapter<AppInfo> {

        AppAdapter() {
            super(getContext());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppHolder(LayoutInflater.from(context).inflate(R.layout.item_app_manage, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            AppHolder holder = (AppHolder) viewHolder;
            final AppInfo app = getItem(position);
            holder.label.setText(app.label);
            holder.packageName.setText(app.packageName);
            // All rows on a page share one state, so the switch shows the page's state rather than
            // a per-app value.
            holder.toggle.setChecked(!disabled);
            // Set on every bind so that a recycled holder acts on the app it now shows.
            holder.toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(app.packageName);
                }
            });
            // Icons load through the app's image loader under an "icon:" key for the package.
            AppUtils.getImageLoader(context).load("icon:" + app.packageName).into(holder.icon);
        }
    }

    static final class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final TextView packageName;
        final SwitchCompat toggle;

        AppHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            label = (TextView) view.findViewById(R.id.label);
            packageName = (TextView) view.findViewById(R.id.name);
            // The switch is looked up by the app_switch id; the package name goes into the view
            // with id name.
            toggle = (SwitchCompat) view.findViewById(R.id.app_switch);
        }
    }
}
