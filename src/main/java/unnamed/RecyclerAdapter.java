/*
 * Subclasses create and bind the rows. This class keeps the item list, the count and the lookup by
 * position, and resolves both colours once in the constructor.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over items of one type, with the text colours of enabled and disabled rows.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    /**
     * Final and refilled in place by setItems, never replaced.
     */
    protected final List<T> items = new ArrayList<>();
    protected boolean showFullName;
    protected final int enabledColor;
    protected final int disabledColor;

    public RecyclerAdapter(Context context) {
        this.context = context;
        enabledColor = AppUtils.resolveColor(context, android.R.attr.textColorPrimary);
        disabledColor = ColorUtils.getColor(context, R.color.disabled_text);
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Copies newItems rather than keeping it, so later changes to the caller's list do not show. A
     * null list empties the adapter, and every row is redrawn.
     */
    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
