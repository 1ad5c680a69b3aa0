/*
 * Shows installed apps, system or user ones according to the arguments, in a searchable
 * RecyclerView and opens a detail screen for the tapped app. LoadAppsTask fetches the list off the
 * main thread and fills the adapter under its filterLock; AppFilter works from a snapshot of that
 * list and replaces the shown list with each result. When the fragment comes back from a detail
 * screen, checkUpdate recomputes the count and rank of the row that was opened. For list type 0,
 * the sort dialog saves the choice and sends a local broadcast, and SortChangeReceiver, registered
 * between onStart and onStop, reloads the list when it arrives.
 */
package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 应用程序列表
 */
public final class AppManagerFragment extends SearchableListFragment2 {
    /**
     * Shared by every instance, because it is static. Bit 1 is set when the system-app receiver
     * load finishes and bit 2 when the user-app one does. For example, system first gives 1, then
     * user gives 1|2 = 3, which resets it to 0 and sends the finish broadcast.
     */
    private static int loadedMask;
    private Context appContext;
    private AppAdapter appAdapter;
    private LoadAppsTask loadTask;
    private AsyncTask<Integer, Void, Integer> filterTask;
    /**
     * Stays -1 until a row is opened. After that it holds the adapter position that
     * onActivityCreated refreshes when the list is shown again.
     */
    private int selectedIndex = -1;
    /**
     * Holds a non-empty search query while the menu is rebuilt, so onPrepareOptionsMenu can
     * restore it once and then clear it.
     */
    private CharSequence pendingQuery;
    private boolean systemApps;
    /**
     * Read from the "type" argument. It picks the detail fragment, the menu items, whether the
     * sort receiver is registered and which count AppUtils computes.
     */
    private int listType;
    private SortChangeReceiver sortReceiver;

    /**
     * The "isSystem" and "type" keys set here are the ones onActivityCreated reads back.
     */
    public static AppManagerFragment newInstance(boolean showSystem, int showType) {
        AppManagerFragment fragment = new AppManagerFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSystem", showSystem);
        args.putInt("type", showType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 加载应用程序
     */
    private void loadApps() {
        // A cancelled task skips its onPostExecute, so an older load can never overwrite the list
        // after a newer one starts.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadAppsTask();
        // From Honeycomb on, plain execute() runs tasks one after another. The thread pool lets
        // the load run alongside the row update that checkUpdate starts with execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    public final void openAppDetail(int index) {
        // Only focus is dropped, and the query text stays, so the filtered list is still there on
        // return.
        if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
            searchView.clearFocus();
        }

        // The index is a position in the list currently shown, which may be filtered, so it
        // matches the row the user tapped.
        AppInfo app = appAdapter.getItem(index);

        // 打开之前判断应用是否已经被卸载了
        try {
            // getPackageInfo throws NameNotFoundException when the package is gone. In that case
            // the user gets a toast and neither selectedIndex nor the screen changes.
            appContext.getPackageManager().getPackageInfo(app.packageName,
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(),
                    R.string.app_not_installed, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        Bundle args = new Bundle();
        args.putString("packageName", app.packageName);
        args.putString("title", app.label);

        // Set only after the install check passes, so checkUpdate later refreshes a row that
        // really was opened.
        selectedIndex = index;

        HostFragment fragment;
        // 0 opens components, 1 receivers, 2 the app list, 4 and 5 the app's preference files and
        // databases, and any other value AppComponentFragment.
        switch (listType) {
            case 0:// 应用程序组件
                fragment = ComponentListFragment.newInstance(args);
                break;
            case 1:// 接收器
                fragment = ReceiverListFragment.newInstance(args);
                break;
            case 2:
                fragment = AppListFragment.newInstance(args);
                break;
            case AppListFragments.TYPE_PREFS:
            case AppListFragments.TYPE_PREFS + 1:
                // Passes the offset from TYPE_PREFS, so the first of the two types gives 0 and the
                // second gives 1.
                fragment = DatabaseFilesFragment.newInstance(appContext, args, listType - AppListFragments.TYPE_PREFS);
                break;
            default:
                fragment = AppComponentFragment.newInstance(args);
                break;
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.container, fragment);
        // Putting this on the back stack makes Back return to this fragment, which then goes
        // through onActivityCreated again with its adapter already in place.
        ft.addToBackStack(null);
        // commitAllowingStateLoss does not throw when the activity state is already saved, but the
        // transaction may be lost if that state is later restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.init();
        // The adapter is null only the first time. When the fragment returns from the back stack,
        // the same instance keeps its adapter and loaded list.
        if (appAdapter == null) {
            Bundle args = getArguments();
            systemApps = args.getBoolean("isSystem");
            listType = args.getInt("type");
            appAdapter = new AppAdapter(appContext);
            setAdapter(appAdapter);

            // 异步加载程序
            loadApps();
        } else {
            // An empty list means nothing was loaded, so it is loaded again. Otherwise only the
            // row opened last is refreshed.
            if (appAdapter.getItemCount() == 0) {
                loadApps();
            } else if (selectedIndex >= 0) {
                // 检查是否需要更新状态
                appAdapter.checkUpdate(selectedIndex,
                        listType);
            }
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the package manager, the database, broadcasts and the adapter, all of which are
        // used after attachment.
        appContext = context;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu,
                                          MenuInflater inflater) {
        // The sort action exists only for list type 0, the same type for which the sort receiver
        // is registered.
        if (listType == 0) {
            MenuItem resetMenu = menu.add(0, R.id.action_sort, 0,
                    R.string.sort);
            resetMenu.setIcon(R.drawable.ic_sort_white_24dp);
            resetMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // The query is read before the superclass call, so onPrepareOptionsMenu can expand the
        // search again and put the text back.
        if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
            pendingQuery = searchView.getQuery();
        }
        super.onCreateOptionsMenu(menu, inflater);
        // The eye item is hidden for the preference and database types, which are TYPE_PREFS and
        // above.
        menu.findItem(R.id.action_eye).setVisible(listType < AppListFragments.TYPE_PREFS);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cancelling both tasks stops their results from updating the list after its view is gone.
        // filterTask keeps its reference, and checkUpdate cancels it again later, which does
        // nothing more.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (filterTask != null) {
            filterTask.cancel(true);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still go on to the superclass, which gives the return value.
        switch (item.getItemId()) {
            case R.id.action_sort: {
                SortDialogFragment dialogFragment = new SortDialogFragment();
                dialogFragment.show(getChildFragmentManager(), "sort");
                break;
            }

            case R.id.action_eye: {
                // Opens another view of the same list type on top of this one, and Back returns
                // here.
                AppListFragment2 fragment = AppListFragment2.newInstance(listType);
                FragmentTransaction ft = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.container, fragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (!TextUtils.isEmpty(pendingQuery)) {
            expandSearchView();
            // Passing false puts the text back without submitting it. Clearing pendingQuery
            // afterwards makes the restore happen once.
            searchView.setQuery(pendingQuery, false);
            pendingQuery = null;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The receiver is created once and reused for later registrations; onStop unregisters it.
        if (listType == 0) {
            if (sortReceiver == null) {
                sortReceiver = new SortChangeReceiver();
            }
            LocalBroadcastManager.getInstance(appContext)
                    .registerReceiver(
                            sortReceiver,
                            new IntentFilter(SortDialogFragment.ACTION_SORT_CHANGE));
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Matches the registration in onStart, so the receiver is registered only while the
        // fragment is started.
        if (listType == 0) {
            LocalBroadcastManager.getInstance(appContext)
                    .unregisterReceiver(sortReceiver);
        }
    }

    /**
     * Holds two lists: apps, which is what is shown and may be filtered, and unfilteredApps, the
     * full snapshot used for filtering. filterLock guards copying and refilling them across
     * threads.
     */
    final class AppAdapter extends
            RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements Filterable {
        /**
         * The filter replaces this with a new list object, while LoadAppsTask clears and refills
         * whatever object it holds at that time.
         */
        List<AppInfo> apps;
        /**
         * Null until the first filter runs.
         */
        List<AppInfo> unfilteredApps;
        Context appContext;
        private final Object filterLock = new Object();
        private AppFilter appFilter;
        private Picasso iconLoader;

        public AppAdapter(Context context) {
            this.appContext = context;
            apps = new ArrayList<>();
            iconLoader = AppUtils.getImageLoader(context);
        }

        public final AppInfo getItem(int index) {
            return apps.get(index);
        }

        @Override
        public final Filter getFilter() {
            if (appFilter == null) {
                appFilter = new AppFilter();
            }
            return appFilter;
        }

        @Override
        public final int getItemCount() {
            return apps.size();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            AppViewHolder holder = (AppViewHolder) viewHolder;
            AppInfo app = apps.get(position);
            // The loader from AppUtils gets the package name with an "icon:" prefix. fit() waits
            // until the view is measured and scales the image to its size.
            iconLoader
                    .load("icon:" + app.packageName)
                    .fit().centerInside()
                    .into(holder.iconView, null);

            holder.titleView.setText(app.label);
            // The summary view shows the version code as text.
            holder.packageView.setText(app.versionCode + "");

            // A count of 0 hides the badge but keeps its space, while a rank of 0 below uses GONE
            // and removes the view from the layout.
            if (app.count == 0) {
                holder.countView.setVisibility(View.INVISIBLE);
            } else {
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView.setText(app.count + "");
            }

            int rank = app.rank;
            if (rank == 0) {
                holder.rankView.setVisibility(View.GONE);
            } else {
                holder.rankView.setVisibility(View.VISIBLE);
                holder.rankView.setText(String.valueOf(rank));
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            return new AppViewHolder(LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.item_app, parent,
                    false));
        }

        /**
         * 在后台刷新指定位置应用的统计信息
         */
        final void checkUpdate(int index, int type) {
            // An index outside 0..size-1 does nothing, and an empty list always fails this test.
            if (index >= 0 && apps != null && index <= apps.size() - 1) {
                // No refresh happens at all while AppUtils.isBusy reports true.
                if (!AppUtils.isBusy(AppManagerFragment.this.appContext)) {
                    // cancel(true) may interrupt the running update. Only the newest request goes
                    // on to notify the adapter.
                    if (filterTask != null) {
                        // 取消之前的任务
                        filterTask.cancel(true);
                    }
                    filterTask = new AsyncTask<Integer, Void, Integer>() {
                        private boolean isValidPosition(int position) {
                            return position >= 0 && position < getItemCount();
                        }

                        @Override
                        protected final Integer doInBackground(Integer... params) {
                            // params[0] is the index passed to execute below.
                            int position = params[0];
                            if (isValidPosition(position)) {
                                AppInfo app = getItem(position);
                                // The count and rank are written into the shared AppInfo object
                                // before the lock is taken. The lock only decides whether the row
                                // is notified.
                                app.count = AppUtils.getCount(type,
                                        app.packageName, appContext);
                                if (type == 0) {
                                    app.rank = AppUtils.getRank(app.packageName,
                                            AppUtils.getSortKey(appContext,
                                                    app.packageName));
                                }

                                // Checked again after the slow queries, because a reload or filter
                                // may have shrunk or changed the list in the meantime. -1 tells
                                // onPostExecute not to notify.
                                synchronized (filterLock) {
                                    if (isValidPosition(position) && getItem(position) == app) {
                                        AppAdapter.this.apps.set(position, app);
                                        return position;
                                    }
                                }
                            }
                            return -1;
                        }

                        @Override
                        protected final void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            // onPostExecute runs on the main thread, so notifying the adapter here
                            // is allowed. A result of -1 leaves the list untouched.
                            if (result >= 0) {
                                AppAdapter.this.notifyItemChanged(result);
                            }
                        }
                    };
                    // execute() puts this task on the serial executor, behind any other task
                    // started with execute().
                    filterTask.execute(index);
                }
            }
        }

        final class AppFilter extends Filter {
            private AppFilter() {
            }

            @Override
            protected final FilterResults performFiltering(
                    CharSequence constraint) {
                FilterResults results = new FilterResults();

                // The snapshot is taken once, from whatever apps holds at that moment, and is
                // reused for every later query until LoadAppsTask replaces it with the loaded list.
                if (unfilteredApps == null) {
                    synchronized (filterLock) {
                        unfilteredApps = new ArrayList<>(apps);
                    }
                }

                // An empty or null query gives a fresh copy of the full snapshot, which shows the
                // whole list again.
                if (TextUtils.isEmpty(constraint)) {
                    ArrayList<AppInfo> list;
                    synchronized (filterLock) {
                        list = new ArrayList<>(
                                unfilteredApps);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    ArrayList<AppInfo> list;
                    synchronized (filterLock) {
                        list = new ArrayList<>(
                                unfilteredApps);
                    }

                    ArrayList<AppInfo> apps = new ArrayList<>();
                    // Matching is a case-insensitive substring test using the default locale on
                    // both sides. For example, "cam" matches a label "Camera".
                    String constraintLowerCase = constraint.toString()
                            .toLowerCase();
                    for (AppInfo app : list) {
                        String title = app.label.toLowerCase(Locale
                                .getDefault());
                        if (title.contains(constraintLowerCase)) {
                            apps.add(app);
                        }
                    }
                    results.values = apps;
                    results.count = apps.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected final void publishResults(CharSequence constraint,
                                                FilterResults results) {
                // publishResults runs on the main thread and swaps in a new list without taking
                // filterLock.
                apps = (List<AppInfo>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    final class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView packageView;
        TextView countView;
        TextView rankView;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            packageView = (TextView) itemView.findViewById(R.id.summary);
            countView = (TextView) itemView.findViewById(R.id.summary2);
            rankView = (TextView) itemView.findViewById(R.id.summary3);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // getLayoutPosition gives this row's position in the list currently shown,
                    // which openAppDetail indexes directly.
                    openAppDetail(getLayoutPosition());
                }
            });
        }
    }


    /**
     * Shows the saved sort choice as the checked item. Picking one saves it, sends
     * ACTION_SORT_CHANGE and closes the dialog.
     */
    public static final class SortDialogFragment extends DialogFragment {
        public static final String ACTION_SORT_CHANGE = "cn.wq.myandroidtoolspro.action_sort_change";
        public static final String PREF_KEY_SORT = "sort_service";

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sort)
                    .setSingleChoiceItems(
                            R.array.service_sort_types,
                            prefs.getInt(PREF_KEY_SORT, 0),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(
                                        DialogInterface dialog, int which) {
                                    // apply() updates the in-memory preferences at once and writes
                                    // to disk later, so the reload set off by the broadcast sees
                                    // the new value.
                                    prefs.edit().putInt(PREF_KEY_SORT, which)
                                            .apply();
                                    Intent sortIntent = new Intent(
                                            ACTION_SORT_CHANGE);
                                    LocalBroadcastManager.getInstance(getActivity())
                                            .sendBroadcast(sortIntent);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.action_cancel, null).create();
        }
    }

    /**
     * Reacts only to ACTION_SORT_CHANGE, by starting a fresh load that cancels any load still
     * running.
     */
    final class SortChangeReceiver extends BroadcastReceiver {
        private SortChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // 排序方式改变，需要重新加载数据
            if (SortDialogFragment.ACTION_SORT_CHANGE.equals(intent
                    .getAction())) {
                loadApps();
            }
        }
    }

    /**
     * Hides the list on the main thread, queries the apps in the background, then fills the
     * adapter and shows the list again.
     */
    final class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {
        private LoadAppsTask() {
        }

        /**
         * 加载程序
         */
        private List<AppInfo> queryApps() {
            // 清空apps表
            if (listType == 1) {// 接收器
                // For receivers, this load's rows of the apps table are cleared only while
                // neither load of the system/user pair has finished. Each load clears its own
                // rows, so a load running alongside the other never wipes the rows it wrote.
                synchronized (AppManagerFragment.class) {
                    if (loadedMask == 0) {
                        SQLiteDatabase db = AppDatabase.getInstance(
                                appContext)
                                .getWritableDatabase();
                        // The value is "1" for the system list and "0" for the user list, so only
                        // this list's rows are deleted.
                        db.delete("apps", "is_system=?", new String[]{systemApps ? "1" : "0"});
                    }
                }
            }

            // 搜索应用
            return AppUtils.getApps(appContext, systemApps, listType);
        }

        @Override
        protected final List<AppInfo> doInBackground(Void... params) {
            return queryApps();
        }

        @Override
        protected final void onPostExecute(List<AppInfo> apps) {
            super.onPostExecute(apps);
            // A cancelled load changes nothing, so a reload or leaving the view discards its
            // result.
            if (!isCancelled()) {
                // The apps list object is cleared and refilled rather than replaced, under the
                // lock that the filter copies under. A null result leaves the list empty.
                synchronized (appAdapter.filterLock) {
                    appAdapter.apps.clear();
                    if (apps != null) {
                        appAdapter.apps.addAll(apps);
                    }
                    // A snapshot already taken becomes a copy of the newly loaded list, so the
                    // next filter works on it.
                    if (appAdapter.unfilteredApps != null) {
                        appAdapter.unfilteredApps = new ArrayList<>(appAdapter.apps);
                    }
                }
                appAdapter.notifyDataSetChanged();

                // After a reload the list jumps to the top. It is shown with animation only while
                // the fragment is resumed.
                scrollToPosition(0);
                if (isResumed()) {
                    setListShown(true, true);
                } else {
                    setListShown(true, false);
                }

                // 接收器
                if (listType == 1) {
                    // System loads set bit 1 and user loads set bit 2. Whichever finishes second
                    // makes the mask 3, which triggers the reset and broadcast.
                    loadedMask |= systemApps ? 1 : 2;// 两个标志位
                    if (loadedMask == 3) {// 已经加载完毕
                        loadedMask = 0;
                        Intent intent = new Intent(
                                "cn.wq.myandroidtoolspro.action_receiver_finish");
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(intent);
                    }
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Hides the list before loading starts, and onPostExecute shows it again.
            setListShown(false, true);
        }
    }
}
