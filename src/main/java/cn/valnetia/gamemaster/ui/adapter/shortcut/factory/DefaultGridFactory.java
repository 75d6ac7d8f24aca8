/*
 * Supplies the standard pairing for the shortcut grid: a ShortcutAdapter over the given list, and
 * a GridView whose padding, cell spacing and selector come from app resources. Each call builds a
 * new instance.
 */
package cn.valnetia.gamemaster.ui.adapter.shortcut.factory;

import android.content.Context;
import android.content.res.Resources;
import android.widget.BaseAdapter;
import android.widget.GridView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.ui.adapter.shortcut.ShortcutAdapter;

import java.util.List;

/**
 * 默认的快捷方式网格工厂
 */
public class DefaultGridFactory implements ShortcutGridFactory {

    @Override
    public BaseAdapter createAdapter(final List<GameServerItem> list) {
        return new ShortcutAdapter(list);
    }

    @Override
    public GridView createGridView(final Context context) {
        final GridView gridView = new GridView(context);
        final Resources resources = context.getResources();
        // Padding order is left, top, right, bottom. getDimension returns pixels as a float, and
        // the int cast drops any fraction.
        gridView.setPadding((int) resources.getDimension(R.dimen.space_size_32),
                (int) resources.getDimension(R.dimen.space_size_18),
                (int) resources.getDimension(R.dimen.space_size_24),
                (int) resources.getDimension(R.dimen.space_size_1));
        gridView.setHorizontalSpacing((int) resources.getDimension(R.dimen.space_size_24));
        gridView.setVerticalSpacing((int) resources.getDimension(R.dimen.space_size_26));
        // No column count is set here, so the grid keeps GridView's default unless a caller
        // changes it.
        gridView.setSelector(R.drawable.selector_desktop_shortcut);
        return gridView;
    }
}
