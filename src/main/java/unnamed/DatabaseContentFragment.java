/*
 * Work moves through one shared task field: onActivityCreated starts CopyTask, whose table list
 * fills the spinner, and each spinner pick or page button calls loadPage, which cancels the
 * current task and starts a PageTask on the local copy. PageTask sizes the columns and hands its
 * rows to the grid. Row edits go out to TableRowEditDialog and come back through onActivityResult
 * with REQUEST_ROW, which refreshes the grid and then calls writeBack. page and table are read
 * when a PageTask is built, so they must be set before loadPage runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.wq.myandroidtoolspro.R;
import cn.wq.myandroidtoolspro.views.DataGrid;

/**
 * An app's database: the file and its -wal copied through the root shell to
 * AppUtils.getDatabasePath, its tables listed, the chosen table shown in a DataGrid 500 rows a
 * page. A long press on a row edits or clones it in TableRowEditDialog, the insert action adds
 * one; each change refreshes the grid and the copy is written back over the app's file.
 * Arguments: packageName, name, dir, hasWal.
 */
public final class DatabaseContentFragment extends HostFragment implements DataGrid.OnLongPressListener {
	/**
	 * Rows per page; page n starts at offset (n - 1) * 500, so page 3 begins at row 1000.
	 */
	private static final int PAGE_SIZE = 500;
	private static final int REQUEST_ROW = 1;
	/**
	 * Full path of the app's own database file, dir + "/" + name, set in onCreate.
	 */
	private String source;
	private boolean hasWal;
	private Spinner tableSpinner;
	private DataGrid grid;
	private TextView pageView;
	private View prevButton;
	private View nextButton;
	private String table;
	/**
	 * page counts from 1; pageCount is set by each PageTask from the table's row count and is
	 * never below 1.
	 */
	private int page = 1;
	private int pageCount = 1;
	/**
	 * The current background task, CopyTask first and then each PageTask; loadPage and
	 * onDestroyView cancel it.
	 */
	private AsyncTask<Void, Void, ?> task;

	public static DatabaseContentFragment newInstance(Bundle arg) {
		DatabaseContentFragment f = new DatabaseContentFragment();
		f.setArguments(arg);
		return f;
	}

	private static String quote(String path) {
		return DatabaseFilesFragment.quote(path);
	}

	final class CopyTask extends AsyncTask<Void, Void, List<String>> {
		/**
		 * Taken when the task is built on the main thread; the application context serves both the
		 * background paths and the toast afterwards.
		 */
		private final Context context = getContext().getApplicationContext();

		@Override
		protected final List<String> doInBackground(Void... params) {
			String copy = AppUtils.getDatabasePath(context);
			// Stale copies go first, so no -wal of another database is read with this one.
			if (!AppUtils.runRootCommands("rm -f " + quote(copy) + " " + quote(AppUtils.getWalPath(context)) + " " + quote(AppUtils.getJournalPath(context)),
					"cp " + quote(source) + " " + quote(copy) + (hasWal ? " && cp " + quote(source + "-wal") + " " + quote(copy + "-wal") : "")
							+ " && chmod 666 " + quote(copy) + "*")) {
				return null;
			}
			// Flags 0 is OPEN_READWRITE; the tables are read from sqlite_master of the local copy,
			// not of the app's file.
			List<String> tables = new ArrayList<>();
			try {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(copy, null, 0);
				Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
				while (c.moveToNext()) tables.add(c.getString(0));
				c.close();
				db.close();
			} catch (SQLiteException e) {
				return null;
			}
			return tables;
		}

		@Override
		protected final void onPostExecute(List<String> tables) {
			if (tables == null) {
				Toast.makeText(context, R.string.error_read_file, Toast.LENGTH_SHORT).show();
				return;
			}
			// Filling the spinner selects its first entry, and the listener set in onCreateView
			// then loads page 1 of that table; with no tables, table stays null and the insert
			// action does nothing.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, tables);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tableSpinner.setAdapter(adapter);
		}
	}

	/**
	 * A page of the table: its column names at 0 and its rows from 1, blobs as Base64, as
	 * TableRowEditDialog takes them.
	 */
	final class PageTask extends AsyncTask<Void, Void, SparseArray<ArrayList<String>>> {
		/**
		 * All three values are read when the task is built, so a later change to page or table
		 * does not alter a run in progress; page 2 gives offset 500.
		 */
		private final String path = AppUtils.getDatabasePath(getContext());
		private final String name = table;
		private final int offset = (page - 1) * PAGE_SIZE;
		private long rows;

		@Override
		protected final SparseArray<ArrayList<String>> doInBackground(Void... params) {
			SparseArray<ArrayList<String>> data = new SparseArray<>();
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, 0);
			// The whole table is counted, not just this page, so onPostExecute can work out
			// pageCount.
			rows = DatabaseUtils.queryNumEntries(db, name);
			Cursor c = db.rawQuery("select * from " + name + " limit ? offset ?", new String[]{String.valueOf(PAGE_SIZE), String.valueOf(offset)});
			data.put(0, new ArrayList<>(Arrays.asList(c.getColumnNames())));
			while (c.moveToNext()) {
				ArrayList<String> row = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Blobs become one-line Base64 through NO_WRAP; every other type goes through
					// getString, so a null cell stays null.
					row.add(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP) : c.getString(i));
				}
				// Keys stay contiguous: the header sits at 0 and the first row lands at 1, so
				// valueAt(r) below walks them in the same order.
				data.put(data.size(), row);
			}
			c.close();
			db.close();
			return data;
		}

		@Override
		protected final void onPostExecute(SparseArray<ArrayList<String>> data) {
			// Ceiling division: 1201 rows give (1201 + 499) / 500 = 3 pages; an empty table gives
			// 0, raised to 1.
			pageCount = (int) Math.max(1, (rows + PAGE_SIZE - 1) / PAGE_SIZE);
			pageView.setText(page + " / " + pageCount);
			prevButton.setEnabled(page > 1);
			nextButton.setEnabled(page < pageCount);
			// Each column as wide as its widest text, up to half the screen.
			int maxWidth = getResources().getDisplayMetrics().widthPixels / 2;
			List<Integer> ends = new ArrayList<>();
			int end = 0;
			// Each column is measured over the header and every row, on at most the first 100
			// characters of a cell, and null cells are skipped.
			for (int col = 0; col < data.get(0).size(); col++) {
				float width = 0;
				for (int r = 0; r < data.size(); r++) {
					String cell = data.valueAt(r).get(col);
					if (cell != null) width = Math.max(width, grid.textPaint.measureText(cell, 0, Math.min(cell.length(), 100)));
				}
				// columnEnds holds each column's right edge: widths 80 and 120 with padding 8 give
				// ends 96 and 232.
				end += Math.min(maxWidth, (int) width) + 2 * grid.cellPadding;
				ends.add(end);
			}
			grid.data = data;
			grid.columnCount = ends.size();
			grid.rowCount = data.size();
			grid.columnEnds = ends;
			// The rows are new, so the selection is cleared and the view scrolls back to the top
			// left.
			grid.selectedRow = -1;
			grid.scrollX = grid.scrollY = 0;
			grid.layoutGrid();
		}
	}

	private void loadPage() {
		if (task != null) task.cancel(true);
		task = new PageTask().execute();
	}

	/**
	 * A row of -1 marks an insert; the dialog targets this fragment so that its result arrives in
	 * onActivityResult under REQUEST_ROW.
	 */
	private void editRow(int row, ArrayList<String> values, boolean clone) {
		Bundle args = new Bundle();
		args.putString("table_name", table);
		args.putInt("row", row);
		args.putInt("page", page);
		args.putBoolean("isClone", clone);
		args.putStringArrayList("value", values);
		TableRowEditDialog dialog = new TableRowEditDialog();
		dialog.setArguments(args);
		dialog.setTargetFragment(this, REQUEST_ROW);
		dialog.show(getFragmentManager(), "row");
	}

	/**
	 * Writes the changed copy over the app's file; the app's -wal and -shm would replay old pages
	 * over it, and the copy already holds them.
	 */
	private void writeBack() {
		final Context context = getContext().getApplicationContext();
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected final Boolean doInBackground(String... params) {
				// The commands run in one su session and come back false when its exit status is
				// not 0; with &&, the -wal and -shm are removed only after cp succeeded.
				return AppUtils.runRootCommands(params);
			}

			@Override
			protected final void onPostExecute(Boolean done) {
				// On failure only a toast shows; the local copy and the grid keep the change.
				if (!done) Toast.makeText(context, R.string.error_write_database, Toast.LENGTH_SHORT).show();
			}
		}.execute("cp " + quote(AppUtils.getDatabasePath(context)) + " " + quote(source)
				+ (hasWal ? " && rm -f " + quote(source + "-wal") + " " + quote(source + "-shm") : ""));
	}

	@Override
	public final void onLongPress(final int num, final ArrayList<String> cells) {
		new AlertDialog.Builder(getContext())
				.setItems(new String[]{getString(R.string.edit_row), getString(R.string.clone_row)}, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Item 0 edits the row and item 1 clones it.
						editRow(num, cells, which == 1);
					}
				})
				.show();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ROW && resultCode == Activity.RESULT_OK) {
			// An edit sends its row back; an insert or a clone changes the page, which is read
			// again.
			if (data == null) {
				loadPage();
			} else {
				// The returned row replaces the grid's entry under its key and the grid redraws
				// without reading the database again.
				grid.data.put(data.getIntExtra("row", 0), data.getStringArrayListExtra("values"));
				grid.invalidate();
			}
			// Runs after both branches, so every accepted change is copied back to the app's file.
			writeBack();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle arg = getArguments();
		source = arg.getString("dir") + "/" + arg.getString("name");
		hasWal = arg.getBoolean("hasWal");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_database_content, container, false);
		tableSpinner = (Spinner) view.findViewById(R.id.tables);
		grid = (DataGrid) view.findViewById(R.id.grid);
		pageView = (TextView) view.findViewById(R.id.page_number);
		prevButton = view.findViewById(R.id.page_prev);
		nextButton = view.findViewById(R.id.page_next);
		grid.setOnLongPressListener(this);
		View.OnClickListener pager = new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// PageTask enables the buttons only inside 1..pageCount, which keeps page in that
				// range.
				page += v == prevButton ? -1 : 1;
				loadPage();
			}
		};
		prevButton.setOnClickListener(pager);
		nextButton.setOnClickListener(pager);
		tableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// A new table always starts at page 1.
				table = (String) parent.getItemAtPosition(position);
				page = 1;
				loadPage();
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		applyActionBarState(1, getArguments().getString("name"));
		// Kept in task so that leaving the view cancels the copy.
		task = new CopyTask().execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, R.id.action_insert_row, 0, R.string.insert_row).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_insert_row && table != null) {
			// An insert starts from an all-null row as wide as the current grid; table is null
			// until the spinner has selected a table.
			editRow(-1, new ArrayList<>(Collections.nCopies(grid.columnCount, (String) null)), false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Only the current copy or page task is cancelled; a write-back runs on to its end.
		if (task != null) task.cancel(true);
	}
}
