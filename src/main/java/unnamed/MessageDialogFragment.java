/*
 * Shows a progress dialog that is tracked by tag. showDialog and showWithMessage add it to a given
 * FragmentManager under a tag, and dismiss finds it by that tag and closes it; each helper does
 * nothing when the manager is null.
 */
package unnamed;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

public final class MessageDialogFragment extends DialogFragment {

	public static void showDialog(String tag, FragmentManager fm) {
		if (fm == null) return;
		MessageDialogFragment frg = new MessageDialogFragment();
		frg.show(fm, tag);
	}
	public static void showWithMessage(String tag, FragmentManager fm, String msg) {
		if (fm == null) return;
		Bundle bundle = new Bundle();
		// The message is kept in the arguments under MESSAGE so it survives recreation, and
		// onCreateView puts it into the message view.
		bundle.putString("MESSAGE", msg);
		MessageDialogFragment frg = new MessageDialogFragment();
		frg.setArguments(bundle);
		frg.show(fm, tag);
	}
	public static void dismiss(String tag, FragmentManager fragmentManager) {
		if (fragmentManager == null) return;
		MessageDialogFragment frg = (MessageDialogFragment) fragmentManager.findFragmentByTag(tag);
		if (frg != null) {
			// Allowing state loss lets the dialog be dismissed even after the activity has saved
			// its state, instead of throwing.
			frg.dismissAllowingStateLoss();
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_message, container, false);
		// Without a MESSAGE argument, as when showDialog is used, the layout's own text stays.
		if (getArguments() != null && getArguments().containsKey("MESSAGE")) {
			TextView tv = (TextView) view.findViewById(R.id.message);
			tv.setText(getArguments().getString("MESSAGE"));
		}
		return view;
	}
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int theme = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("theme", 0);
		// A theme of 0, which is also the default when unset, keeps the layout's progress
		// drawable; any positive theme swaps in the holo indeterminate drawable.
		if (theme > 0) {
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
			progressBar.setIndeterminateDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.progress_indeterminate_holo));
		}
	}
	
}
