/*
 * Builds a radio group checked from the saved "theme" index. On a change, it maps the checked id
 * back to an index, saves it, and relaunches the activity.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.wq.myandroidtoolspro.R;

/**
 * The theme: offers the three themes, saves the choice under "theme" (0 teal, 1 violet, 2 grey)
 * and restarts the activity with "restart" set, so it comes back in the new theme.
 */
public class PlaceholderFragment extends HostFragment {
    /**
     * The array index is the saved value, so this order must match the mapping in
     * onCheckedChanged.
     */
    private static final int[] THEMES = {R.id.theme_teal, R.id.theme_violet, R.id.theme_grey};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadioGroup group = (RadioGroup) inflater.inflate(R.layout.fragment_theme, container, false);
        int theme = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("theme", 0);
        group.check(THEMES[theme]);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than grey or violet maps to 0, teal; for example theme_violet gives
                // 1.
                int theme = checkedId == R.id.theme_grey ? 2 : checkedId == R.id.theme_violet ? 1 : 0;
                // apply writes to disk later, but the in-memory preferences already hold the new
                // value when the restarted activity reads it.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("theme", theme).apply();
                // The new instance is started before this one finishes.
                startActivity(new Intent(getActivity(), getActivity().getClass()).putExtra("restart", true));
                getActivity().finish();
            }
        });
        return group;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Mode 0: a top-level screen.
        applyActionBarState(0, getString(R.string.nav_theme));
    }
}
