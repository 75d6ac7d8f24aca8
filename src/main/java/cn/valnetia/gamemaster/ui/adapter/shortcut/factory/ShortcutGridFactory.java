/*
 * Contract for building a shortcut grid: one method makes the GridView, the other makes the
 * adapter that fills it from a list.
 */
package cn.valnetia.gamemaster.ui.adapter.shortcut.factory;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.GridView;

import cn.valnetia.gamemaster.data.GameServerItem;

import java.util.List;

/**
 * 快捷方式工厂
 */
public interface ShortcutGridFactory {
    GridView createGridView(final Context context);

    BaseAdapter createAdapter(List<GameServerItem> list);
}
