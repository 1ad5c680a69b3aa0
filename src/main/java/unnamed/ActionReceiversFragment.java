/*
 * Lists, for one action and one kind of app (system or non-system), the receivers stored in the
 * app database that handle that action, and lets the user toggle them. onActivityCreated fills
 * action and isSystem from the arguments, and loadItems builds rows from a SQL join over them.
 * createAdapter keeps the adapter that updateItems and performAction later index by position.
 * updateItems flips the stored state of the chosen rows in one transaction, and performAction
 * hands those rows to AppStateHelper. Each bound row shows the app icon, the class name, a switch
 * and the action list, with this list's action highlighted.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class ActionReceiversFragment extends BaseFragment {
    private boolean isSystem;
    private String action;
    private ActionReceiverAdapter adapter;

    /**
     * The arguments carry isSystem and action for onActivityCreated, plus a "part" flag that is
     * always true.
     */
    public static ActionReceiversFragment newInstance(boolean isSystem, String action) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("isSystem", isSystem);
        bundle.putString("action", action);
        bundle.putBoolean("part", true);
        final ActionReceiversFragment fragment = new ActionReceiversFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        action = bundle.getString("action");
        isSystem = bundle.getBoolean("isSystem");
        // The fields are set before super.onActivityCreated runs, so they already hold their
        // values during that call.
        super.onActivityCreated(savedInstanceState);
    }

    final class ActionReceiverViewHolder extends SelectableViewHolder {
        SwitchCompat checkBox;
        TextView actions;
        TextView label;
        TextView title;
        ImageView icon;

        public ActionReceiverViewHolder(View itemView) {
            super(itemView);
            checkBox = (SwitchCompat) itemView.findViewById(R.id.checkbox);
            actions = (TextView) itemView.findViewById(R.id.actions);
            label = (TextView) itemView.findViewById(R.id.app_class_name);
            title = (TextView) itemView.findViewById(R.id.app_name);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }

        @Override
        public ActionModeHelper.ActionModeCallback getSelectionState() {
            // Returns the enclosing fragment's actionModeCallback, so every holder shares one
            // selection state.
            return actionModeCallback;
        }
    }

    /**
     * Flips the selected flag of each given row and writes it with AppDatabase.updateState inside
     * one transaction, then redraws only those rows. A position given twice is flipped twice and
     * ends unchanged. An empty call commits an empty transaction.
     */
    @Override
    public void updateItems(Integer... ints) {
        final AppDatabase appDatabase = AppDatabase.getInstance(getContext());
        final SQLiteDatabase db = appDatabase.getWritableDatabase();
        db.beginTransaction();
        for (int position : ints) {
            final ActionReceiverRow oldReceiver = adapter.getItem(position);
            oldReceiver.selected = !oldReceiver.selected;
            AppDatabase.updateState(oldReceiver, db);
            adapter.notifyItemChanged(position);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A receiver qualifies when a_r links its id to the action row named action and its package
     * belongs to an app whose is_system matches isSystem. Results are sorted by app_name. The
     * action is a bound parameter, and String.valueOf turns a null action into the text "null".
     * isSystem is written into the SQL as a literal 1 or 0.
     */
    @Override
    public List<ActionReceiverRow> loadItems() {
        final List<ActionReceiverRow> rows = new ArrayList<>();
        final AppDatabase appDatabase = AppDatabase.getInstance(getContext());
        final SQLiteDatabase db = appDatabase.getReadableDatabase();
        final Cursor cursor = db.rawQuery("select receiver.* from receiver,apps where receiver._id in (" +
                "select receiver_id from a_r" +
                " where action_id =(select _id from action where action_name=?)) " +
                "and receiver.package_name=apps.package_name and apps.is_system=" + (isSystem ? 1 : 0) + " order by app_name",
                new String[]{String.valueOf(action)});
        while (cursor.moveToNext()) {
            final ActionReceiverRow row = new ActionReceiverRow();
            row.title = cursor.getString(cursor.getColumnIndex(AppDatabase.RECEIVER_COLUMNS[1]));
            row.packageName = cursor.getString(cursor.getColumnIndex(AppDatabase.RECEIVER_COLUMNS[2]));
            row.className = cursor.getString(cursor.getColumnIndex(AppDatabase.RECEIVER_COLUMNS[3]));
            row.actions = cursor.getString(cursor.getColumnIndex(AppDatabase.RECEIVER_COLUMNS[4]));
            // Only a stored 1 counts as selected; 0 or any other value reads as off.
            row.selected = cursor.getInt(cursor.getColumnIndex(AppDatabase.RECEIVER_COLUMNS[5])) == 1;
            // The database keeps no manifest default: the stored state stands in for it.
            row.enabled = row.selected;
            rows.add(row);
        }

        cursor.close();
        return rows;
    }

    /**
     * Switches the receivers at these positions, each in its own app, through AppStateHelper.
     */
    @Override
    public boolean performAction(Integer... receiverPositions) {
        return AppStateHelper.applyComponentStatesOfRows(getContext(), adapter, 16, componentOptions, receiverPositions);
    }

    @Override
    public RecyclerAdapter<ActionReceiverRow> createAdapter() {
        // The adapter is kept in a field because updateItems and performAction look up rows in it
        // by position.
        adapter = new ActionReceiverAdapter(getContext());
        return adapter;
    }

    final class ActionReceiverAdapter extends RecyclerAdapter<ActionReceiverRow> {
        private int highlightColor;
        private Picasso imageLoader;
        ActionReceiverAdapter(Context context) {
            super(context);
            // The highlight color and the image loader are fetched once here and reused for every
            // bound row.
            highlightColor = ColorUtils.getColor(context, R.color.action_highlight);
            imageLoader = AppUtils.getImageLoader(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActionReceiverViewHolder(LayoutInflater.from(context).inflate(R.layout.item_action_receiver, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ActionReceiverViewHolder viewHolder = (ActionReceiverViewHolder) holder;
            final ActionReceiverRow row = getItem(position);
            viewHolder.title.setText(row.title);
            // Without full names, the label keeps the text after the last dot, so a.b.BootReceiver
            // shows as BootReceiver. A name with no dot shows whole, because lastIndexOf gives -1
            // and the substring starts at 0.
            viewHolder.label.setText(showFullName ? row.className : row.className.substring(row.className.lastIndexOf(".") + 1));
            viewHolder.label.setTextColor(row.selected ? enabledColor : disabledColor);
            viewHolder.checkBox.setChecked(row.selected);
            // The icon is requested from the loader under an icon: key built from the package
            // name; fit and centerInside scale it into the ImageView's bounds.
            imageLoader.load("icon:" + row.packageName).fit().centerInside().into(viewHolder.icon, null);

            if (TextUtils.isEmpty(row.actions)) {
                viewHolder.actions.setVisibility(View.GONE);
            } else {
                viewHolder.actions.setVisibility(View.VISIBLE);
                // Only the first occurrence is colored. With actions "A\nB" and this list's action
                // "B", indexOf gives 2 and the span covers 2 up to 3.
                final int indexOf = row.actions.indexOf(action);

                // Highlight the action this list was opened for.
                if (indexOf >= 0) {
                    final SpannableString ssb = new SpannableString(row.actions);
                    final ForegroundColorSpan fcs = new ForegroundColorSpan(highlightColor);
                    ssb.setSpan(fcs, indexOf, indexOf + action.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.actions.setText(ssb);
                } else {
                    viewHolder.actions.setText(row.actions);
                }
            }
        }
    }
}
