/*
 * Hosts the app-management screen, a tabbed pager whose first two pages are list pages (created
 * with false and true) and whose later pages are an extra page. When the activity is created, a
 * background task rebuilds the app_manage table from the installed applications. When that task
 * finishes it marks the apps as loaded and refreshes the visible page. After that, selecting a
 * page refreshes it, but only pages that implement Refreshable, and nothing is refreshed before
 * the table is built. Results delivered to this fragment are passed on to every child page.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.wq.myandroidtoolspro.R;

import java.io.File;
import java.util.List;

public final class AppManageFragment extends HostFragment {
	
	/**
	 * Set in onAttach; the background task uses it for the package manager and the database, so
	 * attachment must come before onActivityCreated starts the task.
	 */
	private Context appContext;
	/**
	 * Non-null once a load has started, which stops onActivityCreated from starting a second one;
	 * onDestroy cancels and clears it.
	 */
	private AsyncTask<Void, Void, Void> loadTask;
	ViewPager viewPager;
	/**
	 * Changed only on the main thread, in onPostExecute or onCancelled; refresh does nothing while
	 * it is false, so pages never read a table that is still being rebuilt.
	 */
	boolean appsLoaded;
	
	static final class AppManagePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Page titles; their count fixes the number of pages.
		 */
		private String[] titles;
		
		AppManagePagerAdapter(HostFragment f) {
			super(f.getChildFragmentManager());
			titles = f.getResources().getStringArray(R.array.app_manage_fragments);
		}
		@Override
		public final HostFragment getItem(int position) {
			switch(position) {
			case 0:
				return AppManageListFragment.newInstance(false);
			case 1:
				return AppManageListFragment.newInstance(true);
			default:
				// Every position from 2 up gets the extra page.
				return new AppManageExtraFragment();
			}
		}
		@Override
		public final int getCount() {
			return titles.length;
		}
		@Override
		public final CharSequence getPageTitle(int position) {
			return titles[position];
		}
		
	}
	
	/**
	 * Implemented by pages that can reload themselves from the app_manage table; refresh(int)
	 * calls only pages that implement it.
	 */
	public interface Refreshable {
		
		void refresh();
		
	}
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		applyActionBarState(0, getString(R.string.menu_app_manage));
		// Starts the scan once per fragment instance, because loadTask is cleared only in
		// onDestroy.
		if(loadTask == null) {
			loadTask = new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected final void onPreExecute() {
					super.onPreExecute();
				}
				@Override
				protected final Void doInBackground(Void... params) {
					PackageManager pm = appContext.getPackageManager();
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);
					SQLiteDatabase db = AppDatabase.getInstance(appContext).getReadableDatabase();
					// The wipe and all inserts share one transaction; if the task is cancelled
					// midway, endTransaction without setTransactionSuccessful rolls back and the
					// previous rows stay.
					db.beginTransaction();
					db.delete("app_manage", null, null);
					for(ApplicationInfo app : packages) {
						if(isCancelled()) {
							db.endTransaction();
							return null;
						}
						// Apps whose source file no longer exists are skipped, so each row points
						// at a real file and time is its modification time in milliseconds.
						File f = new File(app.sourceDir);
						if(!f.exists()) continue;
						ContentValues v = new ContentValues();
						v.put("packageName", app.packageName);
						CharSequence label = app.loadLabel(pm);
						// Falls back to the package name when there is no label; otherwise
						// AppUtils normalizes the label before it is stored.
						v.put("appName", label == null ? app.packageName : 
							AppUtils.normalizeLabel(label.toString()));
						v.put("sourcePath", app.sourceDir);
						v.put("time", f.lastModified());
						// Both explicitly enabled and default count as enabled; for example, a
						// package in COMPONENT_ENABLED_STATE_DISABLED_USER stores false.
						int state = pm.getApplicationEnabledSetting(app.packageName);
						v.put("enabled", 
								state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || 
								state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
						db.insert("app_manage", null, v);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
					return null;
				}
				@Override
				protected final void onCancelled() {
					super.onCancelled();
					// A cancelled load leaves the pages unrefreshed, because refresh checks this
					// flag.
					appsLoaded = false;
				}
				@Override
				protected final void onPostExecute(Void result) {
					super.onPostExecute(result);
					appsLoaded = true;
					// Only the page now on screen is refreshed here; the others refresh when they
					// are selected.
					AppManageFragment.this.refresh(viewPager.getCurrentItem());
				}
			};
			loadTask.execute();
		}
	}
	/**
	 * The backup dialog is shown beside this fragment, in the activity's manager where its editor
	 * goes, so its results come here and are handed on to the pages.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every child gets the same request code, result and data, so each page must filter by
		// request code itself.
		super.onActivityResult(requestCode, resultCode, data);
		for(Fragment f : getChildFragmentManager().getFragments()) {
			f.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		appContext = context;
	}
	@Override
	public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_layout, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		viewPager.setAdapter(new AppManagePagerAdapter(this));
		// Keeps up to two pages on each side of the current one attached, so refresh can find them
		// by tag instead of getting null.
		viewPager.setOffscreenPageLimit(2);
		// Refresh a page when it gets selected
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				AppManageFragment.this.refresh(position);
			}
			@Override
			public void onPageScrollStateChanged(int value) {}
		});
		TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
		tabs.setupWithViewPager(viewPager);
		return view;
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		if(loadTask != null) {
			// Cancels with interruption; the loop in doInBackground then sees isCancelled and
			// rolls its transaction back.
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	final void refresh(int position) {
		// Before the first load completes, this is a no-op.
		if(appsLoaded) {
			// Find the page fragment by the tag the pager adapter gives it
			HostFragment f = (HostFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
			// The tag uses the position because FragmentPagerAdapter's default item id is the
			// position; a page that is not created yet gives null, fails instanceof and is
			// skipped.
			if(f instanceof Refreshable) {
				((Refreshable) f).refresh();
			}
		}
	}
	
}
