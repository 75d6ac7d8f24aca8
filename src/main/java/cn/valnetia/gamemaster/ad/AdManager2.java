/*
 * Process-wide singleton for rewarded and splash ad setup. It keeps fixed slot ids and maps a task
 * number to a reward slot id. It also checks whether ads may show at all, using two UI feature
 * flags, and whether the required runtime permissions are granted. A holder class creates the
 * instance on the first getInstance call, and JVM class initialization runs that creation once.
 */
package cn.valnetia.gamemaster.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.lang.ref.WeakReference;

/**
 * 「穿山甲」广告封装类。
 */
public class AdManager2 {
    /**
     * Created lazily when getInstance first touches this holder; class initialization guarantees a
     * single instance.
     */
    private static class InstanceHolder {
        private static final AdManager2 instance = new AdManager2();
    }

    protected static int designWidth = 1920;

    protected static int designHeight = 1080;

    protected static String splashSlotId = "887402689";
    protected static String rewardSlotIdDefault = "945155775";
    protected static String rewardSlotId2 = "945155776";
    protected static String rewardSlotId3 = "945155780";
    protected static String rewardSlotId4 = "945155778";
    /**
     * Indexed by task number; the order puts rewardSlotId4 at index 2 and rewardSlotId3 at index
     * 3.
     */
    protected static String[] rewardVideoIds = new String[]{rewardSlotIdDefault, rewardSlotId2, rewardSlotId4, rewardSlotId3};

    protected static String vipTag = "vip";

    protected static int retryCount = 2;
    public static long lastAdTime = 0;

    public interface AdRequest {
    }

    private static String[] requiredPermissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    private boolean rewarded;

    public static boolean canShowAd() {
        // Ads are allowed only while both feature flags are off.
        return !UiUtils.isFeatureTwoOn()
                && !UiUtils.isFeatureOneOn()
                ;
    }

    public static boolean hasRequiredPermissions(Context context) {
        // Delegates the check for the four listed permissions to PermissionManager.
        return PermissionManager.getInstance().arePermissionsGranted(context, requiredPermissions);
    }

    public boolean isRewarded() {
        return rewarded;
    }

    @NonNull
    public static String getRewardVideoId(int taskNum) {
        // Task numbers outside 0..3 fall back to the default slot: 1 gives rewardSlotId2, 2 gives
        // rewardSlotId4, and -1 or 4 give rewardSlotIdDefault.
        if(taskNum >= 0 && taskNum < rewardVideoIds.length) {
            Log.d("TTAdWrapper", "getRewardVideoId taskNum " + taskNum + " id " + rewardVideoIds[taskNum]);
            return rewardVideoIds[taskNum];
        } else {
            Log.d("TTAdWrapper", "getRewardVideoId taskNum " + taskNum + " out of ids, default id " + rewardSlotIdDefault);
            return rewardSlotIdDefault;
        }
    }

    public static AdManager2 getInstance() {
        return InstanceHolder.instance;
    }

    private AdManager2() {
    }

    // 预准备广告
    public static void prepareAd(Activity activity, final PermissionRequest permissionRequest) {
    }

    public static void init(Context context) {
    }

    public void showAdInActivity(@NonNull WeakReference<Activity> activityRef, @NonNull final String codeId,
                                 AdRequest adRequest) {
    }

    public void release(Context context) {
    }

    public static void onActivityCreate(Activity activity) {
    }

    public void reset() {
    }

    /**
     * Always reports that no request is needed.
     */
    public boolean needsRequest() {
        return false;
    }
}
