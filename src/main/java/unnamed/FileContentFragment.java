/*
 * Shows a please-wait text at once, then in onActivityCreated starts a background task that runs
 * cat on dir/name through the root shell. When the task finishes, the placeholder is replaced with
 * the output lines joined by newlines, or with an error string when no output came back. The task
 * is kept in a field so onDestroy can cancel it.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import java.util.List;

/**
 * A file of an app's data folder (a preference XML), read through the root shell and shown as
 * text. Arguments: packageName, name, dir.
 */
public final class FileContentFragment extends HostFragment {
	private TextView textView;
	private AsyncTask<String, Void, List<String>> readTask;

	public static FileContentFragment newInstance(Bundle arg) {
		FileContentFragment f = new FileContentFragment();
		f.setArguments(arg);
		return f;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scrollView = new ScrollView(getContext());
		textView = new TextView(getContext());
		// These are raw pixels, not dp.
		textView.setPadding(16, 16, 16, 16);
		textView.setTextIsSelectable(true);
		textView.setText(R.string.please_wait);
		scrollView.addView(textView);
		return scrollView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arg = getArguments();
		applyActionBarState(1, arg.getString("name"));
		readTask = new AsyncTask<String, Void, List<String>>() {

			@Override
			protected final List<String> doInBackground(String... params) {
				return AppUtils.readRootCommandOutput("cat " + DatabaseFilesFragment.quote(params[0]));
			}

			@Override
			protected final void onPostExecute(List<String> lines) {
				// A null result means the read failed; an empty list leaves the text empty rather
				// than showing the error.
				textView.setText(lines == null ? getString(R.string.error_read_file) : TextUtils.join("\n", lines));
			}
		};
		// The path is dir, a slash, then name; for example dir "/d/shared_prefs" and name "a.xml"
		// give "/d/shared_prefs/a.xml".
		readTask.execute(arg.getString("dir") + "/" + arg.getString("name"));
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so textView is not
		// set after destruction.
		if (readTask != null) readTask.cancel(true);
	}
}
