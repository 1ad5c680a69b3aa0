/*
 * Builds the tabbed page of a single app. create stores the caller's extras as the fragment's
 * arguments. AppInfoFragment then lays out a pager with tabs titled from the component_types
 * string array. Each page is built from a copy of those arguments by the fragment class its
 * position selects.
 */
package unnamed;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.wq.myandroidtoolspro.R;

/**
 * The page of the app named by "packageName" in the extras: its services, receivers, activities
 * and providers as tabs, each the project's list of that kind for one app.
 */
public final class AppInfoFactory {

    /**
     * The extras become the fragment's arguments, so they survive the fragment being recreated.
     */
    public static HostFragment create(Bundle extras) {
        AppInfoFragment fragment = new AppInfoFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    public static final class AppInfoFragment extends HostFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tab_layout, container, false);
            ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
            final String[] titles = getResources().getStringArray(R.array.component_types);
            // The child fragment manager keeps the pages nested inside this fragment, so they are
            // removed along with it.
            pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    // Each page gets its own copy of the arguments, so one page changing its
                    // bundle leaves the others' unchanged.
                    Bundle args = new Bundle(getArguments());
                    switch (position) {
                        case 0:
                            return ComponentListFragment.newInstance(args);
                        case 1:
                            return ReceiverListFragment.newInstance(args);
                        case 2:
                            return AppListFragment.newInstance(args);
                        default:
                            // Position 3 and any later position land here.
                            return AppComponentFragment.newInstance(args);
                    }
                }

                @Override
                public int getCount() {
                    // The tab count follows the length of the string array, not the four cases
                    // above.
                    return titles.length;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return titles[position];
                }
            });
            ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);
            return view;
        }
    }
}
