/*
 * Hosts the debug screen, a ViewPager whose adapter builds one fragment per entry in a fixed
 * eight-entry table. Each tab is titled with its one-based number unless the entry gives a name.
 * showTestPage jumps straight to one of the last two pages by offsetting its argument.
 */
package cn.valnetia.gamemaster.debugger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.debugger.fragment.NoticeAccelFragment;
import cn.valnetia.gamemaster.debugger.fragment.PingFragment;

/**
 * 调试界面的Activity
 */
public class ActivityDebugMain extends FragmentActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_main);
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new DebugPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Shows a test page: 1 the accel-result notice (page 7), 2 the ping console (page 8).
     */
    void showTestPage(int test) {
        // Pages are zero-based, so test 1 gives index 6 (NoticeAccelFragment) and test 2 gives
        // index 7 (PingFragment); the offset must change if entries are added before them in the
        // table.
        viewPager.setCurrentItem(5 + test);
    }

    private static class DebugPagerAdapter extends FragmentPagerAdapter {

        /**
         * Order here fixes both tab order and the indexes used by showTestPage; each class needs a
         * public no-argument constructor because getItem instantiates it by reflection.
         */
        private final static PageInfo[] pages = new PageInfo[] {
                new PageInfo(FragmentDebug00.class),
                new PageInfo(FragmentDebug01.class),
                new PageInfo(FragmentDebug02.class),
                new PageInfo(FragmentDebug03.class),
                new PageInfo(FragmentDebug04.class, "Qos"),
                new PageInfo(FragmentDebug05.class),
                new PageInfo(NoticeAccelFragment.class),
                new PageInfo(PingFragment.class)
        };

        public DebugPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PageInfo pi = pages[position];
            try {
                // Any reflection failure is printed and yields null instead of a fragment.
                return pi.fragmentClass.getConstructor().newInstance();
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            PageInfo pi = pages[position];
            // Untitled entries show their one-based position padded to two digits, so position 0
            // reads "01"; the fifth entry shows "Qos" instead of "05".
            return pi.title == null ? String.format("%02d", position + 1) : pi.title;
        }

        private static class PageInfo {
            public final Class<? extends Fragment> fragmentClass;
            public final String title;

            public PageInfo(Class<? extends Fragment> clazz) {
                this(clazz, null);
            }

            public PageInfo(Class<? extends Fragment> clazz, String title) {
                this.fragmentClass = clazz;
                this.title = title;
            }

        }
    }
}
