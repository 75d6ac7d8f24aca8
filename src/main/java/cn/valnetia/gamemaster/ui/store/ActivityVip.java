/*
 * Hosts the VIP screen. onCreate adds a FragmentVip to the page container and registers that
 * fragment's login and member listeners with the account and user-identity singletons; onDestroy
 * removes them again. Intent extras drive the rest of the screen. A deeplink may open the purchase
 * dialog on resume, a source marker changes what the back button does, and two extras are copied
 * into static fields that onDestroy resets. The action bar's orders link opens
 * ActivityHistoryOrders for signed-in users and a login prompt for everyone else.
 */
package cn.valnetia.gamemaster.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.dialog.LoadingDialog;
import cn.valnetia.gamemaster.dialog.PurchaseDialog;
import cn.valnetia.gamemaster.login.LoginPlatform;
import cn.valnetia.gamemaster.config.AppSetup;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.FragmentVip;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

public class ActivityVip extends ActivityBase {
    /**
     * Static, so it can be read without an instance through getAccDetailPackage; onCreate sets it
     * from the intent and onDestroy clears it.
     */
    public static String accDetailPackageName;
    /**
     * False when the extra is absent, and reset to false in onDestroy.
     */
    public static boolean isAccelKey;
    private FragmentVip vipFragment;
    private AccountManager.AccountListener vipState;
    private UserIdentifier.StatusListener userStateToken;
    /**
     * Consumed, set to null, once the purchase dialog is shown; onNewIntent replaces it.
     */
    private String deeplinkActivity;
    private PurchaseDialog purchaseDialog;
    /**
     * The expire-remind value makes back behave as a plain back press.
     */
    private String fromWhich;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        // The fragment must exist before the lines below read vipState and userStateToken from it.
        initVipFragment();
        deeplinkActivity = getIntent().getStringExtra("deeplink_activity");

        StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.activity_vip_action_bar_color), 0);
        StatusBarHelper.setStatusBarTint(this, getResources().getColor(R.color.activity_vip_action_bar_color), 0);

        StatReporter.reportEventWithLabel(getApplicationContext(), StatReporter.StatEvent.PAGE_VIPCENTER_IN, "bottom");
        // Kept in fields so onDestroy can remove the very same listener instances.
        vipState = vipFragment.getLoginListener();
        userStateToken = vipFragment.getMemberListener();
        AccountManager.getInstance().addListener(vipState);
        UserIdentifier.getInstance().addListener(userStateToken);
        fromWhich = getIntent().getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        AppSetup.init(getApplicationContext());
        accDetailPackageName = getIntent().getStringExtra("acc_detail_package_name");
        isAccelKey = getIntent().getBooleanExtra("acc_detail_is_accel_key", false);
    }

    private void initVipFragment() {
        vipFragment = new FragmentVip();
        // commit is scheduled rather than run at once, but onCreate only needs the fragment object
        // itself right away.
        getSupportFragmentManager().beginTransaction().add(R.id.activity_vip_swipe_refresher, vipFragment).commit();
    }

    public FragmentVip getVipFragment() {
        return vipFragment;
    }

    public static String getAccDetailPackage() {
        return accDetailPackageName;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //进入活动时,先判断是不是将要自动购买
        UserProfile mUserProfile = AccountManager.getInstance().getUserSession();
        boolean enableAutoPurchaseDialog = true;
        // With no session the dialog stays enabled; a session whose login platform is HUAWEI
        // suppresses it. In that case the deeplink is not cleared either.
        if (mUserProfile != null) {
            LoginPlatform loginPlatform = mUserProfile.getThirdPartType();
            enableAutoPurchaseDialog = !(LoginPlatform.HUAWEI.equals(loginPlatform));
        }
        if (TextUtils.equals(deeplinkActivity, "net.goPurchase") && enableAutoPurchaseDialog) {
            purchaseDialog = new PurchaseDialog(this);
            purchaseDialog.show();
            // Clearing it stops the dialog from reopening on every later resume.
            deeplinkActivity = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the deeplink is refreshed. Android calls onResume after onNewIntent, so a new
        // goPurchase deeplink opens the dialog there.
        deeplinkActivity = intent.getStringExtra("deeplink_activity");
    }

    @Override
    protected View initActionBarView() {
        View view = super.initActionBarView();

        TextView ordersTextView = (TextView) findViewById(R.id.text_orders);
        ordersTextView.setText(getResources().getString(R.string.action_bar_orders));
        ordersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-in users go to the order history; others get a login dialog with the
                // order_history_login text.
                if (AccountManager.isLoggedIn()) {
                    UiUtils.startActivity(ActivityVip.this, ActivityHistoryOrders.class);
                } else {
                    UiUtils.showLoginDialogWithText(ActivityVip.this, getString(R.string.order_history_login), null);
                }
            }
        });
        return view;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog is dismissed, the listeners added in onCreate are unregistered, and
        // the static extras are reset so they don't outlive this screen.
        LoadingDialog.dismiss();
        AccountManager.getInstance().removeListener(vipState);
        UserIdentifier.getInstance().removeListener(userStateToken);
        accDetailPackageName = null;
        isAccelKey = false;
    }

    @Override
    public void onBackPressed() {
        // Coming from the expire reminder, back returns to the previous screen as usual.
        if ("from_activity_vip_expire_remind".equals(fromWhich)) {
            super.onBackPressed();
            return;
        }
        // Otherwise the main activity is started first if it was never created, so the user lands
        // on it after finish.
        if (!ActivityMain.activityCreated) {
            UiUtils.startActivity(this, ActivityMain.class);
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PayWaiting.hide();
    }

    @Override
    @Nullable
    protected BackTarget getBackTarget() {
        // Same rule as onBackPressed: MAIN when the main activity has not been created, otherwise
        // null.
        if (!ActivityMain.activityCreated) {
            return BackTarget.MAIN;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the fragment by hand.
        vipFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.action_bar_for_vip;
    }
}
