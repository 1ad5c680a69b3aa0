/*
 * Lists the broadcast receivers declared in one package's manifest, read from its APK, and lets
 * the user toggle them. loadItems opens the package's AndroidManifest.xml through a reflected
 * AssetManager call and builds one row per receiver tag. Each row holds the full class name, the
 * manifest's enabled flag, the current state from the package manager, the flag status and the
 * action names, and the rows are then sorted by short class name. The context comes from onAttach
 * and the package name from the arguments in onCreate; both must be set before loadItems runs.
 * updateItems writes toggled states to the database and reloads the whole list, and performAction
 * hands the chosen rows to AppStateHelper.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ReceiverListFragment extends BaseFragment {
    private Context context;
    private String packageName;
    private ReceiverAdapter adapter;

    // Collects the android:name of every <action> inside the current tag, one per line.
    private static String parseActions(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The loop stops at the END_TAG that returns to the starting depth, so it consumes the
        // whole element and leaves the parser on that closing tag. Start tags deeper in the
        // element, such as those of intent-filter children, are checked by name.
        int depth = parser.getDepth();
        int event;
        StringBuilder builder = new StringBuilder();

        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT &&
                (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (event != XmlPullParser.END_TAG && event != XmlPullParser.TEXT) {
                if ("action".equals(parser.getName())) {
                    builder.append(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name")).append("\n");
                }
            }
        }

        // Drops the trailing newline, so two actions give "A\nB"; with no actions the result is
        // the empty string.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for loadItems, the adapter and updateItems, which all read this field rather than
        // calling getContext.
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments passed to newInstance must contain the package name; setToolbarLogo and
        // loadItems both use it.
        packageName = getArguments().getString("packageName");
    }


    public static ReceiverListFragment newInstance(Bundle arguments) {
        final ReceiverListFragment fragment = new ReceiverListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolbarLogo(packageName);
    }

    final class ReceiverAdapter extends RecyclerAdapter<ReceiverInfo> {
        public ReceiverAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReceiverViewHolder(LayoutInflater.from(context).inflate(R.layout.item_receiver, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ReceiverViewHolder viewHolder = (ReceiverViewHolder) holder;
            final ReceiverInfo receiverInfo = getItem(position);

            viewHolder.nameView.setText(showFullName ? receiverInfo.className : receiverInfo.className.substring(receiverInfo.className.lastIndexOf(".") + 1));

            viewHolder.switchCompat.setChecked(receiverInfo.selected);
            final boolean isActionsEmpty = TextUtils.isEmpty(receiverInfo.actions);

            if (isActionsEmpty) {
                viewHolder.actions.setVisibility(View.GONE);
            } else {
                viewHolder.actions.setVisibility(View.VISIBLE);
                viewHolder.actions.setText(receiverInfo.actions);
            }

            // Marks the row if its position is part of the current action-mode selection tracked
            // by actionModeCallback.
            viewHolder.setSelected(actionModeCallback.isSelected(position));
            // In status mode the switch is hidden. INVISIBLE rather than GONE keeps the icon's
            // space, so unflagged rows stay aligned.
            if (AppUtils.isIfwMode(context)) {
                viewHolder.switchCompat.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(receiverInfo.flagged ? View.VISIBLE : View.INVISIBLE);
            } else {
                viewHolder.switchCompat.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.GONE);
                // Outside that mode, the name's color follows the current enabled state.
                viewHolder.nameView.setTextColor(receiverInfo.selected ? enabledColor : disabledColor);
            }
        }

        final class ReceiverViewHolder extends SelectableViewHolder {
            SwitchCompat switchCompat;
            TextView nameView;
            TextView actions;
            ImageView icon;

            ReceiverViewHolder(View itemView) {
                super(itemView);
                actions = (TextView) itemView.findViewById(R.id.actions);
                nameView = (TextView) itemView.findViewById(R.id.name);
                switchCompat = (SwitchCompat) itemView.findViewById(R.id.checkbox);
                icon = (ImageView) itemView.findViewById(R.id.status_icon);
            }

            @Override
            public ActionModeHelper.ActionModeCallback getSelectionState() {
                return actionModeCallback;
            }
        }
    }

    /**
     * Flips each chosen row and writes it in one transaction, then reloads the whole list instead
     * of notifying single rows. The reload reads selected again from the package manager, so the
     * rows show the system's state rather than the flipped value written here.
     */
    @Override
    public void updateItems(final Integer... ints) {
        final AppDatabase appDatabase = AppDatabase.getInstance(context);
        final SQLiteDatabase db = appDatabase.getWritableDatabase();
        db.beginTransaction();
        for (final int i : ints) {
            final ReceiverInfo receiverInfo = adapter.getItem(i);
            receiverInfo.selected = !receiverInfo.selected;
            AppDatabase.updateState(receiverInfo, db);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        adapter.setItems(loadItems());
    }

    @Override
    public List<ReceiverInfo> loadItems() {
        // preparePackage runs first, before the isFlagged lookups below that read componentStates.
        preparePackage(packageName);

        final PackageManager pm = context.getPackageManager();
        final List<ReceiverInfo> receiverInfos = new ArrayList<>();
        XmlResourceParser parser = null;

        try {
            // A context for the target package supplies its AssetManager and the Resources that
            // are handed to AppUtils.readAttribute.
            final Context mContext = context.createPackageContext(packageName, 0);
            final AssetManager am = mContext.getAssets();
            final String path = pm.getApplicationInfo(packageName, 0).sourceDir;
            // The manifest of another package is reached through the hidden addAssetPath.
            final Method method = AssetManager.class.getMethod("addAssetPath", String.class);
            // addAssetPath returns a cookie naming the added APK; openXmlResourceParser uses it to
            // read that APK's compiled manifest.
            final int cookie = (Integer) method.invoke(am, path);
            parser = am.openXmlResourceParser(cookie, "AndroidManifest.xml");
            final Resources res = mContext.getResources();
            int depth = parser.getDepth();
            int event;

            // The depth is 0 before the first event, and every end tag sits at depth 1 or more, so
            // only END_DOCUMENT stops this loop.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT &&
                    (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
                if (event != XmlPullParser.END_TAG && event != XmlPullParser.TEXT) {
                    if ("receiver".equals(parser.getName())) {
                        final ReceiverInfo receiverInfo = new ReceiverInfo();
                        receiverInfo.packageName = packageName;
                        receiverInfo.className = AppUtils.readAttribute(parser, res, "name");

                        // A receiver without a name is skipped. The loop then walks its child
                        // tags, but acts only on receiver tags.
                        if (receiverInfo.className == null) continue;
                        // Names are made absolute. In package a.b, both R and .R become a.b.R,
                        // while a name with an inner dot such as c.R is kept as is.
                        if (!receiverInfo.className.contains(".")) {
                            receiverInfo.className = receiverInfo.packageName + "." + receiverInfo.className;
                        } else if (receiverInfo.className.startsWith(".")) {
                            receiverInfo.className = receiverInfo.packageName + receiverInfo.className;
                        }

                        // The manifest's android:enabled defaults to true when absent, whereas
                        // selected holds the state the package manager reports now.
                        receiverInfo.enabled = parser.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true);
                        receiverInfo.selected = AppUtils.isComponentEnabled(receiverInfo, pm);
                        receiverInfo.flagged = AppStateHelper.isFlagged(packageName, receiverInfo.className, 16, componentStates);
                        // parseActions consumes the rest of this receiver element, so the outer
                        // loop resumes after its closing tag.
                        receiverInfo.actions = parseActions(parser);
                        receiverInfos.add(receiverInfo);
                    }
                }
            }

            // Sorts by the text after the last dot using case-sensitive String.compareTo, so names
            // starting with uppercase letters come before lowercase ones.
            Collections.sort(receiverInfos, new Comparator<ReceiverInfo>() {
                @Override
                public int compare(ReceiverInfo p1, ReceiverInfo p2) {
                    return p1.className.substring(p1.className.lastIndexOf(".") + 1).compareTo(p2.className.substring(p2.className.lastIndexOf(".") + 1));
                }
            });
        } catch (Exception e) {
            // Any failure, such as an unknown package or a reflection error, is printed, and the
            // rows gathered so far are returned, unsorted if the failure came before the sort.
            e.printStackTrace();
        } finally {
            // Closes the parser on every path once it has been opened.
            if (parser != null) parser.close();
        }

        return receiverInfos;
    }

    @Override
    public boolean performAction(Integer... receiverPositions) {
        // Unlike the per-action list, this passes the package name and componentStates along with
        // the positions.
        return AppStateHelper.applyComponentStates(context, packageName, componentStates, adapter, 16, componentOptions, receiverPositions);
    }

    @Override
    public RecyclerAdapter<ReceiverInfo> createAdapter() {
        // Kept so that updateItems and performAction can reach rows by position.
        adapter = new ReceiverAdapter(context);
        return adapter;
    }
}
