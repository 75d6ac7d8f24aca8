/*
 * Feeds a grid of shortcut cells in which each GameServerItem shows its resolved name and the icon
 * of the installed application whose package name equals the item's server id. getView recycles
 * cells through a ViewHolder kept in the view tag and then calls bindView with the position.
 * bindView reads the item back through getItem.
 */
package cn.valnetia.gamemaster.ui.adapter.shortcut;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.GameServerItem;

import java.util.List;

/**
 * 桌面快捷方式适配器
 */
public class ShortcutAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, so getCount and getItem reflect its contents at the
     * moment they are called.
     */
    private final List<GameServerItem> shortcuts;
    /**
     * The inflater is created once, when the adapter is constructed, from the context that
     * AppMain.getContext() returns rather than from the parent view's context.
     */
    private final LayoutInflater inflater = LayoutInflater.from(AppMain.getContext());

    public ShortcutAdapter(final List<GameServerItem> shortcuts) {
        this.shortcuts = shortcuts;
    }

    @Override
    public int getCount() {
        return shortcuts.size();
    }

    @Override
    public Object getItem(int position) {
        return shortcuts.get(position);
    }

    /**
     * Ids are just positions, so an item's id changes whenever the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_shortcut_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.shortcut_game_icon);
            holder.label = (TextView) convertView.findViewById(R.id.shortcut_game_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(holder, position);
        return convertView;
    }

    /**
     * Runs on every getView call, so the icon is fetched from the package manager each time a cell
     * is bound.
     */
    private void bindView(ViewHolder holder, int position) {
        final GameServerItem item = (GameServerItem) getItem(position);
        holder.label.setText(item.getResolvedName());
        final Context context = holder.label.getContext();
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // If no package matches the server id, getApplicationInfo throws and the trace is
            // printed. The icon is then left untouched, so a recycled cell can keep the previous
            // item's icon.
            applicationInfo = packageManager.getApplicationInfo(item.getServerId(), 0);
            holder.icon.setImageDrawable(applicationInfo.loadIcon(packageManager));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存
     */
    private static class ViewHolder {
        /**
         * Both fields are set once when the cell is inflated and reused for every later bind of
         * that cell.
         */
        private ImageView icon;
        private TextView label;
    }
}
