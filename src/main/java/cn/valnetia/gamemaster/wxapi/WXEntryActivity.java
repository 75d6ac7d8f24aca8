/*
 * Receives the WeChat SDK's callbacks. Each incoming intent, whether it launches the activity or
 * reaches it again, goes to WxApi, which calls back into onReq or onResp. An auth response either
 * starts the login with its code or shows an error. Any other response is mapped to a share target
 * and result code and reported. The activity then finishes.
 */
package cn.valnetia.gamemaster.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.share.ShareReporter;
import cn.valnetia.gamemaster.share.SharePlatform;
import cn.valnetia.gamemaster.ui.user.LoginFlow;

import com.dalvolin.common.task.TaskExecutors;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private void handleIntent(Intent intent) {
        try {
            // If WxApi throws, no callback runs and the error is only printed.
            WxApi.get(this).handleIntent(intent, this);
        } catch (WxApiException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent, not
        // the one from the first launch.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onReq(BaseReq baseReq) {}

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("DalvolinData", "WXEntry Resp Code: " + baseResp.errCode);
        if (baseResp instanceof SendAuth.Resp) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // 登录
                LoginFlow.WxLoginTask task = new LoginFlow.WxLoginTask(((SendAuth.Resp) baseResp).code);
                // The login runs on the shared executor from TaskExecutors, using only the
                // one-time auth code from the response.
                task.executeOnExecutor(TaskExecutors.getExecutor());
            } else {
                LoginFlow.WxLoginTask.showError(getString(R.string.weixin_login_fail) + baseResp.errCode);
            }
        } else {
            reportResult(baseResp);
        }
        // Every response path reaches this, so the activity closes after a single callback.
        finish();
    }

    private void reportResult(BaseResp baseResp) {
        int result = toResultCode(baseResp.errCode);
        SharePlatform shareTarget = toShareTarget(baseResp);
        if (shareTarget != null) {
            ShareReporter.get().report(shareTarget, result);
        }
    }

    // The transaction starts with the share scene: 1 for moments, 0 (or missing) for a chat
    private static SharePlatform toShareTarget(BaseResp baseResp) {
        // For example, "1_x" parses to 1 and gives SHARE_TO_FRIENDS. A null or unparsable
        // transaction keeps 0 and gives SHARE_TO_WEIXIN. "2_x" gives null, so reportResult reports
        // nothing.
        int value = 0;
        if (baseResp.transaction != null) {
            try {
                value = Integer.parseInt(baseResp.transaction.split("_")[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (1 == value) {
            return SharePlatform.SHARE_TO_FRIENDS;
        } else if (value == 0) {
            return SharePlatform.SHARE_TO_WEIXIN;
        }
        return null;
    }

    // 0 success, 1 cancelled, 2 denied, 3 any other failure
    static int toResultCode(int errorCode) {
        switch (errorCode) {
            case BaseResp.ErrCode.ERR_OK:
                return 0;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                return 1;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                return 2;
        }
        return 3;
    }
}
