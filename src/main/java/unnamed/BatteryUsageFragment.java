/*
 * Lists the apps that appear in the device's battery-stats checkin dump, grouped under a header
 * row for each uid and searchable by package name or uid. Once the activity exists, the fragment
 * builds the adapter and starts a background task that runs dumpsys, parses the uid/package lines
 * and hands them back on the UI thread. The adapter's items list is shared by that task, the list
 * binding and a Filter, which copies it into a snapshot. The lock guards those copies, and each
 * load clears the snapshot so the next search starts from fresh data.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BatteryUsageFragment extends SearchableListFragment2 {
  /**
   * Kept so onDestroy can cancel a load that is still running when the fragment goes away.
   */
  private LoadUsageTask loadTask;
  // Matches checkin lines carrying a uid and its package name
  private Pattern statsPattern = Pattern.compile("[\\d,]+,i,uid,(\\d+),([\\w\\.]+)");
  private PackageManager packageManager;
  private UsageAdapter usageAdapter;

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.packageManager = getActivity().getPackageManager();
    // The adapter is created before the task starts, so onPostExecute always has an adapter to
    // fill.
    this.usageAdapter = new UsageAdapter(getActivity());
    setAdapter(this.usageAdapter);
    this.loadTask = new LoadUsageTask();
    this.loadTask.execute();
    applyActionBarState(0, getString(R.string.battery_usage));
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  public void onDestroy() {
    super.onDestroy();
    // With cancel(true), AsyncTask skips onPostExecute, so a cancelled load never touches the
    // adapter or views of a destroyed fragment.
    if (this.loadTask != null)
      this.loadTask.cancel(true);
  }

  class LoadUsageTask extends AsyncTask<Void, Void, List<UsageItem>> {
    LoadUsageTask() {
    }

    protected List<UsageItem> doInBackground(Void... params) {
      String command;
      // Checkin data is read from batterystats on KitKat and newer and from batteryinfo before
      // that.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        command = "dumpsys batterystats --checkin\n";
      else
        command = "dumpsys batteryinfo --checkin\n";
      List<String> lines = AppUtils.readRootCommandOutput(command);
      // A null result means the command gave no output list; onPostExecute turns it into the
      // failure toast.
      if (lines == null)
        return null;
      ArrayList<UsageItem> items = new ArrayList<UsageItem>();
      for (String line : lines) {
        Matcher matcher = statsPattern.matcher(line);
        if (matcher.matches()) {
          UsageItem item = new UsageItem();
          item.packageName = matcher.group(2);
          item.uid = Integer.valueOf(matcher.group(1));
          items.add(item);
        }
      }
      return items;
    }

    protected void onPostExecute(List<UsageItem> items) {
      super.onPostExecute(items);
      // A failed load shows a toast and returns, leaving the list hidden as onPreExecute set it.
      if ((items == null) && (getActivity() != null)) {
        Toast.makeText(getActivity(), R.string.battery_stats_failed, Toast.LENGTH_SHORT).show();
        return;
      }
      // The list is refilled in place. After a filter has run, this is the list that
      // publishResults installed. The filter's snapshot is dropped, so the next query filters
      // the loaded list.
      synchronized (usageAdapter.lock) {
        usageAdapter.items.clear();
        if (items != null)
          usageAdapter.items.addAll(items);
        usageAdapter.unfilteredItems = null;
      }
      usageAdapter.notifyDataSetChanged();
      // The list is animated in only when the fragment is resumed.
      setListShown(true, isResumed());
    }

    protected void onPreExecute() {
      super.onPreExecute();
      // The list stays hidden while dumpsys runs, so no stale or empty rows show.
      setListShown(false, true);
    }
  }

  class UsageAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Snapshot that searches run against; null until the first filtering pass after each load.
     */
    private List<UsageItem> unfilteredItems;
    private UsageFilter filter;
    private Picasso imageLoader;
    /**
     * Guards copying between items and the snapshot, since performFiltering runs on the Filter's
     * worker thread while loads run on the UI thread.
     */
    private final Object lock = new Object();
    private Context context;
    /**
     * Package-private so the load task can refill it; publishResults replaces it with each filter
     * result.
     */
    List<UsageItem> items;

    public UsageAdapter(Context context) {
      this.context = context;
      this.items = new ArrayList<UsageItem>();
      this.imageLoader = AppUtils.getImageLoader(context);
    }

    private UsageItem getItem(int position) {
      return this.items.get(position);
    }

    @Override
    public Filter getFilter() {
      if (this.filter == null)
        this.filter = new UsageFilter();
      return this.filter;
    }

    @Override
    public int getItemCount() {
      return this.items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      UsageViewHolder viewHolder = (UsageViewHolder)holder;
      UsageItem item = getItem(position);
      // A uid header shows on the first row and wherever the uid differs from the row above. For
      // uids 1000, 1000, 10023, headers show at rows 0 and 2. This grouping works because rows
      // with equal uids are adjacent.
      if (position == 0) {
        viewHolder.headerView.setText("" + item.uid);
        viewHolder.headerView.setVisibility(View.VISIBLE);
      } else {
        UsageItem previous = getItem(position - 1);
        if (previous.uid != item.uid) {
          viewHolder.headerView.setVisibility(View.VISIBLE);
          viewHolder.headerView.setText("" + item.uid);
        } else {
          viewHolder.headerView.setVisibility(View.GONE);
        }
      }
      // The icon request is keyed by package name, then fitted and center-cropped into the row's
      // view.
      this.imageLoader.load("icon:" + item.packageName).fit().centerCrop().into(viewHolder.iconView, null);
      viewHolder.nameView.setText(item.packageName);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new UsageViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_battery_usage, parent, false));
    }

    class UsageFilter extends Filter {
      UsageFilter() {
      }

      protected Filter.FilterResults performFiltering(CharSequence constraint) {
        Filter.FilterResults results = new Filter.FilterResults();
        List<UsageItem> list;
        int count;
        // The unfiltered snapshot is copied from items only on the first filtering pass after a
        // load. Later passes filter that copy, not the current items.
        if (unfilteredItems == null) {
          synchronized (lock) {
            unfilteredItems = new ArrayList<UsageItem>(items);
          }
        }
        // An empty query returns a copy of the whole snapshot, restoring the full list.
        if (TextUtils.isEmpty(constraint)) {
          synchronized (lock) {
            list = new ArrayList<UsageItem>(unfilteredItems);
          }
          results.values = list;
          count = list.size();
        } else {
          synchronized (lock) {
            list = new ArrayList<UsageItem>(unfilteredItems);
          }
          ArrayList<UsageItem> matches = new ArrayList<UsageItem>();
          for (UsageItem item : list) {
            // Case-sensitive substring match on either field. For example, query "100" keeps uids
            // 1000 and 10023.
            if ((item.packageName.contains(constraint)) || (Integer.toString(item.uid).contains(constraint)))
              matches.add(item);
          }
          results.values = matches;
          count = matches.size();
        }

        results.count = count;
        return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        // Runs on the UI thread. The result list becomes items, so a later load refills this list
        // in place.
        items = ((List<UsageItem>) results.values);
        notifyDataSetChanged();
      }
    }
  }

  /**
   * One parsed checkin line: the package and the uid it was listed under.
   */
  final class UsageItem {
    String packageName;
    int uid;
  }

  /**
   * Caches the row's icon, name and uid header views so binding skips repeated lookups.
   */
  class UsageViewHolder extends RecyclerView.ViewHolder {
    ImageView iconView;
    TextView nameView;
    TextView headerView;

    public UsageViewHolder(View view) {

      super(view);
      this.iconView = (ImageView)view.findViewById(R.id.icon);
      this.nameView = (TextView)view.findViewById(R.id.name);
      this.headerView = (TextView)view.findViewById(R.id.header);
    }
  }
}
