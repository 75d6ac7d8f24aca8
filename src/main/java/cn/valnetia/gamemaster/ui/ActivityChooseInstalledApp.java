/*
 * Lists the apps installed on the device, leaving out system apps and this app itself, and lets
 * the user pick one to report through a submit button. onCreate hands the shared appList to the
 * adapter and then starts LoadAppsTask. The task shows a loading view with animated dots and fills
 * appList on a worker thread. It then shows the list, refreshes the adapter and stops the
 * animation. Tapping an item's submit button sends a stat event with the app's label and package
 * name and opens a success dialog.
 */
package cn.valnetia.gamemaster.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.FeedbackSuccessDialog;

import com.dalvolin.common.Utils;
import com.dalvolin.common.task.TaskExecutors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityChooseInstalledApp extends ActivityBase {

    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    /**
     * The adapter is given this same list object in onCreate and the loader appends to it, so
     * replacing the list later would detach it from what the RecyclerView shows.
     */
    private List<AppItem> appList = new ArrayList<>();

    private TextView loadingTextView;
    private View loadingView;
    private ValueAnimator animator;

    private String loadingText;

    /**
     * Holds the activity only through a weak reference, so a pending load does not keep a
     * destroyed activity alive; an AsyncTask can be executed once, and it is started only from
     * onCreate.
     */
    private LoadAppsTask loadTask = new LoadAppsTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_installed_app);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        loadingView = findViewById(R.id.loading_view);
        loadingText = getString(R.string.activity_choose_installed_app_loading);
        loadingTextView = (TextView) findViewById(R.id.tv_loading);
        adapter = new AppListAdapter(this);
        adapter.setItems(appList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // onPreExecute runs on this (UI) thread before the call returns, so the loading view is
        // visible before any work starts.
        loadTask.executeOnExecutor(TaskExecutors.getExecutor());
    }

    @Override
    protected void onDestroy() {
        // With cancel(true) the worker thread is interrupted and AsyncTask calls onCancelled
        // instead of onPostExecute, so the finished load never touches this destroyed activity's
        // views.
        loadTask.cancel(true);
        // animator stays null until startLoadingAnimation's runnable has run.
        if (animator != null) {
            animator.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds an endless int animator whose current value picks how many dots follow the loading
     * text; it is posted to the UI thread because the listener writes to a view.
     */
    private void startLoadingAnimation(final int fromValue, final int toValue, final long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animator = ValueAnimator.ofInt(fromValue, toValue);
                final String loadingText_1 = loadingText + ".";
                final String loadingText_2 = loadingText + ". .";
                final String loadingText_3 = loadingText + ". . .";
                // Repeats forever, so onPostExecute or onDestroy has to cancel it.
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setDuration(duration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // With the 0 to 4 range used here each cycle shows the text plain, then
                        // with one, two and three dots, then plain again at 4, so the wrap back to
                        // 0 looks seamless; any other value leaves the text unchanged.
                        int value = (int) animation.getAnimatedValue();
                        switch (value) {
                            case 0:
                                loadingTextView.setText(loadingText);
                                break;
                            case 1:
                                loadingTextView.setText(loadingText_1);
                                break;
                            case 2:
                                loadingTextView.setText(loadingText_2);
                                break;
                            case 3:
                                loadingTextView.setText(loadingText_3);
                                break;
                            case 4:
                                loadingTextView.setText(loadingText);
                                break;
                            default:
                                break;
                        }
                    }
                });
                animator.start();
            }
        });
    }

    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<ActivityChooseInstalledApp> activityRef;

        private LoadAppsTask(ActivityChooseInstalledApp activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            ActivityChooseInstalledApp activity = activityRef.get();
            if (activity != null) {
                activity.loadingView.setVisibility(View.VISIBLE);
                // One full dot cycle every 1200 ms.
                activity.startLoadingAnimation(0, 4, 1200L);
                activity.recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityChooseInstalledApp activity = activityRef.get();
            // The activity may already be collected; the task then finishes without loading.
            if (activity == null) {
                return null;
            }
            String myPackagename = activity.getPackageName();
            PackageManager pkgManager = activity.getPackageManager();
            if (pkgManager == null) {
                return null;
            }
            List<ApplicationInfo> installedInfoList;
            // Flags 0 asks for no extra metadata; if the call throws, the load ends with nothing
            // added and onPostExecute shows the empty list.
            try {
                installedInfoList = pkgManager.getInstalledApplications(0);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }

            if (installedInfoList == null || installedInfoList.isEmpty()) {
                return null;
            }

            // An app must pass the Utils.isInRange uid check, lack FLAG_SYSTEM, differ from this
            // package and have a non-empty label and package name to become an item.
            for (ApplicationInfo info : installedInfoList) {
                if (!Utils.isInRange(info.uid)) {
                    continue;
                }
                // Updated system apps also keep FLAG_SYSTEM, so they are skipped as well.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                if (Utils.safeEquals(myPackagename, info.packageName)) {
                    continue;
                }
                String name = info.loadLabel(pkgManager).toString();
                Drawable icon = null;
                // If decoding the icon runs out of memory the app is still listed with a null
                // icon, and bind then shows the adapter's default icon.
                try {
                    icon = info.loadIcon(pkgManager);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(info.packageName)) {
                    AppItem item = new AppItem(info.packageName, name, icon);
                    // Writes straight into the list the adapter displays; the adapter only learns
                    // of the new rows in onPostExecute.
                    activity.appList.add(item);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            ActivityChooseInstalledApp activity = activityRef.get();
            if (activity != null) {
                // The list is shown and refreshed before the loading view is hidden, and
                // cancelling the animator ends the otherwise infinite dot loop.
                activity.recyclerView.setVisibility(View.VISIBLE);
                activity.adapter.notifyDataSetChanged();
                activity.animator.cancel();
                activity.loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Untyped adapter: it only creates AppViewHolder instances, so onBindViewHolder casts each
     * holder to that type.
     */
    private static class AppListAdapter extends RecyclerView.Adapter {

        private List<AppItem> items;
        private Drawable defaultIcon;
        private Activity activity;

        public AppListAdapter(Activity activity) {
            this.activity = activity;
            // Placeholder drawn for items whose icon is null.
            defaultIcon = activity.getResources().getDrawable(R.drawable.game_list_loading_icon);
        }

        public void setItems(List<AppItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The third argument is false because the RecyclerView attaches the row itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_installed_apk, parent, false);
            return new AppViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((AppViewHolder) holder).bind(items.get(position), defaultIcon, activity);
        }

        @Override
        public int getItemCount() {
            // items must be set before the RecyclerView asks for a count; onCreate calls setItems
            // before setAdapter.
            return items.size();
        }
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView nameView;
        public Button submitButton;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_app_name);
            this.submitButton = (Button) itemView.findViewById(R.id.bt_submit);
        }

        /**
         * Holders are reused for different rows, so the icon, text and click listener are all
         * reset on every bind.
         */
        public void bind(final AppItem item, Drawable loadingIcon, final Activity activity) {
            if (item.getIcon() != null) {
                iconView.setImageDrawable(item.getIcon());
            } else {
                iconView.setImageDrawable(loadingIcon);
            }
            nameView.setText(item.getLabel());
            // The listener captures this bind's item, so a reused holder reports the app it
            // currently shows.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> map = new HashMap<>(1);
                    // The reported value is the label, two spaces, then the package name, for
                    // example "Maps  com.example.maps".
                    map.put("upload", item.label + "  " + item.packageName);
                    StatReporter.reportEventWithMap(submitButton.getContext(), StatReporter.StatEvent.GAME_LIST_SEARCH_TELLUS_SELECTAPP_SUBMIT_CLICK, map);
                    final FeedbackSuccessDialog dialog = new FeedbackSuccessDialog(activity);
                    // The confirm button only dismisses the dialog.
                    dialog.setConfirmButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setTitleText(R.string.dialog_feedback_success_title);
                    dialog.setSecondTitle(R.string.dialog_feedback_success_seccond_title);
                    dialog.show();
                }
            });
        }
    }

    /**
     * One row of the list; icon may be null when loading it failed, and the click handler reads
     * the fields directly rather than through the getters.
     */
    static class AppItem {

        String packageName;
        String label;
        Drawable icon;

        public AppItem(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }

        public String getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }
    }
}
