/*
 * Keeps the message and the intent in the fragment's arguments, so they survive the fragment being
 * recreated. They are read back when the dialog is built and again when the positive button is
 * clicked.
 */
package unnamed;

import android.support.v4.app.DialogFragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import cn.wq.myandroidtoolspro.R;

/**
 * Asks for a permission with a message; the positive button opens the intent that grants it.
 */
public final class PermissionDialog extends DialogFragment {

	public static PermissionDialog newInstance(String message, Intent intent) {
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putParcelable("intent", intent);
		PermissionDialog frg = new PermissionDialog();
		frg.setArguments(bundle);
		return frg;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog
				.Builder(getContext())
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// If no activity handles the intent, startActivity throws
						// ActivityNotFoundException. The negative button has no listener and only
						// dismisses.
						startActivity((Intent) getArguments().getParcelable("intent"));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

}
