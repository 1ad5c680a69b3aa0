/*
 * Shows running processes in a filterable RecyclerView, loaded through LoaderManager loader 0.
 * Below API 21 the loader asks ActivityManager for app processes and their total PSS and sorts
 * them largest first. On API 21 and up it parses "ps" output, run as root or not according to the
 * static rootByDefault flag, which is kept in default SharedPreferences and toggled from the
 * options menu. Each row's button runs "kill <pid>" through AppUtils.runRootCommands and restarts
 * the loader on success. The search filter matches the typed text against the pid and uid digits.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProcessFragment extends SearchableListFragment2 implements LoaderManager.LoaderCallbacks {
	/**
	 * Static so the static ProcessLoader can read it in loadInBackground; it is persisted under
	 * "proceess_root_default" with a default of true.
	 */
	private static boolean rootByDefault;
	private ProcessAdapter processAdapter;
	private SharedPreferences prefs;

	@Override
    public final Loader<List<ProcessEntry>> onCreateLoader(int id, Bundle args) {
        return new ProcessLoader(getActivity());
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The options menu is enabled only once a result has arrived, so search and refresh appear
        // after the first load.
        this.processAdapter.setItems((List) data);
        setListShown(true, isResumed());
        setHasOptionsMenu(true);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Passing null clears the adapter's list instead of replacing it.
        this.processAdapter.setItems(null);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.processAdapter = new ProcessAdapter(getActivity());
        setAdapter(this.processAdapter);
        setListShown(false, true);
        // Id 0 is the id that restartLoader uses in every refresh path.
        getLoaderManager().initLoader(0, null, this);
        applyActionBarState(0, getString(R.string.err_process_list_empty));

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        rootByDefault = prefs.getBoolean("proceess_root_default", true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setSearchHint(getString(R.string.search_pid));
        MenuItem rootItem = menu.add(0, R.id.menu_su, 1, R.string.process_use_root);
        rootItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        rootItem.setCheckable(true);
        rootItem.setChecked(rootByDefault);
        
        MenuItem refreshItem = menu.add(0, R.id.menu_update, 2, R.string.menu_update);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.menu_su:
                // The menu does not toggle checkable items itself, so the new state is the inverse
                // of the current check; it is saved, shown, and then used by a reload.
                rootByDefault = !item.isChecked();
                prefs.edit().putBoolean("proceess_root_default", rootByDefault).apply();
                item.setChecked(rootByDefault);
                // Posting queues the hide-and-restart on the UI thread after this callback
                // returns.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ProcessFragment.this.setListShown(false, ProcessFragment.this.isResumed());
                        ProcessFragment.this.getLoaderManager().restartLoader(0, null, ProcessFragment.this);
                    }
                });
                break;
		    case R.id.menu_update:
                // Scrolls to the top first so the reloaded list is shown from its start.
                scrollToPosition(0);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ProcessFragment.this.setListShown(false, ProcessFragment.this.isResumed());
                        ProcessFragment.this.getLoaderManager().restartLoader(0, null, ProcessFragment.this);
                    }
                });
                break;
		    default:
                break;
        }
        // Both handled cases still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }
    
    final class ProcessAdapter extends RecyclerView.Adapter implements Filterable {
        Context context;
        private List<ProcessEntry> items;
        private boolean isLegacy;
        /**
         * Guards items and unfilteredItems, because Filter.performFiltering runs on a worker
         * thread while setItems runs on the UI thread.
         */
        private final Object lock = new Object();
        /**
         * Snapshot of the full list taken on the first filter run after setItems; null means no
         * snapshot yet.
         */
        private List<ProcessEntry> unfilteredItems;
		private ProcessFilter filter;

        ProcessAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList<>();
            // Pre-Lollipop (API below 21) matches the loader's ActivityManager path, whose entries
            // carry a package list and always have a PSS value.
            this.isLegacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        }

        /**
         * Clears and refills the current list object instead of swapping the reference. A null
         * argument leaves the list empty. The filter's snapshot is dropped, so the next query
         * filters the new list.
         */
        public final void setItems(List<ProcessEntry> items) {
            synchronized (lock) {
                this.items.clear();
                if (items != null) {
                    this.items.addAll(items);
                }
                unfilteredItems = null;
            }
            notifyDataSetChanged();
        }
        
        @Override
		public Filter getFilter() {
        	// Created lazily and reused, so all queries share one filter and its snapshot logic.
        	if(filter == null){
        		filter = new ProcessFilter();
        	}
			return filter;
		}

		@Override
        public final int getItemCount() {
            return this.items.size();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProcessViewHolder vh = (ProcessViewHolder) holder;
            final ProcessEntry entry = this.items.get(position);
            vh.pidView.setText(this.context.getString(R.string.proc_pid, entry.pid));
            // memoryView shows the uid here; it is hidden for negative uids, such as the -100 set
            // for rows from the second ps pattern.
            if (entry.uid < 0) {
                vh.memoryView.setVisibility(View.GONE);
            } else {
                vh.memoryView.setVisibility(View.VISIBLE);
                vh.memoryView.setText(this.context.getString(R.string.proc_uid, entry.uid));
            }
            vh.iconView.setImageDrawable(entry.icon);
            vh.nameView.setText(entry.name);
            if (this.isLegacy) {
                // The stored number is divided by 1024 for display, e.g. 51200 becomes 50.0.
                vh.cpuView.setText(this.context.getString(R.string.proc_memory_pc, ((float) entry.memory) / 1024));
                vh.packagesView.setText(entry.packages);
            } else {
                // Negative memory marks an unknown value (the -100 from the second ps pattern), so
                // the view is hidden.
                if (entry.memory < 0) {
                    vh.cpuView.setVisibility(View.GONE);
                } else {
                    vh.cpuView.setText(this.context.getString(R.string.proc_memory, ((float) entry.memory) / 1024));
                    vh.cpuView.setVisibility(View.VISIBLE);
                }
            }
            // Each bind installs a new listener that captures this row's entry, so a recycled view
            // kills the process it currently shows.
            vh.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            // Runs on a background thread; the result is read as a Boolean in
                            // onPostExecute.
                            return AppUtils.runRootCommands(new String[]{"kill " + entry.pid});
                        }

                        @Override
                        protected void onPostExecute(Object obj) {
                            Boolean succeed = (Boolean) obj;
                            super.onPostExecute(succeed);
                            if (succeed) {
                                // After a successful kill the list is hidden and reloaded;
                                // otherwise a short toast reports failure.
                                ProcessFragment.this.setListShown(false, ProcessFragment.this.isResumed());
                                ProcessFragment.this.getLoaderManager().restartLoader(0, null, ProcessFragment.this);
                                return;
                            }
                            Toast.makeText(ProcessAdapter.this.context, R.string.err_failed, 0).show();
                        }
                    }.execute(new Void[0]);
                }
            });
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProcessViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_process, parent, false));
        }

        // Filters by pid or uid
        final class ProcessFilter extends Filter {
        	
    		@Override
    		protected FilterResults performFiltering(CharSequence constraint) {
    			FilterResults results = new FilterResults();
    			// The first filtering run after a load snapshots the full list into unfilteredItems.
    			// Every later query filters that snapshot, so widening a query brings rows back.
    			if(unfilteredItems == null) {
    				synchronized (lock) {
    					unfilteredItems = new ArrayList<>(items);
    				}
    			}
    			if(TextUtils.isEmpty(constraint)) {
    				List<ProcessEntry> list;
    				synchronized (lock) {
    					list = new ArrayList<>(unfilteredItems);
    		        }
    				results.values = list;
    				results.count = list.size();
    			} else {
    				List<ProcessEntry> list;
    				synchronized (lock) {
    					list = new ArrayList<>(unfilteredItems);
    		        }
    				List<ProcessEntry> matches = new ArrayList<>();
    	            for (ProcessEntry info : list) {
    	            	// Plain substring match on decimal text: "102" matches pid 10234 and uid
    	            	// 10102, and "100" matches every fallback entry because their uid is
    	            	// "-100".
    	            	if (Integer.toString(info.pid).contains(constraint) || Integer.toString(info.uid).contains(constraint)) {
    	                	matches.add(info);
    	                }
    	            }
    	            results.values = matches;
    	            results.count = matches.size();
    			}
    			return results;
    		}

    		@Override
    		protected void publishResults(CharSequence constraint, FilterResults results) {
    			// Replaces the items reference with the filtered list; a later setItems clears and
    			// refills this list object.
    			items = (List<ProcessEntry>) results.values;
    			notifyDataSetChanged();
    		}
    		
    	}
    }

    final class ProcessViewHolder extends RecyclerView.ViewHolder {
        TextView cpuView;
        TextView memoryView;
        TextView nameView;
        TextView pidView;
        TextView packagesView;
        TextView uidView;
        ImageView iconView;
        Button actionButton;
        
        public ProcessViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.name);
            this.pidView = (TextView) itemView.findViewById(R.id.pid);
            this.packagesView = (TextView) itemView.findViewById(R.id.packages);
            this.uidView = (TextView) itemView.findViewById(R.id.uid);
            this.memoryView = (TextView) itemView.findViewById(R.id.memory);
            this.cpuView = (TextView) itemView.findViewById(R.id.cpu);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon);
            this.actionButton = (Button) itemView.findViewById(R.id.action);
            // On API 21 and up the packages and uid views are hidden for every row;
            // onBindViewHolder never fills uidView.
            if (Build.VERSION.SDK_INT >= 21) {
                this.packagesView.setVisibility(View.GONE);
                this.uidView.setVisibility(View.GONE);
            }
        }
    }

    static final class ProcessLoader extends AsyncTaskLoader {
        private List<ProcessEntry> processes;
        private Context context;

        ProcessLoader(Context context) {
            super(context);
            this.context = context;
        }
        
        // Parses the output of "ps", optionally run as root
        private List<ProcessEntry> loadProcesses(boolean rootMode){
        	PackageManager pm = this.context.getPackageManager();
            List<ProcessEntry> processes = new ArrayList<>();
            // Null or empty output yields an empty list without trying either pattern.
            List<String> output = rootMode ? AppUtils.readRootCommandOutput("ps") : AppUtils.readCommandOutput("ps");
            if (output == null || output.size() == 0) {
                return processes;
            }
            // Only lines whose user column has the app form match, such as "u0_a57" on API 17+ or
            // "app_57" before. The captures are that number, the pid, the third number after the
            // pid (the optional signed column aside) and the final name.
            Pattern pattern = Pattern.compile(Build.VERSION.SDK_INT >= 17 ? "u\\d+_a(\\d+) +(\\d+) +(?:-?\\d+ +)?\\d+ +\\d+ +(\\d+) +[\\w:./]+ +\\w+ +\\w +([\\w:./]+)" : "app_(\\d+) +(\\d+) +\\d+ +\\d+ +(\\d+) +[\\w:./]+ +\\w+ +\\w +([\\w:./]+)");
            for (String oi : output) {
                Matcher matcher = pattern.matcher(oi);
                if (matcher.matches()) {
                    ProcessEntry entry = new ProcessEntry();
                    // Android app uids start at 10000, so "u0_a57" gives uid 57 + 10000 = 10057.
                    entry.uid = Integer.parseInt(matcher.group(1)) + 10000;
                    entry.pid = Integer.parseInt(matcher.group(2));
                    entry.memory = Integer.parseInt(matcher.group(3));
                    entry.name = matcher.group(4);
                    // Text before the first colon is used for the icon lookup, e.g.
                    // "pkg.name:remote" looks up "pkg.name".
                    int colon = entry.name.indexOf(":");
                    String packageName = colon < 0 ? entry.name : entry.name.substring(0, colon);
                    try {
						entry.icon = pm.getApplicationIcon(packageName);
					} catch (PackageManager.NameNotFoundException e) {
						entry.icon = context.getResources().getDrawable(
								android.R.drawable.sym_def_app_icon);
					}
                    processes.add(entry);
                }
            }
            // The second pattern is tried only when the first matched no line at all.
            if(processes.size() > 0) return processes;
            // Fallback format: pid, a second number, a time like 0:05, a braced field and the
            // name; only rows whose second number is above 0 are kept.
            pattern = Pattern.compile(" ?(\\d+) +(\\d+) +\\d+:\\d+ +\\{[\\w:./]+\\} +([\\w:./]+) ?");
            for (String oi : output) {
                Matcher matcher = pattern.matcher(oi);
                if (matcher.matches()) {
                    if (Integer.parseInt(matcher.group(2)) > 0) {
                        ProcessEntry entry = new ProcessEntry();
                        entry.pid = Integer.parseInt(matcher.group(1));
                        entry.name = matcher.group(3);
                        // -100 marks uid and memory as unknown, and the adapter hides both views
                        // for negative values.
                        entry.uid = -100;
                        entry.memory = -100;
                        int colon = entry.name.indexOf(":");
                        String packageName = colon < 0 ? entry.name : entry.name.substring(0, colon);
						try {
							entry.icon = pm.getApplicationIcon(packageName);
						} catch (PackageManager.NameNotFoundException e) {
							entry.icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
						}
                        processes.add(entry);
                    }
                }
            }
            // When neither pattern matched, the raw output is written to "process_result" in the
            // external cache dir and logged; an IOException is only printed, and the empty list is
            // still returned.
            if(processes.size() == 0){
            	String result = context.getExternalCacheDir()+File.separator+"process_result";
            	FileWriter fw;
        		try {
        			fw = new FileWriter(result);
        			for (String oi : output) {
        				fw.write(oi);
        				fw.write("\r\n");
        			}
        			fw.flush();
        			fw.close();
        			Log.e("ProcessFragment","process result parse empty,saved at "+result);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
            }
            return processes;
        }

        /**
         * Caches the result and delivers it only while the loader is started; onStartLoading
         * redelivers the cache later.
         */
        private void setResult(List<ProcessEntry> result) {
            this.processes = result;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }
        
        private List<ProcessEntry> loadRunningProcesses(){
        	ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pm = this.context.getPackageManager();
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            List<ProcessEntry> processes = new ArrayList<>();
            int size = processInfos.size();
            // Filled in the same order as processes, so index i of the memory info array belongs
            // to processes.get(i).
            int[] pids = new int[size];
            int index = 0;
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                ProcessEntry process = new ProcessEntry();
                process.name = info.processName;
                process.pid = info.pid;
                process.uid = info.uid;
                StringBuilder builder = new StringBuilder();
                int length = info.pkgList.length;
                for (int i = 0; i < length; i++) {
                    String pkg = info.pkgList[i];
                    builder.append(pkg);
                    builder.append("\n");
                    // The icon comes from the first package that resolves; a lookup failure sets
                    // the default icon, which also stops later lookups.
                    if(process.icon == null){
                    	try {
    						process.icon = pm.getApplicationIcon(pkg);
    					} catch (PackageManager.NameNotFoundException e) {
    						e.printStackTrace();
    						process.icon = context.getResources().getDrawable(
    								android.R.drawable.sym_def_app_icon);
    					}
                    }
                }
                // Drops the trailing newline, so packages ends up as newline-separated names.
                builder.deleteCharAt(builder.length() - 1);
                process.packages = builder.toString();
                processes.add(process);
                pids[index] = info.pid;
                index++;
            }
            Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
            for (int i = 0; i < size; i++) {
                ((ProcessEntry) processes.get(i)).memory = memoryInfos[i].getTotalPss();
            }
            Collections.sort(processes, new Comparator<ProcessEntry>() {
				@Override
				public int compare(ProcessEntry lhs, ProcessEntry rhs) {
					// Largest memory first; e.g. 80000 and 30000 give 30000 - 80000 < 0, so the
					// 80000 entry sorts ahead.
					return rhs.memory - lhs.memory;
				}
			});
            return processes;
        }
        
		@Override
		public final void deliverResult(Object result) {
			// Every result passes through setResult, so it is cached for redelivery.
			setResult((List) result);
		}

        @Override
        public final Object loadInBackground() {
        	// The flag is read when each load runs, so a reload after toggling the menu item uses
        	// the new mode.
        	if(Build.VERSION.SDK_INT < 21){
        		return loadRunningProcesses();
        	}
        	return loadProcesses(ProcessFragment.rootByDefault);
        }

        @Override
        public final void onStartLoading() {
            super.onStartLoading();
            // A cached list is shown at once; a new load starts only when there is no cache or the
            // content has been marked changed.
            if (this.processes != null) {
                setResult(this.processes);
            }
            if (this.processes == null || takeContentChanged()) {
                forceLoad();
            }
        }

        @Override
        public final void onStopLoading() {
            super.onStopLoading();
            // Stopping cancels any load in progress.
            cancelLoad();
        }

        @Override
        public final void onReset() {
            super.onReset();
            onStopLoading();
            // Dropping the cache makes the next start load fresh data.
            if (this.processes != null) {
                this.processes = null;
            }
        }
    }
}
