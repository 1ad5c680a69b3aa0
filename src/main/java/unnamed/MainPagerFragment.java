/*
 * Hosts the top-level tab pager: a ViewPager whose page titles come from the R.array.tabs string
 * array, linked to a TabLayout. The page count is the array length; page 0 is a
 * ReceiverListFragment2 and every other position is an AppManagerFragment whose first argument is
 * true only at position 2. The pager opens on page 1 and keeps pages within two positions of the
 * current one alive. onActivityCreated sets the action bar title to the app name.
 */
package unnamed;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.wq.myandroidtoolspro.R;

public final class MainPagerFragment extends HostFragment {
    static final class TabPagerAdapter extends FragmentPagerAdapter {
        private String[] titles;

        public TabPagerAdapter(HostFragment fragment) {
            // The child fragment manager nests the pages inside this fragment rather than in the
            // activity.
            super(fragment.getChildFragmentManager());
            this.titles = fragment.getResources().getStringArray(R.array.tabs);
        }

		@Override
		public HostFragment getItem(int position) {
			if(position == 0){
				return new ReceiverListFragment2();
			}
			// Position 1 gives newInstance(false, 1) and position 2 gives newInstance(true, 1);
			// any higher index also lands here.
			return AppManagerFragment.newInstance(position == 2, 1);
		}

        @Override
        public int getCount() {
            return this.titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles[position];
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyActionBarState(0, getString(R.string.app_name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(new TabPagerAdapter(this));
        viewPager.setCurrentItem(1);
        // With a limit of 2, starting on page 1 keeps pages 0 to 3 created when they exist.
        viewPager.setOffscreenPageLimit(2);
        ((TabLayout) rootView.findViewById(R.id.tab)).setupWithViewPager(viewPager);
        return rootView;
    }
}
