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
   * The values travel in the argument bundle so they survive the fragment being recreated. Build
   * the dialog through this method rather than the constructor.
   */
  public static VersionInfoDialog newInstance(String paramString1, String paramString2, String paramString3) {
    Bundle localBundle = new Bundle();
    localBundle.putString("version", paramString1);
    localBundle.putString("info", paramString2);
    localBundle.putString("url", paramString3);
    VersionInfoDialog localVersionInfoDialog = new VersionInfoDialog();
    localVersionInfoDialog.setArguments(localBundle);
    return localVersionInfoDialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle paramBundle) {
    ViewGroup localViewGroup = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.dialog_version_info, null);
    TextView versionView = (TextView)localViewGroup.findViewById(R.id.version);
    TextView infoView = (TextView)localViewGroup.findViewById(R.id.info);
    versionView.setText(getArguments().getString("version"));
    infoView.setText(getArguments().getString("info"));
    // The negative button has no listener, so it only dismisses the dialog.
    return new AlertDialog.Builder(getContext()).setTitle(R.string.new_version).setView(localViewGroup).setPositiveButton(R.string.action_download, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // The URL is read from the arguments only when the button is pressed. startActivity throws
        // ActivityNotFoundException if nothing can handle it.
        Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(VersionInfoDialog.this.getArguments().getString("url")));
        VersionInfoDialog.this.startActivity(localIntent);
      }
    }).setNegativeButton(R.string.action_cancel, null).create();
  }
}
