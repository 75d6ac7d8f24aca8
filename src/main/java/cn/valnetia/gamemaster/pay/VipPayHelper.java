/*
 * Shows how a payment ended. It always hides the waiting dialog first, then shows one of these: a
 * failure dialog for contract flows, a refresh or offline toast for a variation, or a
 * TradeResultDialog for the product stored earlier with setSelectedProduct. A successful payment
 * also reports a renew stat event before its result dialog.
 */
package cn.valnetia.gamemaster.pay;

import android.content.Context;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.dialog.TradeResultDialog;
import cn.valnetia.gamemaster.pay.model.ProductDetail;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.NetworkInfoProvider;

/**
 * 付费模块处理类，页面流程展示
 */
public class VipPayHelper {

    /**
     * Static and read by every dialog call, so the last product set is the one shown. It stays
     * null if setSelectedProduct was never called.
     */
    private static ProductDetail selectedProduct;


    public static void setSelectedProduct(ProductDetail mSelectProduct) {
        selectedProduct = mSelectProduct;
    }


    public static void startPayFlow(boolean isPaySuc, boolean isVariation, boolean isContract, int pType) {
        PayWaiting.hide();
        if (isContract) { //契约
            TradeResultDialog.showFailure(selectedProduct, TradeResultDialog.UpgradeType.UPGRADE_TYPE_PAY);
        } else {
            if (isPaySuc) {
                Context context = AppMain.getContext();
                openVipRenew(context);
            } else if (isVariation) {
                // The variation case returns early with no result dialog. The toast depends on
                // whether the network is connected.
                if (NetworkInfoProvider.getInstance().isConnected()) {
                    UiUtils.showToastRes(R.string.message_user_status_refreshing);
                } else {
                    UiUtils.showNetDisconnectedToast();
                }
                return;
            }
            TradeResultDialog.showResult(selectedProduct, isPaySuc, pType, TradeResultDialog.UpgradeType.UPGRADE_TYPE_PAY);
        }
    }


    /**
     * Arguments are forwarded by position: isVariation becomes isPaySuc, isReset becomes
     * isVariation, and isContract is false. So startPay(false, false, 0) reaches showResult with
     * success false and pType 0.
     */
    public static void startPay(boolean isVariation, boolean isReset, int pType) {
        startPayFlow(isVariation, isReset, false, pType);
    }


    private static void openVipRenew(Context mContext) {
        StatReporter.reportEventWithLabel(mContext,
                StatReporter.StatEvent.SERVICE_VIP_RENEW, "buy");
    }
}
