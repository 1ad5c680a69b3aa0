package unnamed;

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
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference holds milliseconds, but the dialog works in tenths of a second. For
        // example, the default 1500 becomes 15.
        final int integer = defaultSharedPreferences.getInt("current_fragment_interval", 1500) / 100;
        final View inflate = LayoutInflater.from(getContext()).inflate(R.layout.fragment_interval, null);
        // NumberPicker only exists from API 11 (Honeycomb). Older devices get a plain text field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            (this.intervalPicker = (NumberPicker)(Object)inflate.findViewById(R.id.interval_picker)).setMinValue(5);
            this.intervalPicker.setMaxValue(30);
            this.intervalPicker.setValue(integer);
        }
        else {
            (this.valueInput = (EditText)(Object)inflate.findViewById(R.id.value_input)).setText((CharSequence)String.valueOf(integer));
        }
        return new AlertDialog.Builder(this.getContext()).setView(inflate).setTitle(R.string.interval_label).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                int n2;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    if (TextUtils.isEmpty((CharSequence)IntervalDialogFragment.this.valueInput.getText())) {
                        return;
                    }
                    try {
                        final int int1 = Integer.parseInt(IntervalDialogFragment.this.valueInput.getText().toString());
                        n2 = int1 * 100;
                        // Accepts only 5..30, the same range the picker allows. Out-of-range input
                        // shows a toast and saves nothing.
                        if (n2 < 500 || int1 > 30) {
                            Toast.makeText(IntervalDialogFragment.this.getContext(), (CharSequence)"Must between 5 ~ 30 !", 0).show();
                            return;
                        }
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                else {
                    n2 = IntervalDialogFragment.this.intervalPicker.getValue() * 100;
                }
                // Saved before notifying the target, so reopening the dialog shows the new value.
                defaultSharedPreferences.edit().putInt("current_fragment_interval", n2).apply();
                final Intent intent = new Intent();
                intent.putExtra("num", n2);
                // -1 is RESULT_OK, and "num" carries milliseconds. Requires a target fragment to
                // have been set.
                IntervalDialogFragment.this.getTargetFragment().onActivityResult(IntervalDialogFragment.this.getTargetRequestCode(), -1, intent);
            }
        }).create();
    }
}
