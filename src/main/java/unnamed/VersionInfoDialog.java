/*
 * Shows a new-version dialog with the version and release text, plus a download button that opens
 * the given url through an ACTION_VIEW intent. Create it through newInstance, since onCreateDialog
 * and the button read all three strings from the fragment arguments.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

public final class VersionInfoDialog extends DialogFragment {
  /**
   * The values go in the arguments bundle, so they survive when the system recreates the fragment.
   */
  public static VersionInfoDialog newInstance(String version, String info, String url) {
    Bundle args = new Bundle();
    args.putString("version", version);
    args.putString("info", info);
    args.putString("url", url);
    VersionInfoDialog dialog = new VersionInfoDialog();
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A null parent is passed because the AlertDialog attaches the view itself through setView.
    ViewGroup view = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.dialog_version_info, null);
    TextView versionView = (TextView)view.findViewById(R.id.version);
    TextView infoView = (TextView)view.findViewById(R.id.info);
    versionView.setText(getArguments().getString("version"));
    infoView.setText(getArguments().getString("info"));
    return new AlertDialog.Builder(getContext()).setTitle(R.string.new_version).setView(view).setPositiveButton(R.string.action_download, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The url is read from the arguments only when the button is clicked. Cancel has no
        // listener and only dismisses the dialog.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("url")));
        startActivity(intent);
      }
    }).setNegativeButton(R.string.action_cancel, null).create();
  }
}
