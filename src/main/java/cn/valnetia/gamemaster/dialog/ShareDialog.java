/*
 * Shows a share panel for a piece of ShareContent and passes the chosen platform to the
 * ShareHelper singleton, forwarding an optional ShareCallback. The panel's listener registers a
 * DefaultShareListener with ShareRegistry. Information and push-message sources then go through
 * onShareComplete, and every other source through share. A static flag and a weak reference to the
 * showing activity keep at most one instance visible at a time; the flag is set in show and
 * cleared in dismiss. setCallback must run before a platform is picked, since the callback is
 * handed to ShareHelper at that moment.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.ref.WeakReference;

import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.share.DefaultShareContent;
import cn.valnetia.gamemaster.share.ServerShareContent;
import cn.valnetia.gamemaster.share.ShareContent;
import cn.valnetia.gamemaster.share.ShareHelper;
import cn.valnetia.gamemaster.share.ShareRegistry;
import cn.valnetia.gamemaster.share.ShareSource;
import cn.valnetia.gamemaster.share.SharePlatform;
import cn.valnetia.gamemaster.share.ui.SharePanel;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class ShareDialog extends BaseShareDialog {
    /**
     * These are static, so they are shared by every ShareDialog and guard visibility across
     * instances.
     */
    private static boolean isShowing = false;
    /**
     * A weak reference, so the guard does not keep a finished activity in memory.
     */
    private static WeakReference<Activity> showingActivity;
    private LoadingDialog pendingDialog;
    private boolean waitingDismiss;
    private ShareCallback callback;
    private ShareContent shareContent;
    private ShareSource shareSource;

    /**
     * An instance of this empty subclass is registered on every share. Repeated shares therefore
     * add further listeners to the registry.
     */
    private final class DefaultShareListener extends SharePanel.ShareChannelBase {

    }

    public ShareDialog(@NonNull Activity activity, @NonNull ShareContent shareContent) {
        super(activity);
        this.shareContent = shareContent;
        // The source is cached because it decides both the panel layout and which ShareHelper path
        // is used.
        shareSource = shareContent.getShareSource();
    }

    @Override
    View createContentView() {
        final Activity activity = this.activity;
        return SharePanel.create(activity, new SharePanel.OnShareListener() {
            @Override
            public void onShare(SharePlatform platform) {
                // Picking cancel reports the status "cancle" with an empty id to the callback, if
                // one is set, then dismisses.
                if(platform == SharePlatform.SHARE_CANCEL) {
                    if(null != callback) {
                        callback.onShareResult("", "cancle");
                    }
                    dismiss();
                }
                // When UiUtils reports the platform unavailable, nothing is registered and no
                // share starts.
                if(! UiUtils.canShareTo(activity, ShareHelper.toUiPlatform(platform))) {
                    return ;
                }

                final ShareRegistry shareRegistry = ShareRegistry.getInstance();
                shareRegistry.addListener(new DefaultShareListener());
                // Information and push-message sources share the content as given via
                // onShareComplete. All other sources go through ShareHelper.share.
                if(shareSource == ShareSource.SHARE_FROM_INFORMATION || shareSource == ShareSource.SHARE_FROM_PUSH_MESSAGE) {
                    shareByContent(activity, shareContent, platform);
                }else {
                    shareToTarget(activity, shareContent, platform);
                }
            }
        }, shareSource);
    }

    private void shareToTarget(Activity activity, final ShareContent shareContent, final SharePlatform sharePlatform) {
        // Dismissing first clears the static isShowing flag, so a later share dialog may be shown
        // while the share target is in front.
        dismiss();
        ShareHelper shareHelper = ShareHelper.getInstance();
        shareHelper.setCallback(callback);
        shareHelper.share(activity, shareContent, sharePlatform);
    }

    /**
     * 显示分享页面
     *
     * @param activity 显示者
     */
    public static ShareDialog createShareDialog(@NonNull Activity activity, ShareSource shareSource) {
        // Passes null content text to DefaultShareContent.create.
        return createWithText(activity, shareSource, null);
    }

    public static ShareDialog createAndShow(@NonNull Activity activity, @NonNull ShareContent shareContent) {
        ShareDialog shareDialog = new ShareDialog(activity, shareContent);
        shareDialog.show();
        return shareDialog;
    }

    public static ShareDialog createWithText(@NonNull Activity activity, ShareSource shareSource, String content) {
        ShareDialog shareDialog = new ShareDialog(activity, DefaultShareContent.create(shareSource, content));
        shareDialog.show();
        return shareDialog;
    }

    public static ShareDialog createWithCallback(@NonNull Activity activity, ShareSource shareSource, String content, @NonNull ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(activity, DefaultShareContent.create(shareSource, content));
        // The callback is set before show, so it is in place before any platform can be chosen.
        shareDialog.setCallback(callback);
        shareDialog.show();
        return shareDialog;
    }

    @Override
    public void show() {
        Activity shownIn = null == showingActivity ? null : showingActivity.get();
        // A second show is ignored while an earlier dialog is marked showing in an activity that
        // is still alive. If that activity is gone, destroyed or collected, the stale flag is
        // overridden.
        if (isShowing && null != shownIn && !UiUtils.isActivityGone(shownIn) && !shownIn.isDestroyed()) {
            return;
        }
        // The dialog is not shown over its own activity when UiUtils judges that activity gone.
        if(UiUtils.isActivityGone(activity)) {
            return;
        }
        isShowing = true;
        showingActivity = new WeakReference<>(activity);
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the static flag here lets the next share dialog be shown.
        isShowing = false;
    }

    public void dismissPendingIfNeeded() {
        // Acts only when a loading dialog is waiting and the account is logged out. waitingDismiss
        // is reset first, so this runs once.
        if(null != pendingDialog && waitingDismiss) {
            boolean loggedIn = AccountManager.isLoggedIn();
            if(! loggedIn) {
                waitingDismiss = false;
                pendingDialog.dismiss();
            }
        }
    }

    /**
     * Unlike the panel paths, this one does not dismiss, so the dialog's visibility is left to the
     * caller.
     */
    private void shareByRequest(Activity activity, ServerShareContent serverShareContent, SharePlatform sharePlatform) {
        ShareHelper shareHelper = ShareHelper.getInstance();
        shareHelper.setCallback(callback);
        shareHelper.onShareComplete(activity, serverShareContent, sharePlatform);
    }

    private void shareByContent(Activity activity ,ShareContent shareContent, SharePlatform sharePlatform){
        dismiss();
        ShareHelper shareHelper = ShareHelper.getInstance();
        shareHelper.setCallback(callback);
        shareHelper.onShareComplete(activity, shareContent, sharePlatform);
    }

    /**
     * 执行分享的方法
     *
     * @param activity     提起分享的 Activity
     * @param shareContent 分享的内容
     * @param sharePlatform    分享的渠道
     */
    public void share(Activity activity, final ServerShareContent shareContent, final SharePlatform sharePlatform) {
        // As in the panel path, a platform UiUtils reports unavailable ends the call before
        // anything is registered.
        if (!UiUtils.canShareTo(activity, ShareHelper.toUiPlatform(sharePlatform))) {
            return;
        }
        final ShareRegistry shareRegistry = ShareRegistry.getInstance();
        shareRegistry.addListener(new DefaultShareListener());
        shareByRequest(activity, shareContent, sharePlatform);
    }

    /**
     * The callback is read each time a platform is chosen, so it must be set before then.
     */
    public void setCallback(@NonNull ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * 分享的结果回调
     */
    public interface ShareCallback {
        /**
         * 结果产生的时候，执行此回调
         *
         *  @param status 分享的结果状态
         */
        void onShareResult(@NonNull String id, @NonNull String status);
    }

}
