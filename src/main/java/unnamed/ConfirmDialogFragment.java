/*
 * A yes/no confirmation dialog that reports back through the target fragment's onActivityResult,
 * using the target request code with RESULT_OK for yes and RESULT_CANCELED for close. Both buttons
 * call getTargetFragment directly, so callers must set a target fragment before showing it; the
 * title and message come from the arguments set in newInstance.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import cn.wq.myandroidtoolspro.R;

public final class ConfirmDialogFragment extends DialogFragment {

	public static ConfirmDialogFragment newInstance(String title, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		ConfirmDialogFragment frg = new ConfirmDialogFragment();
		frg.setArguments(bundle);
		return frg;
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog
				.Builder(getContext())
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"))
				.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// No Intent is passed, so the receiver gets null data and can rely only on
						// the request code and result.
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
					}
				})
				.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
					}
				})
				.create();
	}
	
}
