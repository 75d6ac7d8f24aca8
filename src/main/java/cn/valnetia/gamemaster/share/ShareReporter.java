/*
 * Singleton that maps a share result code to a status word and passes it, with the platform's enum
 * name, to whatever callback ShareHelper holds at that moment.
 */
package cn.valnetia.gamemaster.share;

import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.dialog.ShareDialog;

/**
 * 把第三方 SDK 回传的分享结果交给发起分享时设置的回调（ShareHelper.setCallback）
 */
public class ShareReporter {

    /** 结果码 0 成功、1 取消、2 拒绝、3 其他失败 对应的状态文字 */
    private static final String[] STATUS = {"success", "cancle", "denied", "fail"};

    private static final ShareReporter INSTANCE = new ShareReporter();

    public static ShareReporter get() {
        return INSTANCE;
    }

    private ShareReporter() {
    }

    /**
     * @param target 分享的渠道
     * @param result 0 成功、1 取消、2 拒绝、3 其他失败；其他值按失败处理
     */
    public void report(@NonNull SharePlatform target, int result) {
        ShareDialog.ShareCallback callback = ShareHelper.getInstance().getCallback();
        // With no callback registered, the result is dropped.
        if (callback == null) {
            return;
        }
        // Out-of-range codes fall back to index 3; e.g. -1 and 7 both report "fail".
        String status = result >= 0 && result < STATUS.length ? STATUS[result] : STATUS[3];
        callback.onShareResult(target.name(), status);
    }
}
