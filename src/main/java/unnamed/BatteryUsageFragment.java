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
  private LoadUsageTask loadTask;
  // Matches checkin lines carrying a uid and its package name
  private Pattern statsPattern = Pattern.compile("[\\d,]+,i,uid,(\\d+),([\\w\\.]+)");
  private PackageManager packageManager;
  private BatteryUsageFragment.UsageAdapter usageAdapter;

  public void onActivityCreated(Bundle paramBundle) {
    super.onActivityCreated(paramBundle);
    this.packageManager = getActivity().getPackageManager();
    this.usageAdapter = new BatteryUsageFragment.UsageAdapter(getActivity());
    setAdapter(this.usageAdapter);
    this.loadTask = new BatteryUsageFragment.LoadUsageTask();
    this.loadTask.execute(new Void[0]);
    applyActionBarState(0, getString(R.string.battery_usage));
  }

  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    setHasOptionsMenu(true);
  }

  public void onDestroy() {
    super.onDestroy();
    // After cancel, onPostExecute is not called, so a task that finishes later never touches the
    // adapter.
    if (this.loadTask != null)
      this.loadTask.cancel(true);
  }

  class LoadUsageTask extends AsyncTask<Void, Void, List<BatteryUsageFragment.UsageItem>> {
    LoadUsageTask() {
    }

    protected List<BatteryUsageFragment.UsageItem> doInBackground(Void[] paramArrayOfVoid) {
      String str;
      // Level 19 and above use batterystats and older releases use batteryinfo, both in checkin
      // form.
      if (Build.VERSION.SDK_INT >= 19)
        str = "dumpsys batterystats --checkin\n";
      else
        str = "dumpsys batteryinfo --checkin\n";
      List<String> localList = AppUtils.readRootCommandOutput(str);
      // Null is passed through so onPostExecute can tell a failed command apart from output with
      // no matching lines, which shows an empty list.
      if (localList == null)
        return null;
      ArrayList<BatteryUsageFragment.UsageItem> localArrayList = new ArrayList<BatteryUsageFragment.UsageItem>();
      for (String s : localList) {
        Matcher localMatcher = BatteryUsageFragment.this.statsPattern.matcher(s);
        // matches() needs the whole line to fit, so lines with fields after the package name are
        // skipped. For "1,0,i,uid,1000,android", uid is 1000 and the package is "android".
        if (localMatcher.matches()) {
          UsageItem localUsageItem = new UsageItem();
          localUsageItem.packageName = localMatcher.group(2);
          // Group 1 holds only digits, but a run too long for an int makes Integer.valueOf throw
          // NumberFormatException.
          localUsageItem.uid = Integer.valueOf(localMatcher.group(1));
          localArrayList.add(localUsageItem);
        }
      }
      return localArrayList;
    }

    protected void onPostExecute(List<BatteryUsageFragment.UsageItem> paramList) {
      super.onPostExecute(paramList);
      // The toast needs an attached activity. With a null list and no activity, this falls through
      // and shows an empty list.
      if ((paramList == null) && (BatteryUsageFragment.this.getActivity() != null)) {
        Toast.makeText(BatteryUsageFragment.this.getActivity(), R.string.battery_stats_failed, Toast.LENGTH_SHORT).show();
        return;
      }
      BatteryUsageFragment.UsageAdapter localUsageAdapter = BatteryUsageFragment.this.usageAdapter;
      // The list is refilled in place. After a filter has run, this is the list that
      // publishResults installed. The filter's snapshot is dropped, so the next query filters
      // the loaded list.
      synchronized (localUsageAdapter.lock) {
        localUsageAdapter.items.clear();
        if (paramList != null)
          localUsageAdapter.items.addAll(paramList);
        localUsageAdapter.filteredItems = null;
      }
      localUsageAdapter.notifyDataSetChanged();
      BatteryUsageFragment.this.setLoading(true, BatteryUsageFragment.this.isResumed());
    }

    protected void onPreExecute() {
      super.onPreExecute();
      BatteryUsageFragment.this.setLoading(false, true);
    }
  }

  class UsageAdapter extends RecyclerView.Adapter implements Filterable {
    private List<BatteryUsageFragment.UsageItem> filteredItems;
    private UsageFilter filter;
    private Picasso imageLoader;
    private final Object lock = new Object();
    private Context context;
    List<BatteryUsageFragment.UsageItem> items;

    public UsageAdapter(Context context) {
      this.context = context;
      this.items = new ArrayList<BatteryUsageFragment.UsageItem>();
      this.imageLoader = AppUtils.getImageLoader(context);
    }

    private Object getItem(int paramInt) {
      return this.items.get(paramInt);
    }

    @Override
    public Filter getFilter() {
      // Created once and reused for every query.
      if (this.filter == null)
        this.filter = new UsageFilter();
      return this.filter;
    }

    @Override
    public int getItemCount() {
      return this.items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt) {
      BatteryUsageFragment.UsageViewHolder localUsageViewHolder = (BatteryUsageFragment.UsageViewHolder)paramViewHolder;
      BatteryUsageFragment.UsageItem localUsageItem = (BatteryUsageFragment.UsageItem) getItem(paramInt);
      // A header shows the uid on the first row and wherever the uid differs from the row above.
      // Rows of one uid only group together if they arrive next to each other.
      if (paramInt == 0) {
        localUsageViewHolder.headerView.setText("" + localUsageItem.uid);
        localUsageViewHolder.headerView.setVisibility(View.VISIBLE);
      } else {
        BatteryUsageFragment.UsageItem localUsageItem1 = (BatteryUsageFragment.UsageItem) getItem(paramInt - 1);
        if (localUsageItem1.uid != localUsageItem.uid) {
          localUsageViewHolder.headerView.setVisibility(View.VISIBLE);
          localUsageViewHolder.headerView.setText("" + localUsageItem.uid);
        } else {
          localUsageViewHolder.headerView.setVisibility(View.GONE);
        }
      }
      this.imageLoader.load("icon:" + localUsageItem.packageName).fit().centerCrop().into(localUsageViewHolder.iconView, null);
      localUsageViewHolder.nameView.setText(localUsageItem.packageName);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
      return new BatteryUsageFragment.UsageViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_battery_usage, paramViewGroup, false));
    }

    class UsageFilter extends Filter {
      UsageFilter() {
      }

      protected Filter.FilterResults performFiltering(CharSequence paramCharSequence) {
        Filter.FilterResults localFilterResults = new Filter.FilterResults();
        List<BatteryUsageFragment.UsageItem> localList;
        int i;
        // The unfiltered snapshot is copied from items only on the first filtering pass after a
        // load. Later passes filter that copy, not the current items.
        if (BatteryUsageFragment.UsageAdapter.this.filteredItems == null) {
          synchronized (BatteryUsageFragment.UsageAdapter.this.lock) {
            BatteryUsageFragment.UsageAdapter.this.filteredItems = new ArrayList<BatteryUsageFragment.UsageItem>(BatteryUsageFragment.UsageAdapter.this.items);
          }
        }
        // An empty query returns a copy of the full snapshot.
        if (TextUtils.isEmpty(paramCharSequence)) {
          synchronized (BatteryUsageFragment.UsageAdapter.this.lock) {
            localList = new ArrayList<BatteryUsageFragment.UsageItem>(BatteryUsageFragment.UsageAdapter.this.filteredItems);
          }
          localFilterResults.values = localList;
          i = localList.size();
        } else {
          synchronized (BatteryUsageFragment.UsageAdapter.this.lock) {
            localList = new ArrayList<BatteryUsageFragment.UsageItem>(BatteryUsageFragment.UsageAdapter.this.filteredItems);
          }
          ArrayList<BatteryUsageFragment.UsageItem> localArrayList = new ArrayList<BatteryUsageFragment.UsageItem>();
          for (BatteryUsageFragment.UsageItem localUsageItem : localList) {
            // This is a case-sensitive substring test on the package name or the decimal uid. The
            // query "100" matches uids 1000 and 10012.
            if ((localUsageItem.packageName.contains(paramCharSequence)) || (Integer.toString(localUsageItem.uid).contains(paramCharSequence)))
              localArrayList.add(localUsageItem);
          }
          localFilterResults.values = localArrayList;
          i = localArrayList.size();
        }

        localFilterResults.count = i;
        return localFilterResults;
      }

      @Override
      protected void publishResults(CharSequence paramCharSequence, Filter.FilterResults paramFilterResults) {
        // The adapter now shows the filter's result list, which later loads clear and refill.
        BatteryUsageFragment.UsageAdapter.this.items = ((List<BatteryUsageFragment.UsageItem>) paramFilterResults.values);
        BatteryUsageFragment.UsageAdapter.this.notifyDataSetChanged();
      }
    }
  }

  /**
   * There is one item per matched line, so a uid can repeat with different package names.
   */
  final class UsageItem {
    String packageName;
    int uid;
  }

  class UsageViewHolder extends RecyclerView.ViewHolder {
    ImageView iconView;
    TextView nameView;
    TextView headerView;

    public UsageViewHolder(View paramView) {

      super(paramView);
      this.iconView = (ImageView)paramView.findViewById(R.id.icon);
      this.nameView = (TextView)paramView.findViewById(R.id.name);
      this.headerView = (TextView)paramView.findViewById(R.id.header);
    }
  }
}
