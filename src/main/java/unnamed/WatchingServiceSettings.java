/*
 * Settings screen for FragmentWatchingService: a switch starts or stops the service, and the rows
 * below it, shown only while it runs, set the interval, text size, fragment display and move
 * options. onViewCreated binds views and listeners, onActivityCreated then fills them from the
 * default SharedPreferences, and onResume syncs the switch with FragmentWatchingService.isRunning.
 * Text size, move and fragment display are saved to preferences; interval, text size and move
 * changes also go out as local broadcasts with actions ACTION_FRAGMENT_TIME,
 * ACTION_ACTIVITY_TEXTSIZE and ACTION_ACTIVITY_MOVE. On Android M and later, starting or
 * restarting requires the overlay permission.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;
import cn.wq.myandroidtoolspro.recyclerview.fragment.current.FragmentWatchingService;

public final class WatchingServiceSettings extends HostFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat serviceSwitch, fragmentSwitch, moveSwitch;
    private TextView textSizeLabel, intervalLabel;
    private AppCompatSeekBar textSizeSeekBar;
    private View textSizeRow, intervalRow, moveRow, restartRow;
    /**
     * Assigned in onActivityCreated, after onViewCreated has bound the views; every listener here
     * reads it.
     */
    private SharedPreferences prefs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        applyActionBarState(0, getString(R.string.watching_service));

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Defaults to 1500 when unset; here it is only displayed, and a new value from the
        // interval dialog is broadcast.
        int interval = prefs.getInt("current_fragment_interval", 1500);
        intervalLabel.setText(String.valueOf(interval));
        int textsize = prefs.getInt("current_activity_textsize", 14);
        // The bar stores the size minus 5, so the default 14 becomes progress 9 and
        // onProgressChanged adds the 5 back; that listener ignores fromUser, so this call can also
        // save and broadcast the size.
        textSizeSeekBar.setProgress(textsize - 5);
        moveSwitch.setChecked(prefs.getBoolean("current_move", true));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code given to the interval dialog in onClick; values outside 500 to
        // 3000 are ignored, so 400 leaves the label unchanged and sends nothing.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            int num = data.getIntExtra("num", 0);
            if (num >= 500 && num <= 3000) {
                intervalLabel.setText(String.valueOf(num));
                Intent intent = new Intent("ACTION_FRAGMENT_TIME");
                intent.putExtra("num", num);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_watching_service, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On Android M and later, overlay permission is checked 500 ms after each resume, if the
        // screen is still resumed then. The permission dialog reappears on every resume until it
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            serviceSwitch.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // isResumed covers the screen having been left during the delay; the dialog
                    // goes through the child fragment manager.
                    if (isResumed() && !Settings.canDrawOverlays(getContext())) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                        PermissionDialog.newInstance(getString(R.string.overlay_permission_required), intent)
                                .show(getChildFragmentManager(), "permission");
                    }
                }
            }, 500);
        }

        // setChecked calls the listener only when the state changes, so the block below sets each
        // row's visibility directly to match the running flag.
        final boolean isChecked = FragmentWatchingService.isRunning;
        serviceSwitch.setChecked(isChecked);
        if (isChecked) {
            if (intervalRow.getVisibility() == View.GONE)
                intervalRow.setVisibility(View.VISIBLE);
            if (restartRow.getVisibility() == View.GONE) {
                restartRow.setVisibility(View.VISIBLE);
                // The fragment switch is reloaded from preferences only when its row was hidden,
                // that is when the rows appear on this resume.
                fragmentSwitch.setChecked(prefs.getBoolean("current_fragment_show", false));
            }
            if (textSizeRow.getVisibility() == View.GONE)
                textSizeRow.setVisibility(View.VISIBLE);
            if (moveRow.getVisibility() == View.GONE)
                moveRow.setVisibility(View.VISIBLE);
        } else {
            if (intervalRow.getVisibility() == View.VISIBLE)
                intervalRow.setVisibility(View.GONE);
            if (restartRow.getVisibility() == View.VISIBLE)
                restartRow.setVisibility(View.GONE);
            if (textSizeRow.getVisibility() == View.VISIBLE)
                textSizeRow.setVisibility(View.GONE);
            if (moveRow.getVisibility() == View.VISIBLE)
                moveRow.setVisibility(View.GONE);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.service_row).setOnClickListener(this);

        serviceSwitch = (SwitchCompat) view.findViewById(R.id.service_switch);
        serviceSwitch.setOnCheckedChangeListener(this);

        restartRow = view.findViewById(R.id.fragment_row);
        restartRow.setOnClickListener(this);
        fragmentSwitch = (SwitchCompat) view.findViewById(R.id.fragment_switch);
        fragmentSwitch.setOnCheckedChangeListener(this);

        textSizeRow = view.findViewById(R.id.textsize_row);
        intervalRow = view.findViewById(R.id.interval_row);
        intervalRow.setOnClickListener(this);
        textSizeLabel = (TextView) view.findViewById(R.id.textsize_label);
        textSizeSeekBar = (AppCompatSeekBar) view.findViewById(R.id.textsize_seekbar);
        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to size 5, and progress 9 maps to the default size 14.
                int value = progress + 5;
                textSizeLabel.setText(getString(R.string.text_size) + ": " + value);
                prefs.edit().putInt("current_activity_textsize", value).apply();
                Intent intent = new Intent("ACTION_ACTIVITY_TEXTSIZE");
                intent.putExtra("textsize", value);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        intervalLabel = (TextView) view.findViewById(R.id.interval_label);

        moveRow = view.findViewById(R.id.move_row);
        moveRow.setOnClickListener(this);
        moveSwitch = (SwitchCompat) view.findViewById(R.id.move_switch);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // interval row: pick the refresh interval
            case R.id.interval_row: {
                IntervalDialogFragment fragment = new IntervalDialogFragment();
                // The result comes back to onActivityResult under request code 100, where the
                // range check is applied.
                fragment.show(getFragmentManager(), "picker");
                fragment.setTargetFragment(this, 100);
                break;
            }
            // service row: start or stop the watching service
            case R.id.service_row: {
                // Without overlay permission on M and later, the click only shows a toast and the
                // switch keeps its state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
                    Toast.makeText(getContext(), R.string.overlay_permission_required, Toast.LENGTH_SHORT).show();
                    return;
                }
                AppUtils.prepareWatchingService();
                // change is the new state. Turning on stops any running instance before
                // startService. Setting the switch afterwards fires onCheckedChanged, which shows
                // or hides the option rows.
                final boolean change = !serviceSwitch.isChecked();
                if (change) {
                    getContext().stopService(new Intent(getContext(), FragmentWatchingService.class));
                    getContext().startService(new Intent(getContext(), FragmentWatchingService.class));
                } else {
                    getContext().stopService(new Intent(getContext(), FragmentWatchingService.class));
                }
                serviceSwitch.setChecked(change);
                break;
            }
            // restart row: restart the service and toggle the fragment switch
            case R.id.fragment_row: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
                    Toast.makeText(getContext(), R.string.overlay_permission_required, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Restarts the service, then flips the fragment switch, whose listener saves
                // "current_fragment_show".
                getContext().stopService(new Intent(getContext(), FragmentWatchingService.class));
                getContext().startService(new Intent(getContext(), FragmentWatchingService.class));
                fragmentSwitch.setChecked(!fragmentSwitch.isChecked());
                break;
            }
            // move row
            case R.id.move_row: {
                // moveSwitch has no checked listener, so this branch saves the preference and
                // sends the broadcast itself before updating the switch.
                final boolean change = !moveSwitch.isChecked();
                prefs.edit().putBoolean("current_move", change).apply();
                Intent intent = new Intent("ACTION_ACTIVITY_MOVE");
                intent.putExtra("enable", change);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                moveSwitch.setChecked(change);
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // service switch: show the service options only while it is on
            case R.id.service_switch: {
                restartRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Refreshes the fragment switch from its saved value whenever the service switch
                // changes; if that differs from what is shown, the fragment_switch case writes the
                // same value back.
                fragmentSwitch.setChecked(prefs.getBoolean("current_fragment_show", false));
                intervalRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                textSizeRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                moveRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            }
            case R.id.fragment_switch:
                // Saves on every change, whether it comes from the restart row or from a
                // programmatic setChecked.
                prefs.edit().putBoolean("current_fragment_show", isChecked).apply();
                break;
        }
    }
}
