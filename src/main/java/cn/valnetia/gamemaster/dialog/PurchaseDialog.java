/*
 * Builds a two-button dialog that offers VIP. The buy button opens ActivityVip through UiUtils
 * unless the hosting activity already is one. Cancel passes no listener of its own.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;

/**
 * Offers the VIP purchase (opened by the partner's purchase deep link).
 */
public class PurchaseDialog extends BaseDialog {

    /**
     * The click listener captures this activity, so it is the one that gets checked and started
     * from when the user taps buy.
     */
    public PurchaseDialog(@NonNull final Activity activity) {
        super(activity);
        setTitle(R.string.dialog_purchase_title);
        setMessage(R.string.dialog_purchase_message);
        setPositiveButton(R.string.dialog_purchase_buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On the VIP page already the products are in view.
                if (!(activity instanceof ActivityVip)) {
                    UiUtils.startActivity(activity, ActivityVip.class);
                }
            }
        });
        setNegativeButton(R.string.cancel, null);
    }
}
