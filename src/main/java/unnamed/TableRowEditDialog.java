package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;

public final class TableRowEditDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Filter from "query_statement", set only when a row index is given; when null, the update
     * locates the row over the whole table.
     */
    private String whereClause;
    private String[] columnNames;
    private String[] columnTypes;
    /**
     * Column indices whose pk value in table_info is above 0; consulted only when editing, not in
     * insert or clone mode.
     */
    private SparseBooleanArray primaryKeys;
    private String tableName;
    /**
     * Row position within the current page, from the "row" argument; a negative value (the default
     * is -1) turns on insertMode.
     */
    private int rowId;
    private int page;
    private boolean insertMode;
    private boolean cloneMode;
    /**
     * Cell values as strings from the "value" argument, read by column index; blob cells hold
     * Base64 text.
     */
    private ArrayList<String> values;

    public TableRowEditDialog() {
    }

    private String getValue(int index) {
        // Returns "" instead of failing when values is null or shorter than the column list, as
        // when inserting with no "value" argument.
        return this.values != null && index >= 0 && index < this.values.size() ? (String)this.values.get(index) : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        this.tableName = args.getString("table_name");
        this.rowId = args.getInt("row", -1);
        this.page = args.getInt("page", 1);
        this.cloneMode = args.getBoolean("isClone", false);
        // Insert takes precedence: with a negative row, isClone does not change the title and
        // whereClause stays null.
        if(this.rowId < 0) {
            this.insertMode = true;
            this.getDialog().setTitle(R.string.insert_row);
        } else {
            if(this.cloneMode) {
                this.getDialog().setTitle(R.string.clone_row);
            } else {
                this.getDialog().setTitle("Row:#" + this.rowId);
            }

            this.whereClause = args.getString("query_statement");
        }

        this.values = args.getStringArrayList("value");
        this.primaryKeys = new SparseBooleanArray();
        // Flag 0 opens the database read-write; it is closed again before the views are built.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppUtils.getDatabasePath(this.getContext()), null, 0);
        Cursor c = db.rawQuery("PRAGMA table_info(" + this.tableName + ")", null);
        // table_info returns one row per column in column order, so index here is the column
        // position used as the view id and for getValue.
        this.columnTypes = new String[c.getCount()];
        this.columnNames = new String[c.getCount()];

        int index;
        for(index = 0; c.moveToNext(); ++index) {
            if(c.getInt(c.getColumnIndex("pk")) > 0) {
                // A composite key marks several columns here, each with pk above 0.
                this.primaryKeys.put(index, true);
            }

            this.columnTypes[index] = c.getString(c.getColumnIndex("type"));
            this.columnNames[index] = c.getString(c.getColumnIndex("name"));
        }

        c.close();
        db.close();
        View view = inflater.inflate(R.layout.dialog_table_row_edit, null);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        // Asks for the soft keyboard to be shown when the dialog opens.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        LinearLayout fieldContainer = (LinearLayout)view.findViewById(R.id.field_container);
        fieldContainer.setPadding(15, 15, 15, 15);
        String[] names = this.columnNames;
        int count = names.length;

        for(index = 0; index < count; ++index) {
            TextView text = new TextView(this.getContext());
            text.setText(names[index] + ":");
            fieldContainer.addView(text);
            Object valueView;
            // Blob columns never get an EditText, so they cannot be typed into.
            if("blob".equalsIgnoreCase(this.columnTypes[index])) {
                if(this.insertMode) {
                    TextView blobText = new TextView(this.getContext());
                    blobText.setText("   **ignoe blob type**");
                    // Gets the column index as its id even though it is read-only, so onClick
                    // still finds it and writes the blob column.
                    blobText.setId(index);
                    valueView = blobText;
                } else {
                    String value = this.getValue(index);
                    boolean isDrawable = false;
                    // Only values longer than eight characters are decoded and tested; anything
                    // else falls through to the text label.
                    if(!TextUtils.isEmpty(value) && value.length() > 8) {
                        byte[] bufImageView = Base64.decode(value, Base64.DEFAULT);
                        // Show the blob as an image when it carries a JPEG or PNG signature
                        if((bufImageView[0] == -1 && bufImageView[1] == -40 && bufImageView[bufImageView.length - 2] == -1 && bufImageView[bufImageView.length - 1] == -39)
                                || (bufImageView[0] == -119 && bufImageView[1] == 80 && bufImageView[2] == 78 && bufImageView[3] == 71 && bufImageView[4] == 13 && bufImageView[5] == 10 && bufImageView[6] == 26 && bufImageView[7] == 10)) {
                            ImageView imageView = new ImageView(this.getContext());
                            imageView.setId(index);
                            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bufImageView, 0, bufImageView.length));
                            fieldContainer.addView(imageView);
                            isDrawable = true;
                        }
                    }

                    // A blob that is not an image shows a placeholder, or nothing when the value
                    // is empty, but still carries the id that onClick looks up.
                    if(!isDrawable) {
                        TextView blobLabel = new TextView(this.getContext());
                        blobLabel.setId(index);
                        blobLabel.setText(TextUtils.isEmpty(value)?"":"   *(BLOB data)*");
                        fieldContainer.addView(blobLabel);
                    }
                    // The view was already added above, so the shared addView at the end of the
                    // loop is skipped.
                    continue;
                }
            } else {
                EditText editText = new EditText(this.getContext());
                valueView = editText;
                editText.setId(index);
                editText.setTextSize(18.0F);
                // In insert mode the fields start empty even when a "value" list was passed.
                if(!this.insertMode) {
                    editText.setText(this.getValue(index));
                }

                byte inputKind = -1;
                // Maps the lower-cased declared type to an input kind: "integer" gives 0,
                // "numeric" 1, "real" 2 and anything else -1; each case checks equals as well,
                // because different strings can share a hash code. Types such as "INT" or
                // "VARCHAR(10)" fall to -1.
                switch(this.columnTypes[index].toLowerCase().hashCode()) {
                    case -2000413939:
                        if(this.columnTypes[index].toLowerCase().equals("numeric")) {
                            inputKind = 1;
                        }
                        break;
                    case 1958052158:
                        if(this.columnTypes[index].toLowerCase().equals("integer")) {
                            inputKind = 0;
                        }
                        break;
                    case 3496350:
                        if(this.columnTypes[index].toLowerCase().equals("real")) {
                            inputKind = 2;
                        }
                }

                // Kinds 0 and 1 allow signed whole numbers, kind 2 also allows a decimal point,
                // and -1 leaves the EditText's default input type.
                switch(inputKind) {
                    case 0:
                    case 1:
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case 2:
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
            }

            fieldContainer.addView((View)valueView);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        ArrayList list;
        switch(v.getId()) {
            case R.id.button_cancel:
                this.dismiss();
                return;
            case R.id.button_ok:
                // Without a view there are no inputs to read, so the dialog just closes.
                if(this.getView() == null) {
                    this.dismiss();
                    return;
                }

                // The value of every column whose view is found, primary keys included, in column
                // order; it is sent back only after an update.
                list = new ArrayList();
                SQLiteDatabase db = SQLiteDatabase.openDatabase(AppUtils.getDatabasePath(this.getContext()), null, 0);
                ContentValues values = new ContentValues();
                String[] names = this.columnNames;
                int count = names.length;

                for(int index = 0; index < count; ++index) {
                    // Ids 0 to count-1 were set in onCreateView, one per column; the column name
                    // labels have no id and are not found.
                    View child = this.getView().findViewById(index);
                    if(child != null) {
                        // Primary key columns are left untouched when editing an existing row
                        boolean isPrimaryKey = !this.insertMode && !this.cloneMode && this.primaryKeys.get(index);
                        // EditText is tested first because it is also a TextView; the other branch
                        // then only gets the blob views.
                        if(child instanceof EditText) {
                            EditText statement = (EditText)child;
                            list.add(statement.getText().toString());
                            // The typed text is stored as a string, and SQLite's column affinity
                            // decides how it ends up stored.
                            if(!isPrimaryKey && !"blob".equalsIgnoreCase(this.columnTypes[index])) {
                                values.put(names[index], statement.getText().toString());
                            }
                        } else if(child instanceof TextView || child instanceof ImageView) {
                            // Blobs can't be edited here, so the original Base64 value from the
                            // arguments is written back as bytes, or as NULL when empty or absent.
                            String blobValue = this.getValue(index);
                            list.add(blobValue);
                            if(!isPrimaryKey) {
                                if(!TextUtils.isEmpty(blobValue)) {
                                    byte[] rawSQL = Base64.decode(blobValue, Base64.DEFAULT);
                                    values.put(names[index], rawSQL);
                                } else {
                                    values.putNull(names[index]);
                                }
                            }
                        }
                    }
                }

                try {
                    // Clone also inserts: it starts from an existing row's values but writes them
                    // as a new row, so its key columns are included.
                    if(this.insertMode || this.cloneMode) {
                        db.insertOrThrow(this.tableName, null, values);
                        // Insert and clone send only RESULT_OK, with no data.
                        this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, null);
                    } else {
                        // Locate the row by its position in the current page of 500 rows
                        String selection = "rowid = (select rowid from " + this.tableName;
                        if(this.whereClause != null) {
                            selection = selection + " where " + this.whereClause;
                        }

                        // Example: page 2 and row 3 give offset (2 - 1) * 500 + 3 - 1 = 502, the
                        // 503rd matching row, so row counts from 1 within its page.
                        selection = selection + " limit 1 offset " + ((this.page - 1) * 500 + this.rowId - 1) + ")";
                        // The count of changed rows is not checked, so a selection that matches
                        // nothing still reports RESULT_OK.
                        db.update(this.tableName, values, selection, null);
                        Intent result = new Intent();
                        result.putStringArrayListExtra("values", list);
                        // The target gets the new values together with the row they belong to.
                        result.putExtra("row", this.rowId);
                        this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, result);
                    }

                    this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(this.getContext(), e.getMessage(), 1);
                    toast.setGravity(17, 0, 0);
                    toast.show();
                }

                // Reached after both success and failure, since the catch takes every Exception;
                // the database is opened on each click and closed here.
                db.close();
        }

    }
}
