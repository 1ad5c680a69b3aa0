/*
 * Shows a tabbed screen for one type: the action bar title is chosen from the type, and the pager
 * holds AppManagerFragment pages, each given the type and whether its position is 1. For type 0 on
 * Android O and later, the pager is set up only after a background task has checked or requested a
 * permission; every other case sets it up at once in onCreateView.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

public final class TypeTabFragment extends HostFragment {

	private static final String ARG_TYPE = "type";

	private int tabType;
	/**
	 * Set after the first permission attempt whatever its outcome, so a recreated view skips the
	 * request.
	 */
	private boolean permissionGranted;
	private AsyncTask<Void, Void, Boolean> loadTask;

	public static TypeTabFragment newInstance(int type) {
		TypeTabFragment tabFragment = new TypeTabFragment();
		Bundle arg = new Bundle();
		arg.putInt(ARG_TYPE, type);
		tabFragment.setArguments(arg);
		return tabFragment;
	}

	static final class TabPagerAdapter extends FragmentPagerAdapter {
		private String[] titles;
		private int tabType;

		TabPagerAdapter(HostFragment f, int tabType) {
			super(f.getChildFragmentManager());
			titles = f.getResources().getStringArray(R.array.type_fragments);
			this.tabType = tabType;
		}

		@Override
		public final HostFragment getItem(int position) {
			// Every page is the same fragment class, and only position 1 passes true.
			return AppManagerFragment.newInstance(position == 1, tabType);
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
	
	private void setupPager(View view) {
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(new TabPagerAdapter(this, tabType));
		TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
		tabs.setupWithViewPager(pager);
	}
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int title;
		// Types 0 to 2, 4 and 5 have their own titles. Any other value falls back to the home title.
		switch(tabType) {
		case 0:
			title = R.string.menu_carrier;
			break;
		case 1:
			title = R.string.menu_launcher;
			break;
		case 2:
			title = R.string.menu_ime;
			break;
		case AppListFragments.TYPE_PREFS:
			title = R.string.viewer_prefs;
			break;
		case AppListFragments.TYPE_PREFS + 1:
			title = R.string.viewer_databases;
			break;
		default:
			title = R.string.menu_home;
			break;
		}
		applyActionBarState(0, getString(title));
	}
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// tabType is read here, so it is set before onActivityCreated picks the title.
		tabType = getArguments().getInt(ARG_TYPE);
		View view = inflater.inflate(R.layout.fragment_tab_layout, container, false);
		if(tabType == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(!permissionGranted) {
				loadTask = new AsyncTask<Void, Void, Boolean>() {
					
					@Override
					protected final Boolean doInBackground(Void... params) {
						// The request is skipped when the permission is held and the service is
						// ready.
						if(AppUtils.isPermissionGranted(getContext()) && ServiceState.getInstance().isReady()) return true;
						// Otherwise asks PermissionHelper.Grant; its result only decides whether a
						// toast is shown, since the pager is set up either way.
						return PermissionHelper.Grant.request();
					}
					@Override
					protected final void onPostExecute(Boolean granted) {
						super.onPostExecute(granted);
						if(!granted) {
							Toast.makeText(getContext(), R.string.tip_no_permission_zero, Toast.LENGTH_LONG).show();
						}
						permissionGranted = true;
						// The pager is attached to the view inflated for this call only once the
						// task finishes, so the tabs stay empty until then.
						setupPager(view);
					}
				};
				loadTask.execute();
			} else {
				setupPager(view);
			}
		} else {
			setupPager(view);
		}
		return view;
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so setupPager is not
		// called after destruction.
		if(loadTask != null) loadTask.cancel(true);
	}
	
}
