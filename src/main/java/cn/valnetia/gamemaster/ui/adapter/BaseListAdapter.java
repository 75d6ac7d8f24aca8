/*
 * Base class for a list adapter that feeds a FlowLayout. It keeps a copied list of items and a set
 * of selected positions. Subclasses build each item's view through newView, and the hook methods
 * default to doing nothing and to no item being selectable.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.view.View;

import cn.valnetia.gamemaster.ui.view.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public abstract class BaseListAdapter<T> {

    private OnSelectionChangeListener listener;
    private HashSet<Integer> selectedPositions = new HashSet<>();   // 保存被选中项的位置
    private List<T> items;

    public BaseListAdapter(T[] items) {
        this.items = new ArrayList<>(Arrays.asList(items));
    }
    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.listener = listener;
    }
    /**
     * Returns the live set, so any change the caller makes alters this adapter's selection.
     */
    public HashSet<Integer> getSelectedPositions() {
        return selectedPositions;
    }
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public abstract View newView(FlowLayout parent, int position, T item);

    public void onItemViewCreated(int position, View view) {}

    public boolean isItemSelectable(int position, T item) {
        return false;
    }

    public void onItemClicked( int position, View view) {}

    public interface OnSelectionChangeListener {
    }
}
