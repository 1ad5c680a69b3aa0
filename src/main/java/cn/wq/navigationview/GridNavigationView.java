/*
 * Shows the items of a menu resource as cells of a GridView, with the menu inflated from the
 * app:menu attribute at construction. The adapter reads the menu's visible items on every call, so
 * positions count only visible items, and each cell is marked activated when its item is checked.
 * A tap passes the item to the listener, and a true result redraws the grid so that checked states
 * show.
 */
package cn.wq.navigationview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

/**
 * The drawer's grid of menu items (app:menu): each cell shows an item's icon over its title, the
 * checked item highlighted; a tap hands the item to the listener.
 */
public class GridNavigationView extends GridView implements AdapterView.OnItemClickListener {
    private final MenuBuilder menu;
    private final BaseAdapter adapter;
    private OnNavigationItemSelectedListener listener;

    public GridNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new MenuBuilder(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridNavigationView);
        // The resource id defaults to 0 when the layout sets no app:menu.
        new SupportMenuInflater(context).inflate(a.getResourceId(R.styleable.GridNavigationView_menu, 0), menu);
        // The TypedArray is recycled as soon as the id has been read.
        a.recycle();
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return menu.getVisibleItems().size();
            }

            @Override
            public MenuItem getItem(int position) {
                return menu.getVisibleItems().get(position);
            }

            @Override
            public long getItemId(int position) {
                return getItem(position).getItemId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one; otherwise a new cell is
                // inflated without a parent. The cast requires the layout's root to be a TextView.
                TextView view = (TextView) (convertView != null ? convertView
                        : inflate(getContext(), R.layout.item_grid_navigation, null));
                MenuItem item = getItem(position);
                view.setText(item.getTitle());
                // Places the icon above the title.
                view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
                // The activated state carries the item's checked flag to the cell's drawables.
                view.setActivated(item.isChecked());
                return view;
            }
        };
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing happens without a listener, and the grid is redrawn only when the listener
        // returns true, so every cell picks up any checked-state change.
        if (listener != null && listener.onNavigationItemSelected(menu.getVisibleItems().get(position))) {
            adapter.notifyDataSetChanged();
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
