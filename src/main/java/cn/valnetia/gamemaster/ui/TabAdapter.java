/*
 * Supplies the views of a bottom tab bar in either a three-tab or five-tab layout, chosen once in
 * the constructor by a UiUtils feature check. Each layout is a set of parallel arrays indexed by
 * position, and tabTypes maps each position to a type number that callers use to select tabs and
 * toggle red-point badges. selectTab and setBadgeVisible translate a type into a position, update
 * selectedIndex, pendingTab or badgeVisible, and call notifyDataSetChanged. getView then rebinds
 * each view through TabViewHolder, where the selected tab's icon fades out and back in when the
 * selection has moved.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.Arrays;
import java.util.List;

public class TabAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private List<Integer> tabTypes;
    private Animation fadeOutAnim;
    private Animation fadeInAnim;
    private int selectedIndex;  // 当前的处于激活状态的Tab的下标
    /**
     * animateIcon compares this with selectedIndex: equal means no animation; -1 together with a
     * selectedIndex of -1 means no tab was ever selected.
     */
    private int pendingTab = -1; // 上一次选中的Tab的下标，首次选中时与当前下标相同

    //每个tab selected时的drawable
    private int selectedIcons[];

    //每个tab unselected时的drawable
    private int unselectedIcons[];

    private int tabTitles[];

    private int tabIds[];

    //每个tab底部右上角是否显示红点
    private boolean badgeVisible[];
    private int redPointIds[];

    TabAdapter(Context context) {
        this.context = context;
        this.selectedIndex = -1;
        this.inflater = LayoutInflater.from(context);
        // Always five slots, so it also covers the three-tab layout, where only the first three
        // are read.
        this.badgeVisible = new boolean[]{false, false, false, false, false};
        if (UiUtils.isFeatureTwoOn()) {
            initReducedTabs();
        } else {
            initDefaultTabs();
        }
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.tab_fade_out_animation);
        // Fill-after keeps each animation's end state on the icon after it finishes.
        fadeOutAnim.setFillAfter(true);
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.tab_fade_in_and_scale_animation);
        fadeInAnim.setFillAfter(true);
    }

    private void initDefaultTabs() {
        selectedIcons = new int[]{R.drawable.tab_game_list_selected_except_google, R.mipmap.tab_news_selected, R.drawable.tab_acc_selected_except_google, R.mipmap.tab_user_member_selected, R.drawable.tab_user_center_selected_except_google};
        unselectedIcons = new int[]{R.drawable.tab_game_list_no_selected_except_google, R.mipmap.tab_news_no_selected, R.drawable.tab_acc_no_selected_except_google, R.mipmap.tab_user_member_no_selected, R.drawable.tab_user_center_no_selected_except_google};
        tabTitles = new int[]{R.string.tab_game_list, R.string.tab_nes, R.string.tab_acc, R.string.tab_member, R.string.tab_user_center};
        tabIds = new int[]{R.id.activity_main_tab_game_list, R.id.activity_main_tab_news, R.id.activity_main_tab_main, R.id.activity_main_tab_member, R.id.activity_main_tab_user};
        redPointIds = new int[]{R.id.activity_main_red_game_list, R.id.activity_main_red_news, R.id.activity_main_red_main, R.id.activity_main_red_member, R.id.activity_main_red_user};
        tabTypes = Arrays.asList(1, 2, 3, 4, 5);
    }

    private void initReducedTabs() {
        selectedIcons = new int[]{R.drawable.tab_game_list_selected, R.drawable.tab_acc_selected, R.drawable.tab_user_center_selected};
        unselectedIcons = new int[]{R.drawable.tab_game_list_no_selected, R.drawable.tab_acc_no_selected, R.drawable.tab_user_center_no_selected};
        tabTitles = new int[]{R.string.tab_game_list, R.string.tab_acc, R.string.tab_user_center};
        tabIds = new int[]{R.id.activity_main_tab_game_list, R.id.activity_main_tab_main, R.id.activity_main_tab_user};
        redPointIds = new int[]{R.id.activity_main_red_game_list, R.id.activity_main_red_main, R.id.activity_main_red_user};
        tabTypes = Arrays.asList(1, 3, 5);
    }

    @Override
    public int getCount() {
        // The count follows the chosen layout: 3 or 5.
        return selectedIcons.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TabAdapter.TabViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_main_tab_layout, parent, false);
            holder = new TabAdapter.TabViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TabAdapter.TabViewHolder) convertView.getTag();
        }
        // The id is set on every bind because a recycled view may have belonged to another
        // position.
        convertView.setId(tabIds[position]);
        holder.bind(position);
        return convertView;
    }

    private void animateIcon(final ImageView icon) {
        // 选中的动画会比较复杂些

        // 如果选中的Tab没有变化（或首次选中），
        // 那么，没有必要做动画
        if (pendingTab == selectedIndex) {
            Resources res = context.getResources();
            icon.setImageDrawable(res.getDrawable(selectedIcons[selectedIndex]));
            return;
        }

        // 如果正在做动画，就没有必要再次做动画
        if (icon.getAnimation() != null) {
            return;
        }

        // Captured so the end listener shows the icon of the tab that started the animation even
        // if selectedIndex changes before it ends.
        final int lockSelectedIndex = selectedIndex;

        // 设置为非激活状态的图标（不播放动画）
        Resources res = context.getResources();
        icon.setImageDrawable(res.getDrawable(unselectedIcons[selectedIndex]));

        stopAnimation(icon);
        // Both animations are shared by all tabs, so this listener replaces the one set for any
        // earlier tab.
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation ignore) {
            }

            @Override
            public void onAnimationEnd(Animation ignore) {
                icon.setImageDrawable(context.getResources().getDrawable(selectedIcons[lockSelectedIndex]));
                icon.startAnimation(fadeInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation ignore) {
            }
        });
        icon.startAnimation(fadeOutAnim);

    }

    private void stopAnimation(ImageView view) {
        view.clearAnimation();
    }

    /**
     * The argument is looked up among the type numbers. With the default layout, a first call with
     * type 3 sets pendingTab and selectedIndex to 2, so position 2 binds without animation; a
     * later call with type 1 sets pendingTab to 2 and selectedIndex to 0, so position 0 animates.
     * Reselecting the current tab changes only pendingTab.
     */
    void selectTab(int viewId) {
        int index = indexOfTab(viewId);
        if (isInitialState()) {
            pendingTab = index;
        } else {
            pendingTab = selectedIndex;
        }
        if (index != selectedIndex) {
            selectedIndex = index;
            setBadgeVisible(viewId,false);
            notifyDataSetChanged();
        }
    }

    void setBadgeVisible(int tabId, boolean isVisible) {
        int index = indexOfTab(tabId);
        // indexOfTab never returns -1 here, and an unchanged value skips the refresh.
        if(index<badgeVisible.length && isVisible != badgeVisible[index]){
            badgeVisible[index] = isVisible;
            notifyDataSetChanged();
        }

    }

    private boolean isInitialState() {
        return pendingTab == -1 && selectedIndex == -1;
    }

    private int indexOfTab(int tab) {
        // Type 0 counts as type 1, and an unknown type maps to the position of type 3, which
        // exists in both layouts: index 2 in the default one, 1 in the reduced one.
        int value = tab == 0 ? 1 : tab;
        int result = tabTypes.indexOf(value);
        return result != -1 ? result : tabTypes.indexOf(3);
    }

    @NonNull List<Integer> getTabTypes() {
        return tabTypes;
    }

    int getTabType(int index) {
        // An index past the end yields type 3.
        return tabTypes.size() <= index ? 3 : (int)tabTypes.get(index);
    }

    /**
     * Holds one tab's three views and is kept in the view's tag by getView rather than used with a
     * RecyclerView.
     */
    private class TabViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView redPoint;
        TextView label;

        TabViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.tab_icon);
            redPoint = (ImageView) itemView.findViewById(R.id.tab_red_point);
            label = (TextView) itemView.findViewById(R.id.tab_text);
        }

        private void bind(int position) {
            label.setText(context.getResources().getString(tabTitles[position]));
            // Only the selected position goes through animateIcon; the others get the unselected
            // icon and any animation on it is cleared.
            if (selectedIndex == position) {

                label.setTextColor(context.getResources().getColor(R.color.base_btn_state_pressed_false));
                animateIcon(icon);
            } else {
                icon.setImageDrawable(context.getResources().getDrawable(unselectedIcons[position]));
                label.setTextColor(context.getResources().getColor(R.color.home_accel_game_name));

                stopAnimation(icon);
            }
            if(badgeVisible[position]){
                redPoint.setVisibility(View.VISIBLE);
            }else{
                redPoint.setVisibility(View.INVISIBLE);
            }
            // The red point's id is reassigned per position, like the tab's own id in getView.
            redPoint.setId(redPointIds[position]);
        }
    }

}
