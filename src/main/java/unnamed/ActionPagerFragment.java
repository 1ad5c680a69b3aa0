/*
 * Shows the receivers that handle one broadcast action on tabbed pages: a ViewPager with one
 * ActionReceiversFragment list per title in a string-array resource, and a TabLayout bound to it.
 * The action comes from the arguments written by newInstance, and onCreateView passes it to every
 * page. A page-change listener ends the selection of the page being left. One selection listener,
 * shared by all pages, recolors the tab strip while a selection is active.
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

public final class ActionPagerFragment extends HostFragment {
    private String action;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyActionBarState(1, action);
    }

    /**
     * Keeps the action in the fragment arguments, which survive recreation; onCreateView reads it
     * back under the same key.
     */
    public static ActionPagerFragment newInstance(String action) {
        final ActionPagerFragment fragment = new ActionPagerFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        action = getArguments().getString("action");
        final View view = inflater.inflate(R.layout.fragment_action_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.receiver_pager);
        viewPager.setAdapter(new SectionsPagerAdapter(this, action));
        tabLayout = (TabLayout) view.findViewById(R.id.receiver_tabs);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at 0, which is the ViewPager's default first page, so the first switch looks
            // up the right old page.
            private int previousPosition;
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                if (previousPosition == position) {
                    return;
                }
                // The page being left ends its selection.
                final BaseFragment hostFragment = (BaseFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + previousPosition);
                if (hostFragment != null) {
                    hostFragment.finishSelection();
                }
                previousPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
        return view;
    }

    final class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * One listener is shared by every page this adapter creates. Starting a selection tints
         * the tab strip with the action-mode color, and finishing it restores the accent color.
         */
        private BaseFragment.SelectionListener listener = new BaseFragment.SelectionListener() {
            @Override
            public void onSelectionFinished() {
                tabLayout.setBackgroundColor(ColorUtils.getColor(ActionPagerFragment.this.getContext(), R.color.colorAccent));
            }

            @Override
            public void onSelectionStarted() {
                tabLayout.setBackgroundColor(ColorUtils.getColor(ActionPagerFragment.this.getContext(), R.color.action_mode_background));
            }
        };
        private String[] titles;
        private String action;

        public SectionsPagerAdapter(HostFragment fragment, String action) {
            super(fragment.getChildFragmentManager());
            titles = fragment.getResources().getStringArray(R.array.action_receiver_tabs);
            this.action = action;
        }

        @Override
        public HostFragment getItem(int position) {
            // Position 1 builds the system-app list and every other position builds the non-system
            // list, so the second title labels the system page.
            final BaseFragment baseFragment = ActionReceiversFragment.newInstance(position == 1, action);
            baseFragment.listener = listener;
            return baseFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // The page count is the length of the titles array, so getPageTitle never indexes past
            // it.
            return titles.length;
        }
    }
}
