/*
 * Keeps a lazily created singleton that knows every permission name declared in
 * android.Manifest.permission and weakly holds callbacks waiting on runtime permission requests.
 * requestPermissions registers the caller's callback and reports states immediately below API 23;
 * otherwise it asks the activity only for the missing names. The activity must forward its result
 * to onRequestPermissionsResult, which offers each name/result pair to the stored callbacks and
 * drops those that finish. Static helpers check grants through
 * ActivityUtils.isRuntimePermissionEnabled, map a permission to the status codes 100/101/102, and
 * show a dialog that opens a ROM-specific settings page, falling back to the system app-details
 * page.
 */
package cn.valnetia.gamemaster.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.rom.RomUtils;
import cn.valnetia.gamemaster.ui.util.ActivityUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @details 权限管理
 */
public class PermissionsManager {
    private static final String logTag = PermissionsManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and then reused, so the reflection scan in the
     * constructor runs once.
     */
    private static PermissionsManager instance;

    /**
     * Names handed to ActivityCompat.requestPermissions that have not yet come back through
     * onRequestPermissionsResult.
     */
    private final Set<String> pendingPermissions = new HashSet<>(1);
    /**
     * Filled once from the public constants of Manifest.permission; hasPermission treats a name
     * outside this set as granted, and the reporting methods send NOT_FOUND for it.
     */
    private final Set<String> systemPermissions = new HashSet<>(1);
    /**
     * Weak references, so registering does not keep a callback alive; entries whose referent was
     * collected are pruned by removeCallback and by result dispatch.
     */
    private final List<WeakReference<PermissionCallback>> callbacks = new ArrayList<>(1);

    public static PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    private PermissionsManager() {
        this.loadSystemPermissions();
    }

    private synchronized void loadSystemPermissions() {
        // Each public field of Manifest.permission is a static String constant, so its value is a
        // permission name such as android.permission.CAMERA.
        for (Field field : Manifest.permission.class.getFields()) {
            String name = null;
            try {
                // For a static field the object argument of Field.get is ignored, so any value
                // works here.
                name = (String) field.get("");
            } catch (IllegalAccessException e) {
                Log.e(logTag, "Could not access field", e);
            }
            systemPermissions.add(name);
        }
    }

    /**
     * 添加回调 <br/>
     */
    private synchronized void addCallback(@NonNull String[] permissions, @Nullable PermissionCallback callback) {
        // With a null callback the request still proceeds; nothing is registered to receive
        // results.
        if (callback == null) return;
        // The requested names are given to the callback before it is stored, so it is prepared
        // before any result can reach it.
        callback.registerPermissions(permissions);
        callbacks.add(new WeakReference<>(callback));
    }


    /**
     * 移除回调 <br/>
     */
    private synchronized void removeCallback(@Nullable PermissionCallback callback) {
        Iterator<WeakReference<PermissionCallback>> it = callbacks.iterator();
        while (it.hasNext()) {
            WeakReference<PermissionCallback> reference = it.next();
            // Removes the given callback and, in the same pass, every entry whose referent was
            // already collected; with a null argument only collected entries match.
            if (reference.get() == callback || reference.get() == null) {
                it.remove();
            }
        }
    }

    /**
     * 判断单个权限 <br/>
     */
    public synchronized boolean hasPermission(@Nullable Context context, @NonNull String permission) {
        // A null context gives false. A name outside the Manifest constants, such as a custom
        // permission, counts as granted even when unchecked.
        return context != null && (PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED || !systemPermissions.contains(permission));
    }

    /**
     * 判断多个权限 <br/>
     */
    public synchronized boolean hasPermissions(@Nullable Context context, @NonNull String[] permissions) {
        // Without a context nothing can be checked, so the answer is false rather than the vacuous
        // true.
        if (context == null) {
            return false;
        }
        boolean hasPermissions = true;
        for (String permission : permissions) {
            // The non-short-circuit &= still runs every check after a denial; an empty array with
            // a valid context returns true.
            hasPermissions &= hasPermission(context, permission);
        }
        return hasPermissions;
    }

    /**
     * 请求权限 <br/>
     */
    public synchronized void requestPermissions(@Nullable Activity activity, @NonNull String[] permissions, @Nullable PermissionCallback callback) {
        // A null activity returns before the callback is registered, so that callback gets no
        // results at all.
        if (activity == null) {
            return;
        }

        // Registered before branching so that results arriving later through
        // onRequestPermissionsResult can reach it.
        addCallback(permissions, callback);

        // Before API 23 permissions are decided at install time, so states are reported at once
        // and no dialog is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            reportPermissionStates(activity, permissions, callback);
        } else {
            // This call already reports NOT_FOUND and GRANTED names to the callback; only denied
            // system permissions come back.
            List<String> pendingRequestPermissions = collectMissingPermissions(activity, permissions, callback);

            if (pendingRequestPermissions.isEmpty()) {
                // Nothing needs asking, so the callback is dropped right away, since no result
                // will ever be delivered for it.
                removeCallback(callback);
            } else {
                String[] arrayOfMissingPermissions = pendingRequestPermissions.toArray(new String[pendingRequestPermissions.size()]);
                pendingPermissions.addAll(pendingRequestPermissions);
                // Request code 1 is fixed; the activity has to pass the platform result on to
                // onRequestPermissionsResult for callbacks and pendingPermissions to be updated.
                ActivityCompat.requestPermissions(activity, arrayOfMissingPermissions, 1);
            }
        }
    }

    /**
     * 接收权限请求结果 <br/>
     */
    public synchronized void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        int permissionsLen = permissions.length;
        int resultsLen = grantResults.length;
        // Pairs only up to the shorter array: three names with two results handle just the first
        // two pairs.
        int len = resultsLen < permissionsLen ? resultsLen : permissionsLen;
        for (Iterator<WeakReference<PermissionCallback>> iterator = callbacks.iterator(); iterator.hasNext(); ) {
            PermissionCallback callback = iterator.next().get();
            for (int i = 0; i < len; i++) {
                // A callback leaves the list when it was collected or when onGrantResult returns
                // true for any pair; the break stops at that first true. Callbacks that return
                // false for every pair stay for later results.
                if (callback == null || callback.onGrantResult(permissions[i], grantResults[i])) {
                    iterator.remove();
                    break;
                }
            }
        }

        for (int i = 0; i < len; i++) {
            pendingPermissions.remove(permissions[i]);
        }
    }

    /**
     * 权限结果回调 <br/>
     */
    private void reportPermissionStates(@NonNull Activity activity, @NonNull String[] permissionsEnum, @Nullable PermissionCallback callback) {
        // Used only on the pre-API-23 path, where every name gets exactly one NOT_FOUND, DENIED or
        // GRANTED report.
        for (String permission : permissionsEnum) {
            if (callback != null) {
                if (!systemPermissions.contains(permission)) {
                    callback.onResult(permission, PermissionState.NOT_FOUND);
                } else if (PermissionChecker.checkSelfPermission(activity, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    callback.onResult(permission, PermissionState.DENIED);
                } else {
                    callback.onResult(permission, PermissionState.GRANTED);
                }
            }
        }
    }

    /**
     * Reports NOT_FOUND and GRANTED names to the callback immediately and returns the denied
     * system permissions in request order; DENIED is never reported from here.
     */
    @NonNull
    private List<String> collectMissingPermissions(
            @NonNull Activity activity,
            @NonNull String[] permissions,
            @Nullable PermissionCallback callback
    ) {
        List<String> missingPermissions = new ArrayList<>(permissions.length);

        for (String permission : permissions) {
            if (!systemPermissions.contains(permission)) {
                if (callback != null) {
                    callback.onResult(permission, PermissionState.NOT_FOUND);
                }
            } else if (PermissionChecker.checkSelfPermission(activity, permission) != PermissionChecker.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            } else if (callback != null) {
                callback.onResult(permission, PermissionState.GRANTED);
            }
        }

        return missingPermissions;
    }
    //  - end permissions manage -------------------------------------------------------------------

    /**
     * 同时适配 厂商和系统 的权限检测
     */
    public static boolean isGrantedOnRom(Context context, String permission) {
        // When ActivityUtils says runtime permissions are not enabled, every permission is treated
        // as granted without asking PermissionChecker.
        return !ActivityUtils.isRuntimePermissionEnabled() || PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Unlike isGrantedOnRom, this always asks PermissionChecker.
     */
    public static boolean isGranted(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return isGrantedOnRom(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasStoragePermissions(Context context) {
        // Both storage permissions are required; the read check runs only when write is granted.
        return isGrantedOnRom(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && isGrantedOnRom(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasCameraPermission(Context context) {
        return isGrantedOnRom(context, Manifest.permission.CAMERA);
    }

    /**
     * Marker annotation with no members, used to tag the int status returned by
     * getPermissionStatus.
     */
    public @interface PermissionStatus {
    }

    /**
     * 获取权限状态：100 已授予，101 需要向用户说明，102 已拒绝。
     *
     * @param permission 权限名，如：Manifest.permission.CAMERA
     * @return 以 int 表示的权限状态。
     */
    @PermissionStatus
    public static int getPermissionStatus(@NonNull Activity activity, @NonNull String permission) {
        // 已授予该权限
        if (isGrantedOnRom(activity.getApplicationContext(), permission)) {
            return 100;
        }
        // shouldShowRequestPermissionRationale is false for a permission that has never been
        // requested, so 102 also covers that case, not only a permanent denial.
        if (shouldShowRationale(activity, permission)) {
            return 101;
        } else {
            return 102;
        }
    }

    /**
     * 调用 shouldShowRequestPermissionRationale(Activity, String) 返回该权限的状态。
     * 不支持运行时权限时返回 false。
     *
     * @return 如果先前拒绝了该权限，并且没有勾选“不再提示”，则返回 true
     */
    public static boolean shouldShowRationale(@NonNull Activity activity, @NonNull String permission) {
        // Mirrors isGrantedOnRom: where runtime permissions are not enabled there is no rationale
        // to show.
        if (!ActivityUtils.isRuntimePermissionEnabled()) {
            return false;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * @see #shouldShowRationale(Activity, String)
     */
    public static boolean shouldShowCameraRationale(@NonNull Activity activity) {
        return shouldShowRationale(activity, Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(Activity activity) {
        // Request code 4 is what the activity receives in its own permission result for this
        // request.
        requestPermissionsIfNeeded(activity, 4, Manifest.permission.CAMERA);
    }

    public static void requestPermissionsIfNeeded(@NonNull Activity activity, int requestCode, @NonNull String... permissions) {
        // A no-op where runtime permissions are not enabled, because those are then treated as
        // granted.
        if (ActivityUtils.isRuntimePermissionEnabled()) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void showPermissionDialog(final Activity activity, final boolean creatingShortCut) {
        if (activity == null) {
            return;
        }
        // The flag only chooses between two title/message pairs; the buttons and their behaviour
        // are the same.
        Resources resources = activity.getResources();
        BaseDialog dialog = new BaseDialog(activity);
        if (creatingShortCut) {
            dialog.setTitle(resources.getString(R.string.dialog_about_clean_permission_title));
            dialog.setMessage(resources.getString(R.string.dialog_about_clean_permission_message));
        } else {
            dialog.setTitle(resources.getString(R.string.dialog_permission_setting_title));
            dialog.setMessage(resources.getString(R.string.dialog_permission_setting_message));
        }
        dialog.setPositiveButton(R.string.dialog_permission_setting_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The application context is enough here because every intent built by
                // openAppPermissionSettings carries FLAG_ACTIVITY_NEW_TASK.
                openAppPermissionSettings(activity.getApplicationContext());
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
        // Only the buttons or back close the dialog, so a stray tap does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 打开本 app 设置权限的页面。部分厂商的权限设置页面需要单独处理。<br>
     *
     * @param context Context
     * @return boolean 是否成功打开了厂商的权限设置页面。
     */
    public static boolean openAppPermissionSettings(@NonNull Context context) {
        Intent intent = new Intent();
        // Needed because the caller may pass a non-activity context, as showPermissionDialog does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = context.getPackageName();
        RomUtils.RomInfo info = RomUtils.getRomInfo();
        RomUtils.RomType type = info.type;
        String version = info.version;
        // Set to true by the four ROM-specific cases and left false for the default system page;
        // it is reset when starting the activity throws.
        boolean success = false;

        switch (type) {
            case FUNTOUCH:
                intent.putExtra("packageName", packageName);
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"));
                success = true;
                break;
            case MIUI:
                // The version string must match exactly; any other value uses the generic details
                // page, yet success is still set to true below.
                if ("V6".equals(version) || "V7".equals(version)) {
                    intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", packageName);
                } else if ("V8".equals(version) || "V9".equals(version)) {
                    intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", packageName);
                } else {
                    intent = createAppDetailsIntent(packageName);
                }
                success = true;
                break;
            case MX:
                intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", packageName);
                success = true;
                break;
            case OPPO:
                intent.putExtra("packageName", packageName);
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity"));
                success = true;
                break;
            default:
                intent = createAppDetailsIntent(packageName);
                break;
        }
        // A target activity that is missing or not exported makes startActivity throw, so the
        // catch opens the standard app-details page instead and reports false.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            context.startActivity(createAppDetailsIntent(packageName));
        }
        return success;
    }

    /**
     * 创建默认的打开应用设置的 Intent
     */
    public static Intent createAppDetailsIntent(String pkg) {
        // The action string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS, and the
        // package: URI selects this app's page.
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

}
