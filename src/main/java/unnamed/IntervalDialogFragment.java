/*
 * Shows a dialog for choosing an interval that is stored in milliseconds but edited in tenths of a
 * second. The stored value is read from default shared preferences and divided by 100 for display.
 * On newer platforms a NumberPicker bounded to 5–30 is used, and on older ones a free-text field
 * is used and checked by hand. When OK is pressed, the result is multiplied by 100, saved back to
 * the same preference key and delivered to the target fragment through onActivityResult.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

public final class IntervalDialogFragment extends DialogFragment {
    private NumberPicker intervalPicker;
    private EditText valueInput;

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Converts stored milliseconds to picker units with integer division, so the default of
        // 1500 becomes 15, and a stored 1550 would also show as 15.
        final int interval = preferences.getInt("current_fragment_interval", 1500) / 100;
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_interval, null);
        // Only one of the two view fields is assigned, depending on the API level, and the OK
        // handler branches on the same check to read the matching one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            (this.intervalPicker = (NumberPicker)view.findViewById(R.id.interval_picker)).setMinValue(5);
            this.intervalPicker.setMaxValue(30);
            this.intervalPicker.setValue(interval);
        }
        else {
            (this.valueInput = (EditText)view.findViewById(R.id.value_input)).setText(String.valueOf(interval));
        }
        return new AlertDialog.Builder(this.getContext()).setView(view).setTitle(R.string.interval_label).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                int millis;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    // An empty field saves nothing, and the dialog still closes because the
                    // positive button dismisses it.
                    if (TextUtils.isEmpty(valueInput.getText())) {
                        return;
                    }
                    try {
                        final int value = Integer.parseInt(valueInput.getText().toString());
                        millis = value * 100;
                        // The lower bound is checked on milliseconds and the upper bound on the
                        // raw value. For example, 4 gives 400 and is rejected, 31 is rejected, and
                        // 5 gives 500 and is accepted.
                        if (millis < 500 || value > 30) {
                            Toast.makeText(getContext(), "Must between 5 ~ 30 !", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    catch (Exception ex) {
                        // Non-numeric or out-of-int-range text is dropped without any message.
                        return;
                    }
                }
                else {
                    millis = intervalPicker.getValue() * 100;
                }
                // apply() writes asynchronously, so the new value is visible in memory at once but
                // reaches disk later.
                preferences.edit().putInt("current_fragment_interval", millis).apply();
                final Intent intent = new Intent();
                intent.putExtra("num", millis);
                // "num" carries milliseconds. Requires a target fragment to have been set.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        }).create();
    }
}
