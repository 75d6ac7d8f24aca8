/*
 * Installs a downloaded game when addGame fires, choosing the route by file suffix. A plain .apk
 * goes to the system installer. An .apk whose folder also holds an Android entry first copies OBB
 * data to external storage on a background ObbCopyTask. An .xapk is unpacked on a background
 * XapkExtractTask, and an .apks bundle goes through ApksInstaller. Each step sets the game's
 * status and reports its ordinal to DownloadErrorReporter, and an optional GameViewHolder can show
 * unzipping in place. The activity sits in a static weak reference that each constructor call
 * replaces, and packages handed to the system installer are collected in a static pending list.
 */
package cn.valnetia.gamemaster.addgame;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.apksinstaller.core.ApksInstaller;
import cn.valnetia.gamemaster.apksinstaller.installer.rootless.RootlessApksInstaller;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.dialog.AppDialog;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.security.RomUtils;
import cn.valnetia.gamemaster.ui.ActivitySearchGame;
import cn.valnetia.gamemaster.ui.adapter.gamelist.DownloadProgressHolder;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameViewHolder;
import cn.valnetia.gamemaster.ui.gamelist.FragmentAllGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentMyGameList;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.MaterialHeader;
import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallManager extends BaseInstallHandler {

    /**
     * This field is static, so all instances share it and the newest constructor call wins.
     * installApks and the ObbCopyTask dialog use this activity, and they do nothing once it has
     * been collected.
     */
    @Nullable
    private static WeakReference<Activity> activityRef = null;

    /**
     * When set, addGame installs this file directly and accepts only .apk and .apks; when null,
     * addGame asks DisplayGameListManager for the game's download path instead.
     */
    @Nullable
    private File apkFile;

    public void setApkFile(@Nullable File apkFile) {
        this.apkFile = apkFile;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    /**
     * Forwarded unchanged to ObbCopyTask as its silent argument, where true skips the unpacking
     * dialog and only reports UNZIPING.
     */
    private boolean showDialog;

    /**
     * When set, this view holder shows the unzipping state; when null, the state goes to
     * DownloadErrorReporter instead.
     */
    @Nullable
    private GameViewHolder listener;

    public InstallManager(@NonNull Activity activity) {
        super();
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Holds package names handed to the system installer by installFromFile, with no duplicates.
     * The getter returns this same list object, so callers share and can change it.
     */
    private static List<String> pendingInstallPackages = new ArrayList<>();
    @NonNull
    public static List<String> getPendingInstallPackages() {
        return pendingInstallPackages;
    }

    @Override
    public void addGame(@NonNull Context context, @NonNull DisplayGame game) {
        final DisplayGameListManager gamesManager = DisplayGameListManager.getInstance();
        // On the direct-file path the status is set to INSTALL and marked installing before the
        // file is checked. If the file is missing, or its suffix is neither .apk nor .apks, the
        // game stays in INSTALL and nothing is launched.
        if (apkFile != null) {
            refreshGameList();
            reportUpdateResult("succeed", context, game);
            // Catching RuntimeException here keeps ActiveDownloadRegistry.notifyChanged running
            // even if an install step throws.
            try {
                game.setGameStatus(DisplayGame.GameStatus.INSTALL);
                ActiveDownloadRegistry.markInstalling(game.getPackageName());
                DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
                if (apkFile.exists()) {
                    if (apkFile.getName().endsWith(".apk")) {
                        // No permission helper is passed here, so an .apk that sits beside an
                        // Android folder goes straight to OBB copying without an
                        // install-permission check.
                        installApk(context, apkFile, game, null);
                    } else if (apkFile.getName().endsWith(".apks")) {
                        installApks(game, apkFile);
                    }
                }

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            ActiveDownloadRegistry.notifyChanged(context);
        } else {
            // On the download-path route, a null path means no list refresh and no install.
            String downloadPath = gamesManager.getDownloadPath(context, game);
            if (downloadPath != null) {
                refreshGameList();
                if (downloadPath.endsWith(".apk")) {
                    // .apk downloads pass a permission helper. When an OBB copy is needed and
                    // install permission is missing, the helper requests permission and the copy
                    // is not started in this call.
                    installApk(context, new File(downloadPath), game, new InstallPermissionHelper());
                } else if (downloadPath.endsWith(".xapk")) {
                    // .xapk follows the same rule: the extract task starts only when no install
                    // permission is needed. Otherwise only the permission request is made.
                    InstallPermissionHelper permissionHelper = new InstallPermissionHelper();
                    if (permissionHelper.needsInstallPermission()) {
                        permissionHelper.requestInstallPermission();
                    } else {
                        new XapkExtractTask(context, game, listener).executeOnExecutor(TaskExecutors.getExecutor(),
                                downloadPath);
                    }
                } else if (downloadPath.endsWith(".apks")) {
                    // .apks bundles skip the permission helper. Any other suffix ends with only
                    // the list refresh done.
                    installApks(game, new File(downloadPath));
                }
            }
        }
    }

    @Override
    public void onDestroy() {

    }

    /**
     * The route depends on whether the APK's folder contains an entry named Android. For example,
     * /sdcard/dl/game.apk next to /sdcard/dl/Android goes through ObbCopyTask, and without that
     * entry it is installed directly.
     */
    private void installApk(Context context,
                            File apkPath,
                            DisplayGame game,
                            InstallPermissionHelper permissionHelper) {
        if (findAndroidDir(apkPath) != null) {
            if (permissionHelper != null && permissionHelper.needsInstallPermission()) {
                permissionHelper.requestInstallPermission();
            } else {
                // The OBB source path is built from the parent folder, not from the found entry.
                // ObbCopyTask lists this folder, and if it is missing or empty the task returns
                // before installing.
                String obbFile = String.format("%s/Android/obb", apkPath.getParent());
                new ObbCopyTask(context, game, listener, showDialog)
                        .executeOnExecutor(TaskExecutors.getExecutor(), obbFile, apkPath.getAbsolutePath());
            }

        } else {
            installFromFile(context, apkPath, game);
        }
    }

    /**
     * Returns the first entry in the APK's parent folder whose name is exactly Android; the check
     * is case-sensitive and the entry may be a file or a directory. Returns null when there is no
     * parent, the folder can't be listed, or no entry matches.
     */
    private File findAndroidDir(@NonNull File apk) {

        String localPath = apk.getParent();
        if (localPath == null) {
            return null;
        }
        File[] listFile = new File(localPath).listFiles();

        if (listFile == null) {
            return null;
        }

        File androidDir = null;
        for (File file : listFile) {
            String path = file.getName();
            if (path.equals("Android")) {
                androidDir = file;
                break;
            }
        }
        return androidDir;
    }

    /**
     * Runs only while the stored activity is alive, and one bundle session at a time. If
     * RootlessApksInstaller already has a session, a toast is shown and the game's status is left
     * unchanged.
     */
    private void installApks(DisplayGame game, File apkfiel) {
        if (activityRef != null) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                RootlessApksInstaller installerDao = RootlessApksInstaller.getInstance(activity);
                if (installerDao.getCurrentSession() != null) {
                    UiUtils.showToastRes(R.string.other_apks_installing_remind);
                    return;
                }
                // The status becomes UNZIPING before installing. A view holder displays this
                // itself; without one, the status is reported so lists can update from
                // DownloadErrorReporter.
                game.setGameStatus(DisplayGame.GameStatus.UNZIPING);
                if (listener != null) {
                    listener.showUnzipping();
                } else {
                    DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
                }
                ApksInstaller apksInstaller = new ApksInstaller(activity.getApplication());
                apksInstaller.setCallback(new ApksInstaller.Callback() {
                    @Override
                    public void onStart() {
                        // do nothing
                    }

                    @Override
                    public void onSuccess() {
                        reportResult(activity, "complete");
                        // ADDED is also reported to DownloadErrorReporter so other lists see it; only a
                        // still-open ActivitySearchGame is refreshed.
                        game.setGameStatus(DisplayGame.GameStatus.ADDED);
                        DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
                        game.setInstallApksWork(false);
                        if (!UiUtils.isActivityGone(activity)) {
                            if (activity instanceof ActivitySearchGame) {
                                ((ActivitySearchGame) activity).refreshGameList();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message, int errorType) {
                        // On failure the game goes back to INSTALL and the apks-work flag is
                        // cleared, just as on success, before the "failed" result is reported.
                        game.setGameStatus(DisplayGame.GameStatus.INSTALL);
                        DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
                        game.setInstallApksWork(false);
                        reportResult(activity, "failed");
                        if (!UiUtils.isActivityGone(activity)) {
                            // MIUI with errorType 1 enables the retry button in the fragment
                            // GameListFactory returns for index 2. Below API 23 only a
                            // not-supported toast appears and the message is skipped. On API 23
                            // and later, an "error" result is reported and the developer-options
                            // dialog opens before the message toast.
                            if (RomUtils.RomType.MIUI.equals(RomUtils.getRomType()) && errorType == 1) {
                                FragmentGameList fragmentMyGameList = GameListFactory.getFragment(2);
                                if (fragmentMyGameList != null
                                        && fragmentMyGameList instanceof FragmentMyGameList) {
                                    ((FragmentMyGameList) fragmentMyGameList).setupRetryButton();
                                }
                                if (android.os.Build.VERSION.SDK_INT < 23) {
                                    UiUtils.showToast(activity.getString(R.string.apks_install_not_support));
                                    return;
                                } else {
                                    reportResult(activity, "error");
                                    showDeveloperOptionDialog(activity);
                                }
                            }
                            if (message != null) {
                                UiUtils.showToast(message);
                            }
                        }
                    }
                });
                // The callbacks capture this activity and game, so their results still apply to
                // them even if activityRef is replaced later.
                apksInstaller.install(activity, apkfiel);
            }
        }
    }

    /**
     * Both buttons report under the APKS_INSTALLATION_ERROR_PROMPT event, labelled developerOption
     * or cancel.
     */
    private void showDeveloperOptionDialog(final Activity activity) {
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(R.string.dialog_installer_error_title);
        dialog.setMessage(R.string.dialog_develop_des);
        dialog.setPositiveButton(R.string.dialog_develop_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If starting the development-settings screen throws, the exception is caught and
                // a toast is shown instead.
                try {
                    StatReporter.reportEventWithLabel(activity,
                            StatReporter.StatEvent.APKS_INSTALLATION_ERROR_PROMPT, "developerOption");
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                } catch (Exception e) {
                    UiUtils.showToastRes(R.string.develop_not_open);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StatReporter.reportEventWithLabel(activity,
                        StatReporter.StatEvent.APKS_INSTALLATION_ERROR_PROMPT, "cancel");
            }
        });
        dialog.show();
    }

    /**
     * 上报安装apks的结果
     *
     * @param result  "complete"
     *                "failed"
     *                "error"
     */
    private void reportResult(Context context, String result) {
        // The map is sized for one entry because the event carries only the result key.
        Map<String, String> eventMap = new HashMap<>(1);
        eventMap.put("result", result);
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.APKS_INSTALLATION, eventMap);
    }

    private void refreshGameList() {
        // Does nothing when GameListFactory has no all-games fragment.
        FragmentAllGameList fragmentGameList = GameListFactory.getAllGameList();
        if (fragmentGameList != null) {
            fragmentGameList.refreshOnVisible();
        }
    }

    /**
     * InstallLauncher sets this only when it has a view holder. addGame and installApks pass it on
     * to XapkExtractTask and ObbCopyTask.
     */
    public void setListener(GameViewHolder listener) {
        this.listener = listener;
    }

    /**
     * Unpacks an .xapk off the main thread and installs the APK it yields. The context is held
     * weakly, and when it is gone onPreExecute skips all UI work.
     */
    private static class XapkExtractTask extends AsyncTask<String, Void, Void> {

        @NonNull
        private final WeakReference<Context> contextRef;

        private DisplayGame game;

        @Nullable
        private GameViewHolder listener;

        private XapkExtractTask(@NonNull Context context,
                                @NonNull DisplayGame game,
                                @Nullable GameViewHolder listener) {
            super();
            this.contextRef = new WeakReference<>(context);
            this.game = game;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            Context context = contextRef.get();
            if (context != null) {
                // With a view holder, the holder shows unzipping but the game's status is not
                // changed. Without one, the status becomes UNZIPING, is reported, and all lists
                // refresh.
                if (listener != null) {
                    listener.showUnzipping();
                } else {
                    game.setGameStatus(DisplayGame.GameStatus.UNZIPING);
                    DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
                    GameListFactory.refreshAll();
                }
                super.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(String... fromFile) {
            try {
                // The result of cleanAndFindApk goes straight to installFromFile, which returns
                // without installing if that result or the context is null.
                File xapkDir = DisplayGameListManager.cleanAndFindApk(new File(fromFile[0]));
                installFromFile(contextRef.get(), xapkDir, game);
            } catch (IOException e) {
                // An IOException is turned into an empty progress update so that the failure toast
                // is shown on the main thread.
                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            UiUtils.showToastRes(R.string.toast_unzip_failed);
        }
    }

    /**
     * This is the last step of the .apk, OBB and .xapk routes. It adds the package to the pending
     * list once, sets and reports INSTALL, then passes the file to UiUtils.installApk with the
     * application context. A null context or file returns with nothing changed.
     */
    private static void installFromFile(Context context, File apkFile, @NonNull DisplayGame game) {
        if (context == null || apkFile == null) {
            return;
        }
        if (!pendingInstallPackages.contains(game.getPackageName())) {
            pendingInstallPackages.add(game.getPackageName());
        }
        game.setGameStatus(DisplayGame.GameStatus.INSTALL);
        DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
        UiUtils.installApk(context.getApplicationContext(), apkFile);
    }

    /**
     * Copies OBB folders into shared storage and then installs the APK. It publishes code 1 when a
     * copy begins and code 0 when copying throws an IOException. showProgressStep turns these
     * codes into status reports, a dialog or a toast on the main thread.
     */
    public static class ObbCopyTask extends AsyncTask<String, Integer, Void> {
        private DisplayGame game;

        private AppDialog progressDialog;

        @NonNull
        private final WeakReference<Context> contextRef;

        private boolean silent;

        @Nullable
        private GameViewHolder listener;

        public ObbCopyTask(@NonNull Context context,
                           DisplayGame game,
                           GameViewHolder listener,
                           boolean silent) {
            super();
            this.contextRef = new WeakReference<>(context);
            this.game = game;
            this.listener = listener;
            this.silent = silent;
        }

        /**
         * @param strings 中strings[0]是obb目录，strings[1]是apk目录
         */
        @Override
        protected Void doInBackground(String... strings) {
            try {
                if (contextRef.get() != null) {
                    File obbDir = new File(strings[0]);
                    File[] obbFiles = obbDir.listFiles();

                    if (obbFiles == null || obbFiles.length == 0) {
                        return null;
                    }
                    // Each folder lands under the external storage root; for example, a source
                    // folder named com.game goes to <external>/Android/obb/com.game.
                    String descDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    //obb+apk
                    for (File obb : obbFiles) {
                        String descPath = String.format("%s%s%s", descDir,
                                "/Android/obb/", obb.getName());
                        long sourceSize = FileUtils.getSize(obb.getAbsolutePath());
                        // A folder is copied when its source size is zero or less, or differs from
                        // the destination size. Equal positive sizes count as already copied, so a
                        // rerun skips that folder.
                        if (sourceSize <= 0 || sourceSize != FileUtils.getSize(descPath)) {
                            // Code 1 is published before each copy, so several requests may
                            // arrive. showProgressStep builds a dialog only when none is showing.
                            publishProgress(1);
                            FileUtils.copyDirectory(obb.getAbsolutePath(), descPath + File.separator);
                        }
                    }

                    File apkFile = new File(strings[1]);

                    // The APK is installed only after every folder is handled. If an IOException
                    // occurs, code 0 is published and nothing is installed; a RuntimeException
                    // also skips installing but shows nothing.
                    installFromFile(contextRef.get(), apkFile, game);
                }
            } catch (IOException e) {
                publishProgress(0);
            } catch (RuntimeException e) {
                // 忽略运行时异常
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissDialog(aVoid);
        }

        /**
         * 当进度更新的时候调用
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            showProgressStep(values);
        }

        protected void dismissDialog(Void... aVoid) {
            // Dismissal depends on the static activityRef, so the dialog is closed only while the
            // newest manager's activity is still alive.
            if (activityRef != null && !UiUtils.isActivityGone(activityRef.get())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        protected void showProgressStep(Integer... values) {
            // Code 0 means the copy failed. The user sees a toast, the status goes back to
            // INSTALL, and the download is paused if the holder is a DownloadProgressHolder.
            if (values[0] == 0) {
                UiUtils.showToastRes(R.string.toast_unzip_failed);
                game.setGameStatus(DisplayGame.GameStatus.INSTALL);
                DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
                if (listener != null && listener instanceof DownloadProgressHolder) {
                    ((DownloadProgressHolder) listener).pauseUserDownload();
                }
                return;
            }
            // Code 1 means a copy started. In silent mode only UNZIPING is reported. Otherwise a
            // DownloadProgressHolder shows unzipping, and any other holder, or no holder, falls
            // back to a waiting dialog on the stored activity.
            if (values[0] == 1) {
                // 静默模式下不显示解压提示
                if (silent) {
                    game.setGameStatus(DisplayGame.GameStatus.UNZIPING);
                    DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
                    return;
                }
                if (listener != null && listener instanceof DownloadProgressHolder) {
                    listener.showUnzipping();
                } else if (activityRef != null) {
                    final Activity activity = activityRef.get();
                    if (!UiUtils.isActivityGone(activity)
                            && (progressDialog == null || !progressDialog.isShowing())) {
                        View dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_waiting, null);
                        TextView text = (TextView) dialogView.findViewById(R.id.text_waiting);
                        text.setText(activity.getString(R.string.Dialog_unpacking_file));
                        MaterialHeader header = (MaterialHeader) dialogView.findViewById(R.id.animation_layout);
                        header.initColors(activity, R.array.refresh_colors, R.color.color_game_9);
                        header.onUIRefreshBegin(null);
                        progressDialog = new AppDialog(activity, R.style.PayWaitingDialogTheme);
                        progressDialog.setContentView(dialogView);
                        // The user can't dismiss the dialog; only onPostExecute closes it, through
                        // dismissDialog.
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                }
            }
        }
    }
}
