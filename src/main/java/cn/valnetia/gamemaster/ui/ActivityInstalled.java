/*
 * Lists the apps installed on the device in two swipeable tabs, General and System, each backed by
 * its own ListView. onCreate calls loadApps, which queries the PackageManager, splits apps by uid
 * range and the system flag, sorts each list and binds it through AppListAdapter. TabPagerAdapter
 * then hands the two prebuilt ListViews to the ViewPager, and ZoomPageTransformer shrinks pages as
 * they move off centre. If the query throws or returns nothing, both tabs are shown with no
 * adapter set.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

import com.dalvolin.common.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 显示手机上所有已安装的App列表。
 */
public class ActivityInstalled extends ActivityBase {

    /**
     * App信息外观适配器。
     */
    private static class AppListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final List<AppInfo> apps;

        public AppListAdapter(@NonNull Context context, @NonNull List<AppInfo> apps) {
            this.inflater = LayoutInflater.from(context);
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated and its holder stored as the tag only when
            // there is no view to reuse, so the findViewById lookups run once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_installed, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppInfo appInfo = this.apps.get(position);
            holder.appLabel.setText(appInfo.label);
            holder.packageName.setText(appInfo.packageName);
            // The uid is converted to a string, since setText with a plain int would be read as a
            // string resource id.
            holder.uid.setText(Integer.toString(appInfo.uid));

            return convertView;
        }

        /**
         * 放置App显示相关的Widget
         */
        private static class ViewHolder {

            final TextView appLabel;
            final TextView packageName;
            final TextView uid;

            ViewHolder(@NonNull View parent) {
                appLabel = (TextView) parent.findViewById(R.id.text_app_label);
                packageName = (TextView) parent.findViewById(R.id.text_package_name);
                uid = (TextView) parent.findViewById(R.id.text_uid);
            }
        }
    }

    /**
     * 页面切换时的缩放效果。
     */
    private static class ZoomPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // Scale is 1 − |position|: the centred page is full size, a page half-way off screen
            // (position 0.5 or −0.5) is at 0.5, and one fully off (±1) is at 0.
            float scale = position >= 0 ? 1 - position : 1 + position;
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    /**
     * AppInfo列表的排序比较器
     */
    private static class AppInfoComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareInfo((AppInfo) o1, (AppInfo) o2);
        }

        /**
         * Orders by uid ascending, then label, then package name, so apps sharing a uid sit
         * together in a fixed order. For o1.uid 10050 and o2.uid 10020 the result is 30, so o2
         * sorts first.
         */
        public int compareInfo(@NonNull AppInfo o1, @NonNull AppInfo o2) {
            int ret = o1.uid - o2.uid;
            if (ret == 0) {
                ret = o1.label.compareTo(o2.label);
                if (ret == 0) {
                    ret = o1.packageName.compareTo(o2.packageName);
                }
            }
            return ret;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_installed);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        AppTab[] tabs = loadApps();
        viewPager.setAdapter(new TabPagerAdapter(tabs));
        viewPager.setPageTransformer(false, new ZoomPageTransformer());
    }

    /**
     * 构造【通用】和【系统】标签各自的内容，并返回
     *
     * @return 让页面管理器所需的数据
     */
    private AppTab[] loadApps() {
        // Both tabs exist before the query, so every early return still gives the pager two pages.
        AppTab[] tabs = new AppTab[]{
                new AppTab(this, "General"),
                new AppTab(this, "System")
        };
        final PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> apps;
        // A RuntimeException from the package query is caught, and the empty tabs are returned
        // instead of failing onCreate.
        try {
            apps = pm.getInstalledApplications(0);
        } catch (RuntimeException e) {
            return tabs;
        }
        if (apps == null || apps.size() == 0) {
            return tabs;
        }
        List<AppInfo> listGeneral = new ArrayList<>(64);
        List<AppInfo> listSystem = new ArrayList<>(64);
        for (ApplicationInfo app : apps) {
            // loadLabel returns a CharSequence; it is converted once here so the comparator can
            // compare labels as strings.
            String label = app.loadLabel(pm).toString();
            AppInfo appInfo = new AppInfo(app.packageName, label, app.uid);
            // An app goes to General only when Utils.isInRange accepts its uid and FLAG_SYSTEM is
            // clear; every other app, including in-range system apps, lands in System.
            if (Utils.isInRange(app.uid) && ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
                listGeneral.add(appInfo);
            } else {
                listSystem.add(appInfo);
            }
        }
        AppInfoComparator comparator = new AppInfoComparator();
        Collections.sort(listGeneral, comparator);
        Collections.sort(listSystem, comparator);
        // Index 0 is General and index 1 is System, matching the order in which the tabs were
        // built.
        tabs[0].list.setAdapter(new AppListAdapter(this, listGeneral));
        tabs[1].list.setAdapter(new AppListAdapter(this, listSystem));
        return tabs;
    }

    /**
     * 选项卡页面管理器的数据来源 -- 针对每一页。
     * <p>每页除了标签还有【列表】。</p>
     */
    private static class AppTab {

        final String label;
        final ListView list;

        /**
         * The ListView is created with the tab, so the pager re-adds this one instance instead of
         * building new views.
         */
        AppTab(Context context, String label) {
            this.label = label;
            this.list = new ListView(context);
        }
    }

    /**
     * 选项卡的页面管理器
     */
    private static class TabPagerAdapter extends PagerAdapter {

        @NonNull
        private final AppTab[] tabs;

        private TabPagerAdapter(@NonNull AppTab[] tabs) {
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return this.tabs.length;
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            ListView list = this.tabs[position].list;
            // The list fills the pager page; destroyItem removes this same ListView so it can be
            // added again later.
            parent.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            container.removeView(this.tabs[position].list);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.tabs[position].label;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * 单个App的信息
     */
    private static class AppInfo {

        final String packageName;
        final String label;
        final int uid;

        AppInfo(String packageName, String label, int uid) {
            this.packageName = packageName;
            this.label = label;
            this.uid = uid;
        }
    }
}
