/*
 * Wraps the version-query library for the app. One shared checker per app id runs queries against
 * the running version name and code, caches the last non-null answer in lastResult, and turns that
 * answer into an optional update dialog. start is the only place a query begins: queryVersion
 * forwards to it, and checkUpdate calls it each time. The dialog's later button writes into the
 * lazily opened VersionStore, which every query is given.
 */
package cn.valnetia.gamemaster;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.versions.VersionQuery;
import com.dalvolin.versions.VersionStore;
import com.dalvolin.versions.VersionTask;

/**
 * 版本检查
 * <p>
 * Asks the portal (VersionQuery) for the newest version of this build's channel and keeps the
 * last answer, so the settings page can offer the update. Versions the user put off are recorded
 * in a VersionStore and not offered again.
 */
public class VersionChecker {

    /** The running version; the query compares against it. */
    static final String VERSION_NAME = "5.2.10.9";
    static final int VERSION_CODE = 390;

    /**
     * Replaced by every create call; getInstance builds one only when none exists.
     */
    private static VersionChecker instance;

    private final String appId;
    @Nullable
    private final ConnectionType connectionType;
    /**
     * Opened on first need by getStore, and stays null while no storage directory exists.
     */
    @Nullable
    private VersionStore store;
    /**
     * The answer of the most recent successful query, written from the query callback and read by
     * checkUpdate.
     */
    @Nullable
    private VersionTask.Result lastResult;

    private VersionChecker(@NonNull String appId, @Nullable ConnectionType connectionType) {
        this.appId = appId;
        this.connectionType = connectionType;
    }

    /**
     * The checker of the app id; it also becomes the shared instance.
     */
    public static synchronized VersionChecker create(@NonNull Context context, @NonNull String appId,
                                                     @Nullable ConnectionType connectionType) {
        // A later create replaces the checker that getInstance returns, so callers holding an
        // older instance keep their own lastResult.
        instance = new VersionChecker(appId, connectionType);
        return instance;
    }

    /**
     * The shared checker, made for the app id of the SDK config when none was created.
     */
    public static synchronized VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker(AppSettings.getSdkConfig().getAppId(),
                    com.dalvolin.common.network2.NetworkInfoProvider.getNetworkInfo());
        }
        return instance;
    }

    /**
     * Starts a query; listener gets the result (null on failure) on the main thread.
     */
    public void start(@Nullable final VersionQuery.QueryListener listener) {
        // getStore() passes null while no storage directory is available.
        VersionQuery.query(null, connectionType, getStore(), appId, VERSION_NAME, VERSION_CODE,
                new VersionQuery.QueryListener() {
                    @Override
                    public void onQueryResult(VersionTask.Result result, int httpStatus) {
                        // A null answer from a failed query is still passed to listener, but it
                        // does not replace lastResult.
                        if (result != null) {
                            lastResult = result;
                        }
                        if (listener != null) {
                            listener.onQueryResult(result, httpStatus);
                        }
                    }
                });
    }

    public void queryVersion(@Nullable VersionQuery.QueryListener listener) {
        start(listener);
    }

    /**
     * Offers the update found by the last query.
     *
     * @param showDialog shows the update dialog when there is an update
     * @param forceOnly  only a forced update counts
     * @return true when there is an update to offer; a new query is started either way
     */
    public boolean checkUpdate(@NonNull final Activity activity, boolean showDialog, boolean forceOnly) {
        // The answer is read before the new query starts, so this call decides on the previous
        // query's answer, and the new one serves the next call. Right after launch, with no answer
        // yet, the result is false.
        final VersionTask.Result result = lastResult;
        start(null);
        // For example, with hasUpdate true and forceUpdate false, the result is false when
        // forceOnly is true and true otherwise.
        if (result == null || !result.hasUpdate || (forceOnly && !result.forceUpdate)) {
            return false;
        }
        // With showDialog false or the activity gone, true is still returned without any dialog.
        if (showDialog && !UiUtils.isActivityGone(activity)) {
            showUpdateDialog(activity, result);
        }
        return true;
    }

    private void showUpdateDialog(@NonNull final Activity activity, @NonNull final VersionTask.Result result) {
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(activity.getString(R.string.dialog_update_title, result.latestVersion));
        if (!TextUtils.isEmpty(result.description)) {
            dialog.setMessage(result.description);
        }
        dialog.setPositiveButton(R.string.dialog_update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // With an empty download URL, the update button does nothing beyond its default
                // action.
                if (!TextUtils.isEmpty(result.downloadUrl)) {
                    UiUtils.openUrl(activity, result.downloadUrl);
                }
            }
        });
        // A forced update gets no later button and is made non-cancelable, so the update button is
        // the only choice offered.
        if (!result.forceUpdate) {
            dialog.setNegativeButton(R.string.dialog_update_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Put off: this version is not offered again.
                    VersionStore versionStore = getStore();
                    if (versionStore != null) {
                        // The entry is keyed by app id with the version name and code, which the
                        // store receives on the next query.
                        versionStore.add(appId, result.latestVersion, result.latestVersionCode);
                    }
                }
            });
        } else {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    @Nullable
    private VersionStore getStore() {
        // Retried on every call until a storage directory exists, then created once and kept.
        if (store == null && StorageDirs.getDir() != null) {
            store = new VersionStore(StorageEntries.fromFile(StorageDirs.getFile("version_store")));
        }
        return store;
    }
}
