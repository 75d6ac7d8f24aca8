/*
 * Tracks one batch of runtime permission requests and turns per-permission outcomes into a single
 * onAllGranted, or an onDenied for a refused permission. PermissionManager seeds
 * pendingPermissions through addPermissions, then feeds outcomes through handleResult or onResult.
 * A true return marks the request finished, so onRequestPermissionsResult drops the callback.
 * Callbacks are posted to the main looper, so they run later even when results arrive on the main
 * thread.
 */
package cn.valnetia.gamemaster.permission;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 封装权限请求的异步性操作
 *
 */
public abstract class PermissionRequest {

    private static final String TAG = "for";

    private final Set<String> pendingPermissions = new HashSet<>(1);
    private Looper looper = Looper.getMainLooper();

    /**
     * 所有权限被批准时的回调
     */
    public abstract void onAllGranted();

    /**
     * 当用户拒绝权限请求时的回调
     *
     * @param permission 被拒绝的权限名称
     */
    public abstract void onDenied(String permission);

    /**
     * Called when a requested permission is not found in the SDK.
     *
     * @param permission name of the permission being checked
     * @return {@code true} if the permission should be treated as granted, {@code false}
     * to trigger {@code onDenied}.
     */
    public synchronized boolean onPermissionNotFound(String permission) {
        // By default, unknown permissions are treated as granted; an override returning false
        // turns them into onDenied.
        Log.d(TAG, "Permission not found: " + permission);
        return true;
    }

    @CallSuper
    protected final synchronized boolean onResult(@NonNull String permission, int result) {
        // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, counts as a denial.
        if (result == PackageManager.PERMISSION_GRANTED) {
            return handleResult(permission, PermissionState.GRANTED);
        } else {
            return handleResult(permission, PermissionState.DENIED);
        }
    }

    @CallSuper
    protected final synchronized boolean handleResult(@NonNull final String permission, PermissionState stateResult) {
        // Removing first lets the emptiness checks below see whether this was the last outstanding
        // permission. For example, with pending {A, B}, A granted leaves {B} and returns false; B
        // granted then empties it and posts onAllGranted.
        this.pendingPermissions.remove(permission);
        if (stateResult == PermissionState.GRANTED) {
            if (pendingPermissions.isEmpty()) {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        onAllGranted();
                    }
                });
                return true;
            }
        } else if (stateResult == PermissionState.DENIED) {
            // A single denial ends the request right away, whatever else is still pending.
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    onDenied(permission);
                }
            });
            return true;
        } else if (stateResult == PermissionState.NOT_FOUND) {
            if (!onPermissionNotFound(permission)) {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        onDenied(permission);
                    }
                });
                return true;
            } else if (pendingPermissions.isEmpty()) {
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        onAllGranted();
                    }
                });
                return true;
            }
        }
        // False means results are still awaited, so the caller keeps this request registered.
        return false;
    }

    @CallSuper
    protected final synchronized void addPermissions(@NonNull String[] permissions) {
        Collections.addAll(pendingPermissions, permissions);
    }
}
