/*
 * Lists the files under an app's shared_prefs or databases folder, found by running ls as root
 * through AppUtils, and opens a tapped file in a viewer: FileContentFragment when type is 0,
 * DatabaseContentFragment otherwise. onActivityCreated reads the packageName, directoryPath, type
 * and title arguments, then starts a ScanTask that walks the folder recursively and fills
 * FileAdapter. A long press shows FileMenuDialogFragment, aimed back at this fragment with request
 * code 1000. Choosing its item returns the position, the file is deleted with a root rm, and on
 * success the folder is scanned again.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DatabaseFilesFragment extends RecyclerListFragment {

	private String packageName;
	private String directoryPath;
	
	private FileAdapter fileAdapter;
	/**
	 * Either 0 or 1, taken from the arguments; it picks the icon, whether database side files are
	 * hidden, and which viewer opens a file.
	 */
	private int type;
	/**
	 * One listed file: its name, the folder it is in, and, for database scans, whether a matching
	 * -wal file was seen beside it.
	 */
	final class FileEntry {
		String name;
		boolean hasWal;
		String directory;
	}
	final class FileViewHolder extends RecyclerView.ViewHolder {
		
		TextView nameView;
		TextView dirView;
		
		public FileViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.edit_text);
			dirView = (TextView) itemView.findViewById(R.id.dir);
			ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
			// type is already read here, because holders are created only after the scan fills the
			// adapter, and the scan starts after type is set.
			if(type == 1) {
				icon.setImageResource(R.drawable.ic_settings_black_24dp);
			} else {
				icon.setImageResource(R.drawable.ic_storage_black_24dp);
				icon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			}
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					// The layout position indexes entries directly; the viewer receives the
					// package, name, folder and hasWal in its arguments.
					int pos = getLayoutPosition();
					FileEntry entry = (FileEntry)fileAdapter.getEntry(pos);
					Bundle arg = new Bundle();
					arg.putString("packageName", packageName);
					arg.putString("name", entry.name);
					arg.putString("dir", entry.directory);
					arg.putBoolean("hasWal", entry.hasWal);
					FragmentTransaction ftm = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
					ftm.replace(R.id.container, type == 0 ? FileContentFragment.newInstance(arg) : DatabaseContentFragment.newInstance(arg));
					ftm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// Added to the back stack so Back returns to this list.
					ftm.addToBackStack(null);
					ftm.commit();
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public final boolean onLongClick(View v) {
					DialogFragment menu = FileMenuDialogFragment.newInstance(getLayoutPosition());
					// Request code 1000 is the code onActivityResult checks before deleting.
					menu.setTargetFragment(DatabaseFilesFragment.this, 1000);
					menu.show(getFragmentManager(), null);
					return true;
				}
			});
		}
		
	}
	final class FileAdapter extends RecyclerView.Adapter {
		
		List<FileEntry> entries;
		private Context appContext;
		
		FileAdapter(Context context) {
			appContext = context;
			entries = new ArrayList<>();
		}
		/**
		 * Returns Object, so callers cast it to FileEntry; a position outside the list throws
		 * IndexOutOfBoundsException.
		 */
		public final Object getEntry(int position) {
			return entries.get(position);
		}
		@Override
		public final int getItemCount() {
			return entries.size();
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			FileViewHolder vh = (FileViewHolder) holder;
			vh.nameView.setText(entries.get(position).name);
			vh.dirView.setText(entries.get(position).directory);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new FileViewHolder(LayoutInflater.from(appContext).inflate(R.layout.item_file, parent, false));
		}
		
	}
	public static DatabaseFilesFragment newInstance(Bundle arg) {
		DatabaseFilesFragment f = new DatabaseFilesFragment();
		f.setArguments(arg);
		return f;
	}
	/**
	 * What a tap on an app in a viewer's app list (AppListFragments) opens: the shared_prefs
	 * (type 0) or databases (type 1) folder of the app's data folder. arg holds packageName and
	 * title.
	 */
	public static DatabaseFilesFragment newInstance(Context context, Bundle arg, int type) {
		// The caller's Bundle is changed in place and then becomes this fragment's arguments.
		arg.putInt("type", type);
		try {
			String dataDir = context.getPackageManager().getApplicationInfo(arg.getString("packageName"), 0).dataDir;
			// Builds the folder from the app's data folder as reported by PackageManager, for
			// example dataDir plus /databases for type 1.
			arg.putString("directoryPath", dataDir + (type == 0 ? "/shared_prefs" : "/databases"));
		} catch (PackageManager.NameNotFoundException e) {
			// The list has just checked the app; without it the scan finds nothing.
		}
		return newInstance(arg);
	}
	
	// Wraps a path in single quotes so the shell takes it as one literal argument
	static String quote(String path) {
		// Each embedded quote becomes '\'' (close, escaped quote, reopen); for example, it's.db
		// turns into 'it'\''s.db'.
		return "'" + path.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Holds the latest scan; it is replaced when a delete succeeds and cancelled in onDestroy.
	 */
	ScanTask scanTask;
	final class ScanTask extends AsyncTask<Void, Void, List<FileEntry>> {
		
		private String dirPath;
		
		@Override
		protected final List<FileEntry> doInBackground(Void... params) {
			// Copies the folder read in onActivityCreated, which ran before execute.
			dirPath = directoryPath;
			// Collects the full paths of -wal files seen anywhere in the walk so that entries can
			// be marked after each folder is listed.
			Set<String> walFiles = new HashSet<>();
			List<FileEntry> list = listEntries(dirPath, walFiles);
			walFiles.clear();
			return list;
		}
		private FileEntry createEntry(String dir, String name, Set<String> walFiles) {
			// Only database scans hide SQLite side files: -journal and -shm are dropped, and -wal
			// files are remembered instead of listed.
			if(type == 1) {
				if(name.endsWith("-journal") || name.endsWith("-shm")) {
					return null;
				} else if(name.endsWith("-wal")) {
					walFiles.add(dir + "/" + name);
					return null;
				}
			}
			FileEntry entry = new FileEntry();
			entry.name = name;
			entry.directory = dir;
			return entry;
		}
		private List<FileEntry> listEntries(String dir, Set<String> walFiles) {
			List<FileEntry> list = new ArrayList<>();
			// Null output from the root command leaves this folder's list empty instead of failing
			// the scan.
			List<String> child = AppUtils.readRootCommandOutput("ls -F " + quote(dir) + '\n');
			if(child != null) {
				// The first line tells whether lines are "<type> <name>" or names with a trailing "/" for directories
				int style = -1;
				for(String line : child) {
					String[] split = null;
					if(style < 0) {
						split = line.split(" ", 2);
						// For example, a first line of "- app.db" splits in two and sets style 1,
						// while "app.db" alone sets style 2.
						style = split.length == 2 ? 1 : 2;
					}
					if(style == 1) {
						if(split == null) split = line.split(" ", 2);
						// In style 1 only "-" (file) and "d" (directory) lines count; lines with
						// any other type letter are skipped.
						if("-".equals(split[0])) {
							FileEntry entry = createEntry(dir, split[1], walFiles);
							if(entry != null) list.add(entry);
						} else if("d".equals(split[0])) {
							String subDir = dir + "/" + split[1];
							list.addAll(listEntries(subDir, walFiles));
						}
					} else {
						if(line.endsWith("/")) {
							String subDir = dir + "/" + line;
							list.addAll(listEntries(subDir, walFiles));
						} else {
							FileEntry entry = createEntry(dir, line, walFiles);
							if(entry != null) list.add(entry);
						}
					}
				}
				for(FileEntry entry : list) {
					// Marks a file when its name plus -wal was seen, for example app.db with
					// app.db-wal beside it. Entries and -wal paths are built from the same dir
					// string, so this also matches in subfolders, and it must run after the loop
					// has collected them.
					if(walFiles.contains(entry.directory + "/" + entry.name + "-wal")) entry.hasWal = true;
				}
			}
			return list;
		}
		@Override
		protected final void onPostExecute(List<FileEntry> list) {
			super.onPostExecute(list);
			// Shows the list, animating only when the fragment is resumed.
			setListShown(true, isResumed());
			if(list == null) {
				setEmptyText(getString(R.string.error_scan_database_files));
			} else {
				// Replaces all entries with the new scan, so a rescan after a delete drops the
				// removed file.
				fileAdapter.entries.clear();
				if(list != null) fileAdapter.entries.addAll(list);
				fileAdapter.notifyDataSetChanged();
			}
		}
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Hides the list while the scan runs.
			setListShown(false, true);
		}
		
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
		Bundle arg = getArguments();
		packageName = arg.getString("packageName");
		directoryPath = arg.getString("directoryPath");
		type = arg.getInt("type");
		// The title goes to the action bar, and packageName supplies the toolbar logo.
		applyActionBarState(1, arg.getString("title"));
		setToolbarLogo(packageName);
		if(scanTask == null) {
			scanTask = new ScanTask();
			scanTask.execute();
		}
	}
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK && requestCode == 1000) {
			// The position comes from FileMenuDialogFragment's Intent; -1 means it was missing.
			int pos = data.getIntExtra("position", -1);
			if(pos >= 0) {
				FileEntry entry = (FileEntry)fileAdapter.getEntry(pos);
				// The full path is quoted so that names with spaces or quotes reach rm as one
				// argument.
				final String command = "rm " + quote(entry.directory + "/" + entry.name);
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
					
					@Override
					protected final Boolean doInBackground(String... params) {
						// Success means the root command returned non-null output, and the list is
						// rescanned only then.
						return AppUtils.readRootCommandOutput(params[0]) != null;
					}
					@Override
					protected final void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if(result) {
							scanTask = new ScanTask();
							scanTask.execute();
						}
					}
				};
				task.execute(command);
			}
		}
	}
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileAdapter = new FileAdapter(getContext());
		setAdapter(fileAdapter);
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		if(scanTask != null) scanTask.cancel(true);
	}
	
	/**
	 * A one-item menu shown on long press; it always reports back with request code 1000, whatever
	 * target request code it was given.
	 */
	public static final class FileMenuDialogFragment extends DialogFragment {
		
		public static FileMenuDialogFragment newInstance(int position) {
			FileMenuDialogFragment frg = new FileMenuDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			frg.setArguments(bundle);
			return frg;
		}
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog
					.Builder(getContext())
					.setItems(new String[]{getString(R.string.clear_selected)}, new DialogInterface.OnClickListener() {
						
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Index 0 is the only item, the clear action; the stored position
							// travels back in the Intent.
							if(which == 0) {
								Intent intent = new Intent();
								int pos = getArguments().getInt("position", -1);
								intent.putExtra("position", pos);
								getTargetFragment().onActivityResult(1000, Activity.RESULT_OK, intent);
							}
						}
					})
					.create();
		}
		
	}
	
}
