/*
 * Decides whether to open the account page or an account-binding prompt, based on two UiUtils
 * feature switches, the READ_PHONE_STATE permission and whether mobile data is on. The public
 * entry points all go through requestPhonePermission with a requestCode (-1 means none), an
 * optional GuideSource and a forced flag. openAccountPrompt then picks the ActivityUserAccount
 * screen from those three values. The static fields firstLaunch and pendingSource hold shared
 * state that startFirstLaunch sets and resetPrompt clears.
 */
package cn.valnetia.gamemaster.security;

import android.Manifest;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.guidedialog.RegisterGuideDialog;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.NetworkState;

/**
 * 主要记录账号弹窗的相关信息
 */
public class AccountGate {

    public static boolean firstLaunch = false;

    /**
     * 待确认的弹窗来源
     */
    private static String pendingSource;

    /**
     * 重置弹窗状态
     */
    public static void resetPrompt(@NonNull Activity activity) {
        // This runs the full permission and prompt flow with no code and no source, so it can open
        // a screen itself. pendingSource is cleared as soon as the call returns, while the
        // permission answer may arrive later.
        requestPhonePermission(activity, -1, null, false);
        pendingSource = null;
    }

    /**
     * 置 firstLaunch 为 true 并记录来源，然后视情况打开账号界面
     */
    public static void startFirstLaunch(@NonNull Activity activity){
        AccountGate.firstLaunch = true;
        pendingSource = "firsttime";
        // When either feature switch is on, the page opens without any permission check. Otherwise
        // the page is skipped only when phone-state permission is held and mobile data is on;
        // every other case opens it.
        if(UiUtils.isFeatureTwoOn() || UiUtils.isFeatureOneOn()) {
            openAccountPage(activity);
            return;
        }
        if(PermissionManager.hasPhoneStatePermission(activity.getApplicationContext())
                        && NetworkState.isMobileDataEnabled(activity)){
            //如果有电话状态权限且已开移动数据
            return;
        }
        openAccountPage(activity);
    }




    /**
     * @param requestCode
     *      账号绑定提示框类型
     */
    public static void showAccountPrompt(@NonNull Activity activity, int requestCode) {
        requestPhonePermission(activity, requestCode, null, false);
    }

    /**
     * @param source  提示来源
     */
    public static void showAccountPromptWithCallback(@NonNull Activity activity, RegisterGuideDialog.GuideSource source) {
        requestPhonePermission(activity, -1, source, false);
    }

    /**
     * 强制显示
     */
    public static void showAccountPromptForced(@NonNull Activity activity, boolean forMobileData) {
        // forced takes the value of forMobileData, so passing false gives a non-forced prompt with
        // requestCode 2.
        requestPhonePermission(activity, 2, null, forMobileData);
    }

    /**
     * 检查电话权限，有权限后检查移动数据
     * 无移动数据时，弹出账号绑定提示弹窗
     */
    public static void requestPhonePermission(@NonNull final Activity activity,
                                              final int requestCode,
                                              final RegisterGuideDialog.GuideSource source,
                                              final boolean forced){
        // The feature switches skip the permission request only for non-forced calls; forced calls
        // always go through the request.
        if(!forced && (UiUtils.isFeatureTwoOn() || UiUtils.isFeatureOneOn())) {
            openAccountPage(activity);
            return;
        }
        PermissionManager.getInstance().requestPermissions(activity, new String[] {
                Manifest.permission.READ_PHONE_STATE
        }, new PermissionRequest() {
            @Override
            public void onAllGranted() {
                // When the permission is granted, the prompt appears only if mobile data is off;
                // when it is denied, the prompt appears regardless.
                if(!NetworkState.isMobileDataEnabled(activity)) {//若无移动数据
                    AccountGate.openAccountPrompt(activity, requestCode, source, forced);
                }
            }

            @Override
            public void onDenied(String permission) {
                AccountGate.openAccountPrompt(activity, requestCode, source, forced);
            }
        });
    }


    private static void openAccountPage(@NonNull Activity activity) {
        ActivityUserAccount.start(activity);
    }

    public static void openAccountPrompt(@NonNull Activity activity,
                                         int requestCode,
                                         RegisterGuideDialog.GuideSource source,
                                         boolean forced) {
        if(forced){
            // In forced mode, a non-negative code opens a stacked fragment and a negative one
            // falls back to type 2. In normal mode, a requestCode takes priority over source, and
            // with neither the plain account page opens.
            if(requestCode >= 0){
                ActivityUserAccount.launchFragmentStacked(activity, requestCode, true);
            }else {
                ActivityUserAccount.launchFragment(activity, 2);
            }
            return;
        }
        if (requestCode >= 0) {
            ActivityUserAccount.launchFragment(activity, requestCode);
        }else if (source != null){
            ActivityUserAccount.startWithFragmentType(activity, source);
        }else {
            ActivityUserAccount.start(activity);
        }
    }

    public static void setPendingSource(@Nullable String pendingSource) {
        AccountGate.pendingSource = pendingSource;
    }

    public static String getPendingSource() {
        return pendingSource;
    }
}
