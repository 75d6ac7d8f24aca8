/*
 * Lists leftover package files found by LocalPackageScanner in two size-sorted sections, installed
 * then not installed, and deletes the ones the user selects. onCreate fills the shared
 * displayItems list that the adapter renders and totals the sizes that drive the header color. The
 * Clean button starts CleanPackagesTask, which deletes each selected file off the main thread,
 * publishes each removed index so the UI thread drops that row, and animates the header color
 * toward the remaining total. While the task runs the list intercepts touches and Back is ignored,
 * until a delayed reset after the task clears the intercept.
 */
package cn.valnetia.gamemaster.ui;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.DownloadListFile;
import cn.valnetia.gamemaster.data.LocalPackageScanner;
import cn.valnetia.gamemaster.data.PendingDeleteInfo;
import cn.valnetia.gamemaster.ui.adapter.app.CleanPackageAdapter;
import cn.valnetia.gamemaster.ui.adapter.app.RemoveItemAnimator;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.InterceptTouchRecyclerView;

import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.file.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ActivityCleanInstallPackages extends ActivityBase implements CleanPackageAdapter.ChangeListener
{

    /**
     * Holds the activity only through a weak reference so a running clean does not keep a closed
     * activity alive; each callback skips its work when the activity is gone.
     */
    private static class CleanPackagesTask extends AsyncTask<Void, Integer, Integer> {

        private WeakReference<ActivityCleanInstallPackages> activityRef;
        /**
         * Start value of the header animation: the full total, capped at 800 MB so the animation
         * never starts above the point where the header is fully dark.
         */
        private long batchBytes;
        /**
         * End value of the header animation: the total that will be left once every selected
         * package is gone.
         */
        private long remainingBytes;

        private CleanPackagesTask(ActivityCleanInstallPackages activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            ActivityCleanInstallPackages activity = this.activityRef.get();
            if (activity != null) {
                // Example: 1 GB listed with 400 MB selected gives batchBytes 800 MB and
                // remainingBytes 600 MB, so the header animates from dark into the middle-to-dark
                // blend.
                long total = activity.adapter.getTotalSize();
                if (total >= 838860800) {
                    total = 838860800;
                }
                this.batchBytes = total;
                this.remainingBytes = activity.adapter.getTotalSize() - activity.adapter.getSelectedSize();
                activity.cleanButton.setEnabled(false);
                // The intercept flag also makes onBackPressed ignore Back until the delayed reset
                // in onPostExecute clears it.
                activity.recyclerView.setIsIntercept(true);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ActivityCleanInstallPackages activity = this.activityRef.get();
            if (activity == null) {
                return null;
            }
            // The selection is taken as a sorted list of indices into displayItems and stored on
            // the activity; an empty selection ends the task with no changes.
            activity.selectedIndices = activity.adapter.getSortedSelection();
            if (activity.selectedIndices.size() == 0) {
                return null;
            }
            Iterator it = activity.selectedIndices.iterator();
            while (it.hasNext()) {
                // Read before onPackageRemoved runs, so it can be compared below with the total
                // read after it to detect crossing the 800 MB limit.
                long cleanSize = activity.adapter.getTotalSize();
                int index = ((Integer) it.next()).intValue();
                PendingDeleteInfo pi = (PendingDeleteInfo) activity.displayItems.get(index);
                // Packages flagged this way also have their line removed from the download list
                // file before the package file itself is deleted.
                if (pi.isNeedNotifyDownloadGameList()) {
                    DownloadListFile.removeLine(pi.getPackageName());
                }
                deletePackageFile(pi);
                activity.adapter.onPackageRemoved(index, pi);
                activity.packageList.remove(pi);
                it.remove();
                // Only the index is published; the row is removed from displayItems and the
                // adapter on the UI thread in onProgressUpdate.
                publishProgress(new Integer[]{Integer.valueOf(index)});
                // Start the header color animation once the total drops to 800 MB or below
                if (cleanSize <= 838860800 || (cleanSize >= 838860800 && activity.adapter.getTotalSize() <= 838860800 && !activity.isAnimating)) {
                    activity.isAnimating = true;
                    // Runs for 800 ms from batchBytes to remainingBytes; animateHeaderColor posts
                    // the animator to the UI thread, so it can be called from this background
                    // thread.
                    activity.animateHeaderColor(this.batchBytes, this.remainingBytes, 800);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ActivityCleanInstallPackages activity = this.activityRef.get();
            if (activity != null) {
                // Runs on the UI thread once per deleted package: refreshes the size label, tells
                // the adapter which position left, then drops the same index from displayItems.
                activity.totalSizeText.setText(FileUtils.formatSize(activity.adapter.getTotalSize()));
                activity.adapter.onPackageRemovedAt(values[0]);
                activity.displayItems.remove(values[0].intValue());
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            final ActivityCleanInstallPackages activity = this.activityRef.get();
            if (activity != null) {
                // The reset waits 800 ms, the same length as the header animation, before clearing
                // the selection, redrawing the list, emptying the button size and lifting the
                // touch intercept.
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.adapter.clearSelection();
                        activity.adapter.notifyDataSetChanged();
                        activity.cleanButton.setText(String.format(activity.cleanButtonFormat, new Object[]{""}));
                        activity.totalSizeText.setText(FileUtils.formatSize(activity.adapter.getTotalSize()));
                        activity.recyclerView.setIsIntercept(false);
                        // Clearing the flag lets the 800 MB crossing start an animation again in a
                        // later clean.
                        activity.isAnimating = false;
                        UiUtils.showToastRes(R.string.toast_clean_finished);
                    }
                }, 800);
            }
        }

        private void deletePackageFile(PendingDeleteInfo pi) {
            FileUtils.delete(new File(pi.getFilePath()));
        }
    }

    private CleanPackageAdapter adapter;
    private int topTintColor;

    private TextView totalSizeText;
    private Button cleanButton;
    private String cleanButtonFormat;

    /**
     * Set on the first Clean click; Back pressed before any clean reports a separate stat event.
     */
    private boolean cleanStarted;

    /**
     * Together with topTintColor these are the three header stops: tint up to 300 MB, middle at
     * 550 MB, dark from 800 MB; updateHeaderColor blends between them.
     */
    private int middleColor;
    private int darkColor;

    /**
     * Indices into displayItems chosen for deletion; the task removes each entry from this list as
     * its package is handled.
     */
    private List selectedIndices;
    /**
     * Scanner results; each deleted package is removed from this list by the task.
     */
    private List<PendingDeleteInfo> packageList;
    /**
     * Rows the adapter shows: the section marker strings and PendingDeleteInfo entries mixed in
     * one list, built by sortPackages.
     */
    private List<Object> displayItems;

    private View headerLayout;
    private InterceptTouchRecyclerView recyclerView;

    /**
     * True once a header animation has been started for the current clean; guards the crossing
     * check in doInBackground.
     */
    private boolean isAnimating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_install_package);
        this.headerLayout = findViewById(R.id.head_layout);
        this.totalSizeText = (TextView) findViewById(R.id.total_size);
        this.cleanButton = (Button) findViewById(R.id.btn_clean_packages);
        this.topTintColor = getResources().getColor(R.color.activity_clean_install_package_top_background_tint_color);
        this.darkColor = getResources().getColor(R.color.activity_clean_install_package_top_background_dark_color);
        this.middleColor = getResources().getColor(R.color.activity_clean_install_package_top_background_middle_color);
        this.cleanButtonFormat = getString(R.string.activity_clean_packages_button);
        this.cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatReporter.reportEvent(ActivityCleanInstallPackages.this.getApplicationContext(), StatReporter.StatEvent.OTHERS_CLEARUP_APK_CLICK_CLEARUP);
                ActivityCleanInstallPackages.this.cleanStarted = true;
                new CleanPackagesTask(ActivityCleanInstallPackages.this).executeOnExecutor(TaskExecutors.getExecutor(), new Void[0]);
            }
        });
        this.recyclerView = (InterceptTouchRecyclerView) findViewById(R.id.recycler_view);
        RemoveItemAnimator itemAnimator = new RemoveItemAnimator();
        itemAnimator.setRemoveDuration(300);
        this.recyclerView.setItemAnimator(itemAnimator);
        // Vertical list, not reversed.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        this.adapter = new CleanPackageAdapter(this);
        this.recyclerView.requestDisallowInterceptTouchEvent(false);
        this.packageList = LocalPackageScanner.getInstance().getResults();
        this.displayItems = new ArrayList<>();
        // The adapter is given the still-empty displayItems list; sortPackages fills that same
        // list and adds up the total, so the label and header below read the full total.
        this.adapter.setItems(this.displayItems);
        this.adapter.setListener(this);
        sortPackages(this.packageList);
        this.recyclerView.setAdapter(this.adapter);
        this.totalSizeText.setText(FileUtils.formatSize(this.adapter.getTotalSize()));
        // The initial color is set directly from the total, with no animation.
        updateHeaderColor((float) this.adapter.getTotalSize());
        findViewById(R.id.action_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCleanInstallPackages.this.onBackPressed();
            }
        });
    }

    private void animateHeaderColor(final long from, final long to, final long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Animates a byte value, not a color; each frame maps the current value to a color
                // through updateHeaderColor, so the header passes through the same stops a static
                // size would show.
                ValueAnimator animator = ValueAnimator.ofFloat(new float[]{(float) from, (float) to});
                animator.setDuration(duration);
                animator.setRepeatCount(0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        ActivityCleanInstallPackages.this.updateHeaderColor(((Float) valueAnimator.getAnimatedValue()).floatValue());
                    }
                });
                animator.start();
            }
        });
    }

    // Header and status bar color follow the total size: tint up to 300 MB, dark from 800 MB, blended in between
    private void updateHeaderColor(float sizeFloat) {
        if (sizeFloat <= 3.145728E8f) {
            StatusBarHelper.setStatusBarColor(this, this.topTintColor, 0);
            this.headerLayout.setBackgroundColor(this.topTintColor);
            return;
        }
        if (sizeFloat >= 8.388608E8f) {
            StatusBarHelper.setStatusBarColor(this, this.darkColor, 0);
            this.headerLayout.setBackgroundColor(this.darkColor);
            return;
        }
        int toColor;
        // The band between 300 MB and 800 MB is split at 550 MB into two 250 MB halves, each
        // blending from 0 to 1. Example: 430 MB gives (430 - 300) / 250 = 0.52 between tint and
        // middle; 700 MB gives 0.6 between middle and dark.
        if (sizeFloat <= 5.767168E8f) {
            toColor = this.middleColor;
            float factor = (sizeFloat - 3.145728E8f) / 2.62144E8f;
            StatusBarHelper.setStatusBarColor(this, blendColors(this.topTintColor, toColor, factor), 0);
            this.headerLayout.setBackgroundColor(blendColors(this.topTintColor, toColor, factor));
        } else {
            toColor = this.darkColor;
            float factor = (sizeFloat - 5.767168E8f) / 2.62144E8f;
            StatusBarHelper.setStatusBarColor(this, blendColors(this.middleColor, toColor, factor), 0);
            this.headerLayout.setBackgroundColor(blendColors(this.middleColor, toColor, factor));
        }
    }

    // Interpolates between two colors in HSV space
    public static int blendColors(int from, int to, float factor) {
        float[] hsv1 = new float[3];
        Color.colorToHSV(from, hsv1);
        float[] hsv2 = new float[3];
        Color.colorToHSV(to, hsv2);
        // Hue, saturation and value each move in a straight line; factor 0 returns from and 1
        // returns to. Hue is not wrapped around 360, so hue 20 to 220 at factor 0.5 gives 120.
        return Color.HSVToColor(new float[]{hsv1[0] - (hsv1[0] - hsv2[0]) * factor, hsv1[1] - (hsv1[1] - hsv2[1]) * factor, hsv1[2] - (hsv1[2] - hsv2[2]) * factor});
    }

    @Override
    public void onChanged() {
        long totalSize = this.adapter.getSelectedSize();
        // The button text comes from cleanButtonFormat with one argument: empty when nothing is
        // selected, otherwise the formatted selected size.
        if (this.adapter.getSelectedCount() == 0) {
            this.cleanButton.setText(String.format(this.cleanButtonFormat, new Object[]{""}));
            this.cleanButton.setEnabled(false);
            return;
        }
        this.cleanButton.setText(String.format(this.cleanButtonFormat, new Object[]{FileUtils.formatSize(totalSize)}));
        this.cleanButton.setEnabled(true);
    }

    private void sortPackages(List<PendingDeleteInfo> packages) {
        List<PendingDeleteInfo> installedPackages = new ArrayList();
        List<PendingDeleteInfo> uninstalledPackages = new ArrayList();
        for (PendingDeleteInfo pkg : packages) {
            CleanPackageAdapter cleanPackageAdapter = this.adapter;
            // Every package's size is added to the adapter's running total, so the total covers
            // installed and uninstalled packages alike.
            cleanPackageAdapter.setTotalSize(cleanPackageAdapter.getTotalSize() + pkg.getSize());
            if (pkg.isInstalled()) {
                installedPackages.add(pkg);
            } else {
                uninstalledPackages.add(pkg);
            }
        }
        // Larger packages first
        Comparator<PendingDeleteInfo> comparator = new Comparator<PendingDeleteInfo>() {
            @Override
            public int compare(PendingDeleteInfo o1, PendingDeleteInfo o2) {
                return compareSize(o1, o2);
            }

            public int compareSize(PendingDeleteInfo o1, PendingDeleteInfo o2) {
                // Sign tests on the difference return 1 when o2 is larger, so larger sizes come
                // first; equal sizes return 0 and keep their scan order because Collections.sort
                // is stable.
                if (o2.getSize() - o1.getSize() > 0) {
                    return 1;
                }
                if (o2.getSize() - o1.getSize() < 0) {
                    return -1;
                }
                return 0;
            }
        };
        Collections.sort(installedPackages, comparator);
        Collections.sort(uninstalledPackages, comparator);
        // Section markers for installed and uninstalled packages
        this.displayItems.add("install");
        // Both markers are always added, even for an empty section, so displayItems always has at
        // least two rows.
        if (installedPackages.size() > 0) {
            this.displayItems.addAll(installedPackages);
        }
        this.displayItems.add("uninstall");
        if (uninstalledPackages.size() > 0) {
            this.displayItems.addAll(uninstalledPackages);
        }
        // With the install marker at index 0, installed rows occupy indices 1 to this count.
        this.adapter.setInstallCount(installedPackages.size(), true);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the list intercepts touches, from the start of a clean until its
        // delayed reset; otherwise it opens ActivityClean with the extra_refresh_package_size
        // extra and finishes.
        if (!this.recyclerView.getIsIntercept()) {
            if (!this.cleanStarted) {
                StatReporter.reportEvent(getApplicationContext(), StatReporter.StatEvent.OTHERS_CLEARUP_APK_CLICK_BACK0);
            }
            UiUtils.startActivityWithFrom(this, ActivityClean.class, "extra_refresh_package_size");
            finish();
        }
    }
}
