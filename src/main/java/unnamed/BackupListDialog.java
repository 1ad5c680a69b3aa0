/*
 * Shows one of two dialogs, chosen by the "type" argument. Type 0 is a backup dialog with
 * component-type ticks and an only-third-party switch; any other type is a restore dialog that
 * lists backup files. loadBackupList collects names from the legacy file and the MyAndroidTools
 * directory on the io scheduler and fills the list on the main thread, and each load is held in
 * one CompositeDisposable that cancelLoading disposes. Choices go back to the target fragment
 * through onActivityResult with RESULT_OK. The edit button opens an editor whose result returns
 * here under request code 123 and reloads the list.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Needs arguments and a target fragment to receive results; context comes from onAttach, which
 * runs before onCreateDialog builds either dialog.
 */
public final class BackupListDialog extends DialogFragment {

    /**
     * Set only when the restore dialog is built and stays null for type 0, which onDestroyView
     * checks before saving the position.
     */
    ListView listView;
    /**
     * Replaced on every load, so the button handlers always read the most recently delivered list;
     * null until the first load arrives.
     */
    ArrayAdapter<String> adapter;
    Context context;
    private Button editButton, selectButton, deleteButton;
    private ProgressBar progressBar;
    /**
     * Created by the first loadBackupList call and collects every load, so one dispose stops them
     * all.
     */
    private CompositeDisposable subscription;
    /**
     * One flag per entry of R.array.component_types, all on at first; the multi-choice listener
     * writes into this array, so the backup button sends the current ticks.
     */
    private boolean[] checkedItems = {true, true, true, true};
    /**
     * Overwritten from the "backupOnly3rd" preference, default false, when the backup dialog is
     * built.
     */
    private boolean backupOnly3rd = true;
    /**
     * 0 builds the backup dialog; onDestroyView saves the checked row only when this is 1.
     */
    private int type;

    /**
     * Disposing a pending load also triggers its doFinally step, which reveals the list and
     * re-enables the buttons; nothing happens if no load has started.
     */
    final void cancelLoading() {
        if (subscription != null)
            subscription.dispose();
    }

    /**
     * The file of a list item: the legacy file's absolute path as it is, a directory entry inside
     * the backup directory.
     */
    private static String backupPath(String item) {
        return item.startsWith("/") ? item : Environment.getExternalStorageDirectory() + "/MyAndroidTools/" + item;
    }

    /**
     * The list is read on the io scheduler and handed to the adapter on the main thread;
     * progressBar, listView and the three buttons must exist by the time the result is delivered.
     */
    private void loadBackupList() {
        Disposable subscription = Observable.create(new ObservableOnSubscribe<List<String>>() {
            @Override
            public void subscribe(ObservableEmitter<List<String>> emitter) {
                List<String> list = new ArrayList<>();

                // Added first, so when present the legacy file sits at position 0 and keeps its
                // absolute path, which backupPath recognizes by the leading slash.
                File legacyFile = new File(Environment.getExternalStorageDirectory() + "/myandroidtoolspro_backup.txt");
                if (legacyFile.exists())
                    list.add(legacyFile.getAbsolutePath());

                String path = Environment.getExternalStorageDirectory() + "/MyAndroidTools/";
                File dir = new File(path);

                // null when the directory is missing or cannot be listed
                File[] files = dir.listFiles();
                if (files != null) {
                    // newest first
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File file1, File file2) {
                            // Descending by lastModified: comparing times 200 and 100 returns -1,
                            // so the 200 file is placed before the 100 file.
                            if (file2.lastModified() < file1.lastModified())
                                return -1;
                            if (file2.lastModified() == file1.lastModified())
                                return 0;
                            return 1;
                        }
                    });
                    for (File file : files) {
                        // Subdirectories are skipped; only bare names are stored, and backupPath
                        // later rebuilds the full path from them.
                        if (file.isFile()) {
                            // in ifw mode only .ifw files are listed, otherwise only the others
                            boolean ifwMode = AppUtils.isIfwMode(context);
                            boolean isIfwFile = file.getName().endsWith(".ifw");
                            if (ifwMode == isIfwFile) {
                                list.add(file.getName());
                            }
                        }
                    }
                }

                // One list is emitted even when it is empty, so the subscriber still runs and
                // shows an empty list.
                emitter.onNext(list);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()
        ).doOnSubscribe(new Consumer() {
            @Override
            public void accept(Object object) {
            }
        }).doFinally(new Action() {
            // Runs after the list arrives, after an error, or on disposal, so the spinner and
            // disabled buttons set in onActivityResult are undone in each case.
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                editButton.setEnabled(true);
                selectButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }
        }).subscribe(new Consumer() {
            @Override
            public void accept(Object object) {
                List<String> list = (List<String>) object;
                // A fresh adapter on each load, so any earlier choice is lost unless it is
                // restored from checkedPos below.
                adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, list);
                listView.setAdapter(adapter);

                // 恢复选择项
                int checkedPos = getArguments().getInt("checkedPos", -1);
                // The bound check handles a list that shrank: a saved position 4 with only 3 files
                // leaves nothing checked.
                if (checkedPos >= 0 && checkedPos < adapter.getCount())
                    listView.setItemChecked(checkedPos, true);
            }

        }, new Consumer() {
            @Override
            public void accept(Object object) {
                ((Throwable) object).printStackTrace();
            }
        });

        // The local variable shadows the field here; each new load joins the shared composite so
        // cancelLoading and onDestroy reach it.
        if (this.subscription == null)
            this.subscription = new CompositeDisposable();
        this.subscription.add(subscription);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the request code given to the editor by the edit button; that button only hid the
        // dialog, so it is shown again here.
        if (requestCode == 123) {
            getDialog().show();

            // Code 0 leaves the list as it is; any other code reloads it, and code 1 also clears
            // the current choice first.
            if (resultCode != 0) {
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                if (resultCode == 1)
                    listView.clearChoices();
                editButton.setEnabled(false);
                selectButton.setEnabled(false);
                deleteButton.setEnabled(false);

                loadBackupList();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be non-null; a missing "type" reads as 0 and selects the backup dialog.
        type = getArguments().getInt("type");
        AlertDialog.Builder builder;

        if (type == 0) {
            backupOnly3rd = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("backupOnly3rd", false);
            View titleView = LayoutInflater.from(context).inflate(R.layout.dialog_backup_title, null);
            SwitchCompat switchCompat = (SwitchCompat) titleView.findViewById(R.id.checkbox);
            switchCompat.setChecked(backupOnly3rd);
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    backupOnly3rd = b;
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean("backupOnly3rd", backupOnly3rd).apply();
                }
            });

            builder = new AlertDialog.Builder(context)
                    .setCustomTitle(titleView)
                    .setMultiChoiceItems(R.array.component_types, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checkedItems[which] = isChecked;
                        }
                    }).setPositiveButton(R.string.action_backup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("checkedItems", checkedItems);
                            intent.putExtra("isOnly3rd", backupOnly3rd);
                            // Sends the four type flags and the third-party flag to the target as
                            // RESULT_OK before closing.
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_OK, intent);
                            dismiss();
                        }
                    }).setNegativeButton(R.string.action_cancel, (dialog, which) -> dismiss());
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_restore, null);

            // The default option starts checked, so the restore result carries 0 unless the user
            // picks the other option.
            final RadioButton button = (RadioButton) view.findViewById(R.id.radio_default);
            button.setChecked(true);

            // With the options hidden, the default radio cannot change and every restore result
            // carries 0.
            if (AppUtils.isIfwMode(context))
                ((RadioGroup) view.findViewById(R.id.restore_options)).setVisibility(View.GONE);

            listView = (ListView) view.findViewById(R.id.backup_list);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            progressBar = (ProgressBar) view.findViewById(R.id.list_progress);

            // Called before the buttons below are assigned; the result reaches the subscriber and
            // doFinally through a main-thread post, after this method has finished.
            loadBackupList();

            view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops a running load before closing, so its callbacks don't reach a closed
                    // dialog.
                    cancelLoading();
                    getDialog().dismiss();
                }
            });

            // 删除
            deleteButton = (Button) view.findViewById(R.id.button_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int checkedItemPosition = listView.getCheckedItemPosition();

                    // getCheckedItemPosition returns -1 when nothing is chosen, which falls
                    // through to the toast.
                    if (checkedItemPosition >= 0) {
                        String item = adapter.getItem(checkedItemPosition);

                        if (item != null) {
                            // For item "a.txt" this is the external storage directory plus
                            // "/MyAndroidTools/a.txt"; the legacy entry's absolute path is used as
                            // it is.
                            File file = new File(backupPath(item));

                            // A file already gone from storage keeps its row and shows the toast
                            // instead.
                            if (file.exists()) {
                                file.delete();
                                adapter.remove(item);
                                listView.clearChoices();
                                return;
                            }
                        }
                    }

                    Toast toast = Toast.makeText(context, R.string.choose_backup_file, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            });

            // 恢复
            selectButton = (Button) view.findViewById(R.id.button_ok);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int checkedItemPosition = listView.getCheckedItemPosition();

                    if (checkedItemPosition >= 0) {
                        String item = adapter.getItem(checkedItemPosition);

                        if (item != null) {
                            Intent intent = new Intent();
                            // 1 when the user chose the non-default restore option, 0 for the
                            // default.
                            intent.putExtra("checkedItem", !button.isChecked() ? 1 : 0);
                            intent.putExtra("path", backupPath(adapter.getItem(checkedItemPosition)));
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_OK, intent);
                            getDialog().dismiss();
                            return;
                        }
                    }

                    Toast toast = Toast.makeText(context, R.string.choose_backup_file, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            });

            // 编辑
            editButton = (Button) view.findViewById(R.id.button_edit);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int checkedItemPosition = listView.getCheckedItemPosition();

                    if (checkedItemPosition >= 0) {
                        String item = adapter.getItem(checkedItemPosition);

                        if (item != null) {
                            // hide keeps the dialog and its list alive, so onActivityResult with
                            // 123 can show it again.
                            getDialog().hide();

                            String path = adapter.getItem(checkedItemPosition);
                            HostFragment fragment = new EditorFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("path", backupPath(path));
                            fragment.setArguments(bundle);
                            // The editor reports back to this dialog with request code 123.
                            fragment.setTargetFragment(BackupListDialog.this, 123);

                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.container, fragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                            return;
                        }
                    }

                    Toast toast = Toast.makeText(context, R.string.choose_backup_file, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            });

            builder = new AlertDialog.Builder(context).setTitle(R.string.restore).setView(view);
        }

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any load still running so its callbacks don't touch views of a destroyed
        // dialog.
        cancelLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used by both dialog builders, the preferences and the toasts.
        this.context = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Arguments outlive the view, so after the view is rebuilt, loadBackupList can check the
        // same row again.
        if (type == 1 && listView != null) {
            if (getArguments() == null)
                setArguments(new Bundle());

            // 保存已经选择项
            getArguments().putInt("checkedPos", listView.getCheckedItemPosition());
        }
    }
}
