/*
 * Counts, for each broadcast action, how many receivers declared in app manifests listen for it
 * and how many of those receivers are disabled, and shows the counts in a filterable list.
 * ActionLoader runs through the LoaderManager. It clears the receiver, action and a_r tables and
 * refills them in one transaction by parsing each stored app's AndroidManifest.xml, then runs an
 * aggregate query over them. The static showAll flag picks the query: a fixed list of system
 * actions, or every stored action. The loader is started from two places: a local finish
 * broadcast, and the show-all toggle once data has loaded. Tapping a row opens a detail pager, and
 * on return that row's disabled count is queried again.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ReceiverListFragment2 extends SearchableListFragment2 implements LoaderManager.LoaderCallbacks{
    /**
     * Static, so it outlives fragment instances. The menu toggle writes it. The loader reads it to
     * pick a query, and the adapter reads it to choose between raw action names and localized
     * labels.
     */
    private static boolean showAll;
    static final class ActionLoader extends AsyncTaskLoader{
        /**
         * The order matters: when showAll is false, onBindViewHolder takes each row's label from
         * R.array.action_labels by position. Row N is therefore expected to be systemActions[N].
         */
        private final String[] systemActions = {Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION,
                WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_CHANGED_ACTION,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT};

        // Stores one receiver together with the actions of its intent filters and links them in a_r.
        private static void insertReceiver(XmlResourceParser xrp, Resources r, SQLiteDatabase db,
                                          String appLabel, ReceiverInfo info, PackageManager pm)
                throws IOException, XmlPullParserException{
            // aIds collects the action row ids so that link rows can be written once the
            // receiver's own id is known. aNames collects the same actions as newline-separated
            // text.
            List<Long> aIds = new ArrayList<Long>();
            StringBuilder aNames = new StringBuilder();
            // The parser is on the receiver's start tag. The loop ends at the end tag whose depth
            // equals that start depth, so it reads only this receiver's subtree. It finds action
            // elements at any nesting level, such as those inside intent-filter.
            int outerDepth = xrp.getDepth();
            int type;
            while((type = xrp.next()) != XmlPullParser.END_DOCUMENT
                    && (type != XmlPullParser.END_TAG || xrp.getDepth() > outerDepth)){
                if(type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT){
                    continue;
                }
                if("action".equals(xrp.getName())){
                    String aName = AppUtils.readAttribute(xrp, r, "name");
                    if(aName != null){
                        long aId;
                        // Two ways to get an id that reuses an existing action row. Below API 11
                        // the code looks the name up first and inserts only if no row exists. From
                        // API 11 on it inserts first. SQLiteDatabase.insert returns -1 on failure,
                        // and the existing row with that name is then looked up.
                        if(Build.VERSION.SDK_INT < 11){
                            Cursor cursor = db.rawQuery("select _id from action where action_name=?", new String[]{aName});
                            if(cursor.moveToFirst()){
                                aId = cursor.getInt(cursor.
                                        getColumnIndex("_id"));
                            }else{
                                ContentValues actionValues = new ContentValues();
                                actionValues.put("action_name", aName);
                                aId = db.insert("action", null, actionValues);
                            }
                            cursor.close();
                        }else{
                            ContentValues actionValues = new ContentValues();
                            actionValues.put("action_name", aName);
                            aId = db.insert("action", null, actionValues);
                            if(aId < 0){
                                Cursor cursor = db.rawQuery("select _id from action where action_name=?", new String[]{aName});
                                if(cursor.moveToFirst()){
                                    aId = cursor.getInt(cursor.getColumnIndex("_id"));
                                }
                                cursor.close();
                            }
                        }
                        aIds.add(aId);
                        aNames.append(aName).append("\n");
                    }
                }
            }
            // Drops the trailing separator, so "A\nB\n" becomes "A\nB". An empty builder is left
            // as it is.
            if(aNames.length() > 0){
                aNames.deleteCharAt(aNames.length()-1);
            }
            ContentValues receiverValues = new ContentValues();
            receiverValues.put(AppDatabase.RECEIVER_COLUMNS[1], appLabel);
            receiverValues.put(AppDatabase.RECEIVER_COLUMNS[2], info.packageName);
            receiverValues.put(AppDatabase.RECEIVER_COLUMNS[3], info.className);
            receiverValues.put(AppDatabase.RECEIVER_COLUMNS[4], aNames.toString());
            // Stores the result of AppUtils.isComponentEnabled. The aggregate queries later add up
            // this column with sum(enabled) to get the enabled count.
            receiverValues.put(AppDatabase.RECEIVER_COLUMNS[5], AppUtils.isComponentEnabled(info, pm));
            // The receiver row is inserted after all its actions, because every a_r row needs both
            // the action id and this receiver id.
            long rId = db.insert("receiver", null, receiverValues);
            for(long aId : aIds){
                ContentValues a_r_Values = new ContentValues();
                a_r_Values.put(AppDatabase.A_R_COLUMNS[1], aId);
                a_r_Values.put(AppDatabase.A_R_COLUMNS[2], rId);
                db.insert("a_r", null, a_r_Values);
            }
            aIds.clear();
        }

        /**
         * The last list delivered. onStartLoading hands it back at once, and onReset drops it.
         */
        private List<ActionInfo> result;

        public ActionLoader(Context context) {
            super(context);
        }

        /**
         * The result is always cached, but it is passed to the LoaderManager only while the loader
         * is started. A stopped loader keeps it for the next start.
         */
        private void storeResult(List<ActionInfo> result){
            this.result = result;
            if(isStarted()){
                super.deliverResult(result);
            }
        }

        private List<ActionInfo> queryReceivers(){
            // The delete-and-reinsert below runs inside one transaction. Readers see the old
            // tables or the new ones, never a half-built set.
            SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();
            db.beginTransaction();
            db.delete("receiver", null, null);
            db.delete("action", null, null);
            db.delete("a_r", null, null);
            // Each row of apps gives a label (column 1) and a package name (column 2). A package's
            // receivers are read only if the package is listed here.
            Cursor cursor = db.query("apps", AppDatabase.APPS_COLUMNS,
                    null, null, null, null, null);
            while(cursor.moveToNext()){
                String appLabel = cursor.getString(cursor.getColumnIndex(AppDatabase.APPS_COLUMNS[1]));
                String packageName = cursor.getString(cursor.getColumnIndex(AppDatabase.APPS_COLUMNS[2]));
                PackageManager pm = getContext().getPackageManager();
                XmlResourceParser xrp = null;
                try{
                    // The package context gives that app's Resources, which readAttribute uses to
                    // resolve attribute values that are resource references in its manifest.
                    Context pkgContext = getContext().createPackageContext(packageName, 0);
                    AssetManager assets = pkgContext.getAssets();
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    // The hidden addAssetPath returns the cookie needed to open the package's own manifest
                    Method m = AssetManager.class.getMethod("addAssetPath", String.class);
                    int cookie = (Integer)m.invoke(assets, appInfo.sourceDir);
                    xrp = assets.openXmlResourceParser(cookie, "AndroidManifest.xml");
                    Resources r = pkgContext.getResources();
                    int type;
                    // The parser starts at document level, so this loop walks the whole manifest
                    // and stops only at END_DOCUMENT.
                    int outerDepth = xrp.getDepth();
                    while((type = xrp.next()) != XmlPullParser.END_DOCUMENT
                            && (type != XmlPullParser.END_TAG || xrp.getDepth() > outerDepth)){
                        if(type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT){
                            continue;
                        }
                        if("receiver".equals(xrp.getName())){
                            ReceiverInfo info = new ReceiverInfo();
                            info.packageName = packageName;
                            info.className = AppUtils.readAttribute(xrp, r, "name");
                            // A receiver with no readable name is skipped. insertReceiver is not
                            // called, so the outer loop goes on into its children and finds no
                            // further receiver tags there.
                            if(info.className == null){
                                continue;
                            }
                            // Turns short names into full class names. For package com.a: "Rx"
                            // becomes "com.a.Rx", ".Rx" becomes "com.a.Rx", and "com.b.Rx" stays
                            // as it is.
                            if(!info.className.contains(".")){
                                info.className = packageName+"."+info.className;
                            }else if(info.className.startsWith(".")){
                                info.className = packageName+info.className;
                            }
                            // The manifest enabled attribute is read in the android namespace. A
                            // receiver without the attribute counts as enabled.
                            info.enabled = xrp.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true);
                            // insertReceiver reads through this receiver's end tag, so the outer
                            // loop continues with the next sibling element.
                            insertReceiver(xrp, r, db, appLabel, info, pm);
                        }
                    }
                }catch(PackageManager.NameNotFoundException|InvocationTargetException|IllegalAccessException|XmlPullParserException|NoSuchMethodException|IOException | IllegalArgumentException e){
                    e.printStackTrace();
                }finally{
                    // The parser is closed on success and on failure alike. It is null if the
                    // failure came before openXmlResourceParser.
                    if(xrp != null){
                        xrp.close();
                    }
                }
            }
            cursor.close();
            List<ActionInfo> actions = new ArrayList<ActionInfo>();
            if(showAll){
                // Groups link rows by action. total is the number of linked receivers and
                // enable_num the number of enabled ones. Rows are sorted by total, highest first,
                // then by disabled count. For example, total 5 and enable_num 3 give disabledCount
                // 5 - 3 = 2.
                String sql = "select count(receiver._id) as total,sum(receiver.enabled) as enable_num,action.action_name "
                        +"from receiver,action,a_r where receiver._id=a_r.receiver_id and a_r.action_id=action._id "
                        +"group by a_r.action_id order by total desc,total-enable_num desc";
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    ActionInfo info = new ActionInfo();
                    info.totalCount = cursor.getInt(0);
                    info.disabledCount = cursor.getInt(0) - cursor.getInt(1);
                    info.name = cursor.getString(2);
                    actions.add(info);
                }
                cursor.close();
            }else{
                // One query per system action. An aggregate without GROUP BY always returns
                // exactly one row, so every listed action gets an entry. An action nobody listens
                // for gives count 0, and its null sum reads as 0, so both counts are 0.
                for(String action : systemActions){
                    String sql = "select count(_id),sum(enabled) from receiver where _id in(select receiver_id from a_r"
                            + " where action_id =(select _id from action where action_name='" + action + "'))";
                    cursor = db.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {
                        ActionInfo info = new ActionInfo();
                        info.name = action;
                        info.totalCount = cursor.getInt(0);
                        info.disabledCount = cursor.getInt(0) - cursor.getInt(1);
                        actions.add(info);
                    }
                    cursor.close();
                }
            }
            // Marks the rebuild for commit only after the reads. Both the table refill and the
            // counts come from the same transaction.
            db.setTransactionSuccessful();
            db.endTransaction();
            return actions;
        }

        @Override
        public void deliverResult(Object data){
            // LoaderManager deliveries go through storeResult, so every result is cached before it
            // is handed on.
            storeResult((List<ActionInfo>)data);
        }

        @Override
        public Object loadInBackground(){
            return queryReceivers();
        }

        @Override
        public void onStartLoading(){
            super.onStartLoading();
            if(result != null){
                storeResult(result);
            }
            if(result == null || takeContentChanged()){
                forceLoad();
            }
        }

        @Override
        public void onStopLoading(){
            super.onStopLoading();
            // Stopping cancels any query still running, so a stopped loader does no work in the
            // background.
            cancelLoad();
        }

        @Override
        public void onReset(){
            super.onReset();
            // Stops first, then drops the cache. The next start has no result and must run a full
            // load.
            onStopLoading();
            if(result != null){
                result = null;
            }
        }

    }

    /**
     * Holds one row's three text views and opens the detail screen when the row is clicked.
     */
    final class ActionViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        TextView countView;
        TextView enabledView;

        public ActionViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.action_name);
            countView = (TextView)itemView.findViewById(R.id.total_num);
            enabledView = (TextView)itemView.findViewById(R.id.enabled_num);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    // The layout position indexes the adapter's visible list, which after
                    // filtering may be only part of allItems.
                    int position = getLayoutPosition();
                    ActionInfo info = actionAdapter.getItem(position);
                    // A row with no receivers opens nothing.
                    if (info.totalCount == 0) {
                        return;
                    }
                    // Saved so that onActivityCreated can recompute this row's disabled count when
                    // the user comes back from the pager, where receivers may have been turned on
                    // or off.
                    selectedPosition = position;
                    FragmentTransaction ft = getActivity()
                            .getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, ActionPagerFragment.newInstance(info.name));
                    // Adding to the back stack lets Back bring this list back, which triggers the
                    // refresh of the selected row.
                    ft.addToBackStack(null);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
            });
        }
    }

    /**
     * items is the list on screen. allItems is the complete list that the filter reads. allItems
     * is guarded by lock because performFiltering runs on a worker thread.
     */
    final class ActionAdapter extends RecyclerView.Adapter implements Filterable{
        private boolean showNames;
        private class ActionFilter extends Filter{
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty query restores a copy of the full list. A copy is used so the visible
                // list never shares storage with allItems.
                if(TextUtils.isEmpty(constraint)){
                    List<ActionInfo> newItems;
                    synchronized (lock){
                        newItems = new ArrayList<ActionInfo>(allItems);
                    }
                    results.values = newItems;
                    results.count = newItems.size();
                }else{
                    List<ActionInfo> items;
                    synchronized (lock){
                        items = new ArrayList<ActionInfo>(allItems);
                    }
                    List<ActionInfo> newItems = new ArrayList<ActionInfo>();
                    // A case-insensitive match anywhere in the name. For example, "screen" matches
                    // android.intent.action.SCREEN_ON and android.intent.action.SCREEN_OFF.
                    String prefixStr = constraint.toString().toLowerCase();
                    for(ActionInfo item : items){
                        final String name = item.name.toLowerCase();
                        if(name.contains(prefixStr)){
                            newItems.add(item);
                        }
                    }
                    results.values = newItems;
                    results.count = newItems.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread and swaps in the filtered list, replacing
                // it rather than editing it in place.
                items = (List<ActionInfo>)results.values;
                notifyDataSetChanged();
            }
        }

        private ActionFilter filter;
        private final Object lock = new Object();
        private List<ActionInfo> allItems;
        private List<ActionInfo> items = new ArrayList<ActionInfo>();
        private String[] labels;

        public ActionAdapter(Context context){
            labels = context.getResources().getStringArray(R.array.action_labels);
            allItems = new ArrayList<ActionInfo>();
        }

        public ActionInfo getItem(int position){
            return items.get(position);
        }

        /**
         * The visible slot is replaced. The new disabled count is also copied, by action name,
         * into the matching allItems entry, so a later filter shows the updated value.
         */
        public void setItem(int position, ActionInfo info){
            items.set(position, info);
            for(ActionInfo item : allItems){
                if(TextUtils.equals(info.name, item.name)){
                    item.disabledCount = info.disabledCount;
                }
            }
            notifyItemChanged(position);
        }

        /**
         * Copies results into both lists separately, so changing one later does not change the
         * other. Passing null empties both.
         */
        public void setItems(List<ActionInfo> results, boolean showNames){
            this.showNames = showNames;
            items.clear();
            if(results != null){
                items.addAll(results);
            }
            synchronized (lock){
                allItems.clear();
                if(results != null){
                    allItems.addAll(results);
                }
            }
            notifyDataSetChanged();
        }

         @Override
        public Filter getFilter() {
            if(filter == null){
                filter = new ActionFilter();
            }
            return filter;
        }

        @Override
        public int getItemCount(){
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            ActionViewHolder h = (ActionViewHolder)holder;
            ActionInfo info = items.get(position);
            // Raw names show in show-all mode. Otherwise the label comes from position, which
            // matches the order of systemActions. Raw names use a smaller text size.
            h.nameView.setText(showNames ? info.name : labels[position]);
            h.nameView.setTextSize(showNames ? 14 : 16);
            h.countView.setText(Integer.toString(info.totalCount));
            // INVISIBLE hides a zero count but keeps its space, so rows stay aligned.
            if(info.disabledCount == 0){
               h.enabledView.setVisibility(View.INVISIBLE);
            }else{
                h.enabledView.setVisibility(View.VISIBLE);
                h.enabledView.setText(Integer.toString(info.disabledCount));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ActionViewHolder(
                    inflater.inflate(R.layout.action_item, parent, false));
        }
    }

    /**
     * When the finish broadcast arrives, it marks data as available and reloads the counts.
     */
    final class FinishReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.wq.myandroidtoolspro.action_receiver_finish".equals(action)) {
                dataLoaded = true;
                if(isRemoving() || !dataLoaded){
                    return;
                }
                setListShown(false, true);
                // initLoader creates loader 0 the first time. After that, restartLoader throws
                // away the old result and queries again, which picks up a changed showAll.
                if (getLoaderManager().getLoader(0) == null) {
                    getLoaderManager().initLoader(0, null, ReceiverListFragment2.this);
                } else {
                    getLoaderManager().restartLoader(0, null, ReceiverListFragment2.this);
                }
            }
        }
    }

    private Context appContext;
    private FinishReceiver receiver;
    private ActionAdapter actionAdapter;
    private boolean dataLoaded;
    /**
     * -1 means no row has been opened yet, so there is nothing to refresh on return.
     */
    private int selectedPosition=-1;

    @Override
    public Loader<List<ActionInfo>> onCreateLoader(int id, Bundle args) {
        // Uses the Context saved in onAttach.
        return new ActionLoader(appContext);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        List<ActionInfo> results = (List<ActionInfo>)data;
        actionAdapter.setItems(results, showAll);
        // The list fades in only when the fragment is resumed. Otherwise it appears without
        // animation.
        if (isResumed()) {
            setListShown(true, true);
        } else {
            setListShown(true, false);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        actionAdapter.setItems(null, showAll);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The first time, an empty adapter is created and the list is hidden until a load
        // finishes. When the view is rebuilt later, for example after Back from the pager, the
        // adapter keeps its rows and only the opened row is recounted.
        if(actionAdapter == null){
            actionAdapter = new ActionAdapter(appContext);
            setAdapter(actionAdapter);
            setListShown(false, true);
        }else{
            if(selectedPosition >= 0){
                ActionInfo info = actionAdapter.getItem(selectedPosition);
                SQLiteDatabase db = AppDatabase.getInstance(getActivity()).getReadableDatabase();
                String sql = "select sum(enabled) from receiver where _id in (select receiver_id from a_r"
                        + " where action_id= (select _id from action where action_name=?))";
                Cursor cursor = db.rawQuery(sql, new String[]{info.name});
                if(cursor.moveToFirst()){
                    // The disabled count is the stored total minus the current enabled sum. For
                    // example, total 4 and sum(enabled) 3 give 1 disabled. The total is not
                    // queried again.
                    info.disabledCount = info.totalCount - cursor.getInt(0);
                    actionAdapter.setItem(selectedPosition, info);
                }
                cursor.close();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the loader and for unregistering in onStop.
        appContext = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem searchItem = menu.findItem(R.id.search);
        // Search is offered only in show-all mode, where rows show raw action names.
        searchItem.setVisible(showAll);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.action_name_filter_query_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (actionAdapter != null) {
                    // Filter.filter runs asynchronously, and the visible list changes when
                    // publishResults is called.
                    actionAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        // Adds the show-all toggle with a custom action view. Its clicks are handled on that view,
        // not in onOptionsItemSelected.
        MenuItem detailedItem = menu.add(Menu.NONE, 0, 1, R.string.show_all);
        detailedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        detailedItem.setActionView(R.layout.show_all_layout);
        TextView allActions = (TextView) detailedItem.getActionView();
        allActions.setText(R.string.show_all);
        allActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips at once. If no finish broadcast has arrived yet, nothing reloads
                // now, and the later broadcast loads with the new mode.
                showAll = !showAll;
                searchItem.setVisible(showAll);
                if (isRemoving() || !dataLoaded) {
                    return;
                }
                setListShown(false, true);
                if (getLoaderManager().getLoader(0) == null) {
                    getLoaderManager().initLoader(0, null, ReceiverListFragment2.this);
                } else {
                    getLoaderManager().restartLoader(0, null, ReceiverListFragment2.this);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // One receiver instance is reused across starts, so unregistering in onStop removes the
        // same object that was registered.
        if(receiver == null){
            receiver = new FinishReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // Listens only for the finish action that FinishReceiver handles.
        filter.addAction("cn.wq.myandroidtoolspro.action_receiver_finish");
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // LocalBroadcastManager.getInstance returns one manager per process, so this context
        // reaches the same manager that onStart registered with through the activity.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }
}
