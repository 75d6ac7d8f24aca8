package cn.valnetia.gamemaster.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.security.RomUtils;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides utility methods to manage Permissions.
 *
 * Preconditions :
 * - must call {@code onRequestPermissionsResult()} in {@code Activity#onRequestPermissionsResult}
 *
 */
public class PermissionManager {

    private static final String TAG = "if";

    private static PermissionManager instance;

    /**
     * Permissions handed to the OS and not yet answered. Filled in requestPermissions, emptied in
     * onRequestPermissionsResult.
     */
    private final Set<String> pendingRequests;
    /**
     * Names this SDK's Manifest.permission declares. Names outside this set are treated as not
     * found, and isPermissionGranted counts them as granted.
     */
    private final Set<String> manifestPermissions;
    /**
     * Requests awaiting answers, in registration order. An entry leaves when its handleResult
     * returns true or when it is null.
     */
    private final List<PermissionRequest> callbacks;

    public static PermissionManager getInstance() {
        if (null == instance) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Construction reads Manifest.permission by reflection once, so later lookups are set queries.
     */
    private PermissionManager() {
        super();
        this.pendingRequests = new HashSet<>(1);
        this.manifestPermissions = new HashSet<>(1);
        this.callbacks = new ArrayList<>(1);

        loadManifestPermissions();
    }

    private synchronized void loadManifestPermissions() {
        // The fields are static, so the argument given to field.get is ignored and each call reads
        // the constant's value.
        Field[] fields = Manifest.permission.class.getFields();
        for (Field field : fields) {
            // Only the static constants are permissions; a test host adds an instance field.
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            String fieldName = null;
            try {
                fieldName = (String) field.get("");
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Could not access field", e);
            }
            manifestPermissions.add(fieldName);
        }

    }

    /**
     * Keep track of the {@code PermissionRequest} to trigger once all permissions are granted.
     */
    private synchronized void registerCallback(@NonNull String[] permissions,
                                               @Nullable PermissionRequest callback) {
        // With a null callback the OS request still goes out, but nothing is tracked or notified.
        if (callback == null) {
            return;
        }

        // The request's pending set is filled before any result can arrive, including the
        // immediate ones from notifyCurrentStates and collectMissing.
        callback.addPermissions(permissions);

        callbacks.add(callback);
    }

    private synchronized void removeCallback(@Nullable PermissionRequest callback) {

        // Removes the given callback and any null entries
        Iterator<PermissionRequest> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            PermissionRequest other = iterator.next();
            if (other == callback || other == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Whether permission is granted.
     *
     * @see PermissionChecker#checkSelfPermission(Context, String)
     */
    public synchronized boolean isPermissionGranted(@Nullable Context context,
                                                    @NonNull String permission) {

        if (context == null) {
            return false;
        }

        // A permission name this SDK does not declare counts as granted.
        return (PermissionChecker.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED)
                ||
                (!this.manifestPermissions.contains(permission));
    }

    /**
     * Checks permissions.
     *
     * @param context     current context
     * @param permissions permission to check
     * @return {@code true} if all permissions are granted
     * @see PermissionManager#isPermissionGranted(Context, String)
     */
    public synchronized boolean arePermissionsGranted(@Nullable Context context,
                                                      @NonNull String[] permissions) {

        if (context == null) {
            return false;
        }

        // An empty array yields true. Every permission is checked, with no early exit.
        boolean hasPermissionGranted = true;
        for (String permission : permissions) {
            hasPermissionGranted &= isPermissionGranted(context, permission);
        }
        return hasPermissionGranted;
    }

    /**
     * Requests the permissions to the OS if needed.
     *
     * @param activity    current active activity.
     * @param permissions permissions to request to the OS.
     * @param callback    associated callback returned when the OS has replied
     *                    regarding the {@code permissions}
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public synchronized void requestPermissions(@Nullable Activity activity,
                                                @NonNull String[] permissions,
                                                @Nullable final PermissionRequest callback) {

        if (activity == null) {
            return;
        }

        // Registration comes before the checks, since collectMissing or notifyCurrentStates may
        // already complete the request through handleResult.
        registerCallback(permissions, callback);

        // Before Android 6.0 permissions are fixed at install time, so current states are reported
        // without asking the OS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notifyCurrentStates(activity, permissions, callback);

        } else {
            final List<String> permissionsToRequest =
                    collectMissing(activity, permissions, callback);

            // Every permission was already answered inside collectMissing, so the callback is
            // dropped.
            if (permissionsToRequest.isEmpty()) {
                // If all requests have been granted or skipped : remove them.
                removeCallback(callback);
            } else {
                String[] actualRequest = permissionsToRequest.toArray(
                        new String[permissionsToRequest.size()]);

                this.pendingRequests.addAll(permissionsToRequest);
                // The request code is always 1, and onRequestPermissionsResult takes none. Every
                // result is therefore matched against all registered callbacks by permission name
                // only.
                ActivityCompat.requestPermissions(activity,
                        actualRequest,
                        /*request code*/ 1);
            }
        }
    }

    /**
     * Notifies callbacks about result.
     *
     * This MUST be called in {@linkplain Activity#onRequestPermissionsResult(int, String[], int[])}
     */
    public synchronized void onRequestPermissionsResult(@NonNull String[] permissions,
                                                        @NonNull int[] grantResults) {

        // Only indexes present in both arrays are used, so a short grantResults array cannot cause
        // an out-of-bounds read.
        int permissionsResultNumber = permissions.length;
        if (grantResults.length < permissionsResultNumber) {
            // Something's going wrong here...
            permissionsResultNumber = grantResults.length;
        }

        Iterator<PermissionRequest> callbackIterator = callbacks.iterator();

        // A callback receives results in order until one returns true. It is then removed, and the
        // next callback is checked, so one result can reach several callbacks. Empty arrays, which
        // Android delivers when a request is interrupted, leave every callback registered.
        while (callbackIterator.hasNext()) {
            PermissionRequest callback = callbackIterator.next();

            for (int permissionIndex = 0; permissionIndex < permissionsResultNumber; ++permissionIndex) {
                boolean keepChecking = true;
                if (callback == null || callback.onResult(permissions[permissionIndex],
                        grantResults[permissionIndex])) {
                    callbackIterator.remove();

                    // Found the associated request done !
                    keepChecking = false;
                }

                if (!keepChecking) {
                    break;
                }
            }
        }

        // Pending names are cleared only after every callback has seen the results.
        for (int permissionIndex = 0; permissionIndex < permissionsResultNumber; ++permissionIndex) {
            this.pendingRequests.remove(permissions[permissionIndex]);
        }
    }

    /**
     * Checks all permissions and notifies the callback of each current state.
     *
     * @param activity    current activity to check for permissions
     * @param permissions permissions to call request for
     * @param callback    callback to call
     */

    private void notifyCurrentStates(@NonNull final Activity activity,
                                     @NonNull String[] permissions,
                                     @Nullable final PermissionRequest callback) {
        // Each permission is reported as not found, denied or granted from its current state. A
        // denial ends the request through onDenied.
        for (String permission : permissions) {
            if (callback == null) {
                continue;
            }

            if (!manifestPermissions.contains(permission)) {
                callback.handleResult(permission, PermissionState.NOT_FOUND);
            } else if (PermissionChecker.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                callback.handleResult(permission, PermissionState.DENIED);
            } else {
                callback.handleResult(permission, PermissionState.GRANTED);
            }
        }
    }

    /**
     * Determines permissions to add to the request queue.
     *
     * If permission is known and not yet granted it's added to the request queue.
     * Otherwise, if concerned callback exists, it's triggered right away.
     *
     * @param activity    current activity to check for permissions
     * @param permissions permissions to call request for
     * @param callback    callback to call if permission is not found or already granted
     * @return list of permissions to request.
     */
    @NonNull
    private List<String> collectMissing(@NonNull Activity activity,
                                        @NonNull String[] permissions,
                                        @Nullable final PermissionRequest callback) {
        final List<String> permissionsToRequest = new ArrayList<>(permissions.length);
        for (String permission : permissions) {

            // Unknown names are resolved at once through onPermissionNotFound and never sent to
            // the OS.
            if (!manifestPermissions.contains(permission)) {
                if (callback != null) {
                    callback.handleResult(permission, PermissionState.NOT_FOUND);
                }
            } else if (PermissionChecker.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // Only known, ungranted permissions go to the OS.
                permissionsToRequest.add(permission);
            } else if (callback != null) {
                // Permission has not been requested but is granted
                callback.handleResult(permission, PermissionState.GRANTED);
            }
        }

        return permissionsToRequest;
    }

    /**
     *  检查权限是否已授予当前应用程序
     *
     * @param context 上下文
     * @param permission 需要校验的权限名称
     *
     */
    public static boolean hasPermission(Context context, String permission) {
        // Before Android 6.0 this is always true, because runtime grants do not exist there.
        return !UiUtils.isMarshmallowOrLater()
                || PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * 检查是否已授予当前应用程序读取手机状态权限
     */
    public static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * 检查是否已授予当前应用程序SD卡的读写权限
     */
    public static boolean hasStoragePermission(Context context) {
        // Both storage permissions are required, and either one missing gives false.
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * 检查是否已授予当前应用程序使用摄影机权限。<br/>
     */
    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * 获取应用程序当前的权限状态<br/>
     *
     * @param activity 上下文
     * @param permission 需要校验的权限名称
     *
     * @return 100 已授权；101 未授权且应向用户说明理由；102 未授权且无需说明理由
     */
    public static int getPermissionStatus(@NonNull Activity activity, @NonNull String permission) {
        // 已有系统授权，则返回权限状态
        if (hasPermission(activity.getApplicationContext(), permission)) {
            // The rationale check is reached only when the permission is missing.
            return 100;
        } else if (shouldShowRationale(activity, permission)) {
            return 101;
        } else {
            return 102;
        }
    }

    /**
     * 检查是否需要向用户说明请求该权限的理由
     *
     * @return {@code true}表示应该显示警告告知，而{@code false}表示无需显示警告
     */
    public static boolean shouldShowRationale(@NonNull Activity activity, @NonNull String permission) {
        // Below Android 6.0 there is no runtime dialog, so this is always false.
        if (UiUtils.isMarshmallowOrLater()) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        return false;
    }

    /**
     * 检查是否需要显示相机权限请求的理由
     */
    public static boolean shouldShowCameraRationale(@NonNull Activity activity) {
        return shouldShowRationale(activity, Manifest.permission.CAMERA);
    }

    /**
     * 触发相机权限请求
     */
    public static void requestCameraPermission(Activity activity) {
        // The answer arrives in the Activity's onRequestPermissionsResult with request code 4.
        requestPermissionsCompat(activity, 4, Manifest.permission.CAMERA);
    }

    /**
     * 向用户请求在应用程序中被授予权限
     *
     * @param activity 当前激活的 Activity
     * @param requestCode 权限请求结果的回调码
     * @param permissions 权限描述，可以同时指定多个
     */
    public static void requestPermissionsCompat(@NonNull Activity activity, int requestCode, @NonNull String... permissions) {
        // Before Android 6.0 nothing is requested and no result callback follows, so callers
        // should check hasPermission instead of waiting.
        if (UiUtils.isMarshmallowOrLater()) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * 提示用户从系统设置的权限列表中手动添加权限<br/>
     *
     * @param activity 上下文
     * @param cleanPermission true 显示清理相关的权限说明，false 显示通用的权限设置说明
     */
    public static void showSettingsDialog(Activity activity, boolean cleanPermission) {
        if (activity == null) {
            return;
        }

        Resources resources = activity.getResources();
        BaseDialog dialog = new BaseDialog(activity);

        // 告知此权限是做什么用的
        if (cleanPermission) {
            dialog.setTitle(resources.getString(R.string.dialog_about_clean_permission_title));
            dialog.setMessage(resources.getString(R.string.dialog_about_clean_permission_message));
        } else {
            dialog.setTitle(resources.getString(R.string.dialog_permission_setting_title));
            dialog.setMessage(resources.getString(R.string.dialog_permission_setting_message));
        }
        // 跳转至权限设置页面
        dialog.setPositiveButton(R.string.dialog_permission_setting_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context is used here, and openPermissionSettings sets
                        // FLAG_ACTIVITY_NEW_TASK, which a non-Activity context needs to start an
                        // activity.
                        PermissionManager.openPermissionSettings(activity.getApplicationContext());
                    }
                });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 启动系统权限列表，用于协助用户授予一些系统默认未为应用授予的权限<br/>
     * 部分厂商ROM存在不同的处理方式，并非原生Android的 {@code Settings.ACTION_APPLICATION_DETAILS_SETTINGS}
     * .
     */
    public static void openPermissionSettings(@NonNull Context context) {
        Intent intent = new Intent();
        // NEW_TASK is needed because context may be the application context rather than an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String packageName = context.getPackageName();

        RomUtils.RomType romType = RomUtils.getRomInfo().type;
        // Three vendor ROM types get their own permission screens, addressed by package name.
        // Every other ROM uses the standard app details page.
        switch (romType) {
            case FUNTOUCH:
                intent.putExtra("packageName", packageName);
                intent.setComponent(new ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.PurviewTabActivity"));
                break;
            case MX:
                intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", packageName);
                break;
            case OPPO:
                intent.putExtra("packageName", packageName);
                intent.setComponent(new ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.PermissionManagerActivity"));
                break;
            default:
                // This replaces the intent entirely, and the new one carries NEW_TASK itself.
                intent = buildAppDetailsIntent(packageName);
        }

        try {
            context.startActivity(intent);
        } catch (Exception exceptionWhenUseAction) {
            exceptionWhenUseAction.printStackTrace();
            // If a vendor screen is absent or rejects the intent, this falls back to the app
            // details page. An exception from this second start reaches the caller.
            context.startActivity(buildAppDetailsIntent(packageName));
        }
    }

    /**
     * For example, package com.example.app becomes the URI package:com.example.app.
     */
    public static Intent buildAppDetailsIntent(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
