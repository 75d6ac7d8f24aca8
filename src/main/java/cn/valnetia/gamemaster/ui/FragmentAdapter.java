/*
 * Feeds the main screen's pager from a ready map of position to fragment and keeps the fragment
 * the pager last made primary, so callers can reach the page on screen; until the pager first
 * reports one, the fragment at the initial position counts as current.
 */
package cn.valnetia.gamemaster.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * The pages of the main screen, one fragment per position, and which of them is current.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private final SparseArray<Fragment> fragments;
    private final ActivityMain activity;
    @Nullable
    private Fragment currentFragment;

    /**
     * @param initialPosition the page shown first; it counts as current until the pager says
     *                        otherwise
     */
    public FragmentAdapter(FragmentManager fm, @NonNull SparseArray<Fragment> fragments, int initialPosition,
                           @NonNull ActivityMain activity) {
        super(fm);
        this.fragments = fragments;
        this.activity = activity;
        this.currentFragment = fragments.get(initialPosition);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions are used as keys and getCount is the map's size, so the keys must run from 0
        // to size-1; a missing key gives null.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // Only Fragment objects are kept, so anything else leaves the previous page current.
        if (object instanceof Fragment) {
            currentFragment = (Fragment) object;
        }
    }

    @Nullable
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public ActivityMain getActivity() {
        return activity;
    }
}
