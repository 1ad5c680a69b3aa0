package unnamed;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two tabs of receivers for a single action, built by SectionsPagerAdapter.
 */
public final class ActionPagerFragment extends HostFragment {
    private String action;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyActionBarState(1, action);
    }

    public static ActionPagerFragment newInstance(String action) {
        final ActionPagerFragment fragment = new ActionPagerFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action is read here, and onCreateView runs before onActivityCreated, so the toolbar
        // call there sees it.
        action = getArguments().getString("action");
        final View view = inflater.inflate(2131492935, container, false);
        viewPager = (ViewPager) view.findViewById(2131296620);
        viewPager.setAdapter(new SectionsPagerAdapter(this, action));
        tabLayout = (TabLayout) view.findViewById(2131296568);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This starts at 0, matching the first page shown. A repeat report of the same page is
            // ignored.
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
         * All pages share this listener, so the tab bar color follows whichever page starts or
         * ends a selection.
         */
        private BaseFragment.SelectionListener listener = new BaseFragment.SelectionListener() {
            @Override
            public void onSelectionFinished() {
                tabLayout.setBackgroundColor(ColorUtils.getColor(ActionPagerFragment.this.getContext(), 2131099674));
            }

            @Override
            public void onSelectionStarted() {
                tabLayout.setBackgroundColor(ColorUtils.getColor(ActionPagerFragment.this.getContext(), 2131099681));
            }
        };
        private String[] titles;
        private String action;

        public SectionsPagerAdapter(HostFragment fragment, String action) {
            super(fragment.getChildFragmentManager());
            titles = fragment.getResources().getStringArray(2130903043);
            this.action = action;
        }

        @Override
        public HostFragment getItem(int position) {
            // Position 1 lists system apps and every other position non-system ones. The order of
            // the titles array must match.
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
            // The tab count comes from the string array, while getItem distinguishes only position
            // 1.
            return titles.length;
        }
    }
}
