/*
 * Backs up and restores the disabled or blocked states of components. Two buttons open
 * BackupListDialog with type 0 or 1. The result returns to onActivityResult with that type as the
 * request code, which runs backup or restore on an AsyncTask and shows the returned message as a
 * toast. backup writes one line per matching component to a timestamped file. restore reads such a
 * file and turns it into root shell commands, either pm calls or rewritten Intent Firewall rule
 * files.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app manager's last page: backs up the disabled components of the kinds chosen in
 * BackupListDialog to a new file under external storage's MyAndroidTools/, one "package/class flag"
 * a line, and restores a chosen file through the root shell.
 */
public final class AppManageExtraFragment extends HostFragment {
    /**
     * The Intent Firewall flag of each kind: services, receivers, activities; providers have none.
     */
    static final int[] IFW_FLAGS = {256, 16, 1, 0};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_manage_extra, container, false);
        // The number passed is both the dialog's type and the request code that onActivityResult
        // switches on.
        view.findViewById(R.id.button_backup).setOnClickListener(v -> showDialog(0));
        view.findViewById(R.id.button_restore).setOnClickListener(v -> showDialog(1));
        return view;
    }

    /**
     * The dialog's editor goes into the activity's fragments, and a target must share its manager,
     * so the dialog sits beside this page's host, which hands its results on here.
     */
    private void showDialog(int type) {
        BackupListDialog dialog = new BackupListDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        dialog.setArguments(bundle);
        dialog.setTargetFragment(getParentFragment(), type);
        dialog.show(getParentFragment().getFragmentManager(), "backup");
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // A cancelled dialog does nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The application context outlives this fragment, so the work and the toast can finish
        // after the page is closed.
        final Context context = getContext().getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return requestCode == 0 ? backup(context, data.getBooleanArrayExtra("checkedItems"), data.getBooleanExtra("isOnly3rd", false))
                            : restore(context, data.getStringExtra("path"), data.getIntExtra("checkedItem", 0));
                } catch (IOException e) {
                    // An I/O failure becomes the toast text instead of a crash.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    static String backup(Context context, boolean[] kinds, boolean only3rd) throws IOException {
        PackageManager pm = context.getPackageManager();
        boolean ifw = AppUtils.isIfwMode(context);
        StringBuilder text = new StringBuilder();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // With only3rd set, apps flagged FLAG_SYSTEM are skipped.
            if (only3rd && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // Read once per app and shared by every kind's check below; the map is empty outside
            // Intent Firewall mode.
            Map<String, Integer> states = AppStateHelper.readStates(context, app.packageName);
            for (int type = 0; type < kinds.length; type++) {
                // kinds is indexed by type, the same index used for IFW_FLAGS and for
                // getComponents' type argument.
                if (!kinds[type]) {
                    continue;
                }
                for (ActivityEntry entry : AppUtils.getComponents(context, app.packageName, type)) {
                    if (ifw ? AppStateHelper.isFlagged(app.packageName, entry.className, IFW_FLAGS[type], states)
                            : !AppUtils.isComponentEnabled(entry, pm)) {
                        // Each line reads package/class followed by the kind's flag; a service
                        // gives "com.example/com.example.SyncService 256".
                        text.append(app.packageName).append('/').append(entry.className).append(' ').append(IFW_FLAGS[type]).append('\n');
                    }
                }
            }
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "MyAndroidTools");
        dir.mkdirs();
        // The name comes from the local time as yyyyMMdd-HHmmss. A .ifw ending marks a file made
        // in Intent Firewall mode, and .txt one made from the enabled states.
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + (ifw ? ".ifw" : ".txt"));
        try (Writer writer = new FileWriter(file)) {
            writer.write(text.toString());
        }
        return context.getString(R.string.backup_saved, file.getPath());
    }

    /**
     * Choice 0 disables the file's components, 1 enables them; in Intent Firewall mode the file's
     * components become the rules of their packages.
     */
    static String restore(Context context, String path, int choice) throws IOException {
        boolean ifw = AppUtils.isIfwMode(context);
        List<String> commands = new ArrayList<>();
        // The LinkedHashMap keeps packages in file order, so their rule commands run in that
        // order.
        Map<String, Map<String, Integer>> rules = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Splits on single spaces, so parts[0] is package/class and parts[1] is the flag.
                String[] parts = line.trim().split(" ");
                int slash = parts[0].indexOf('/');
                // Lines without a slash are skipped in both modes; in Intent Firewall mode a line
                // must also carry its flag.
                if (slash < 0 || ifw && parts.length < 2) {
                    continue;
                }
                if (!ifw) {
                    // pm takes the package/class exactly as the file wrote it.
                    commands.add((choice == 0 ? "pm disable " : "pm enable ") + parts[0]);
                    continue;
                }
                String packageName = parts[0].substring(0, slash);
                if (!rules.containsKey(packageName)) {
                    rules.put(packageName, new HashMap<String, Integer>());
                }
                Map<String, Integer> states = rules.get(packageName);
                Integer old = states.get(parts[0].substring(slash + 1));
                // Flags for the same class are OR-ed together: the lines "p/C 16" and "p/C 256"
                // give C the flags 272.
                states.put(parts[0].substring(slash + 1), (old == null ? 0 : old) | Integer.parseInt(parts[1]));
            }
        }
        if (ifw) {
            // The mkdir is added before any rule command, so the rule directory exists before the
            // files are written.
            commands.add("mkdir -p " + AppStateHelper.IFW_DIR);
        }
        for (Map.Entry<String, Map<String, Integer>> rule : rules.entrySet()) {
            commands.add(AppStateHelper.writeRules(rule.getKey(), rule.getValue(), AppStateHelper.OPTION_BLOCK));
        }
        // Outside Intent Firewall mode, rules stays empty and only the pm commands run. The
        // message depends on whether the root commands report success.
        return context.getString(AppUtils.runRootCommands(commands.toArray(new String[0])) ? R.string.restore_done : R.string.restore_failed);
    }
}
