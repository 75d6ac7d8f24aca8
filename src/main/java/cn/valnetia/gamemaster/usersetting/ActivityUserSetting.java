/*
 * Shows the signed-in user's account settings: the phone number, the password and three
 * third-party binding rows. From here the user can bind, unbind, change the phone number or open
 * account cancellation. onCreate wires every row to one ItemClickListener. onResume then reads the
 * session profile from AccountManager, and updateUserInfo refreshes the rows and the hasPassword,
 * qqBound, wechatBound and huaweiBound flags that the click handler reads later. Unbinding goes
 * from showUnbindDialog to AccountApi.bindThirdParty; the reply lands in AccountCallback and, on
 * result code 0, in bindAccountWithCallback, which refreshes the rows again. The static helpers
 * end a session through logoutSession and BindCallback, and show bind-failure dialogs that other
 * pages can call too.
 */
package cn.valnetia.gamemaster.usersetting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.AppDialog2;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.BindFailDialog;
import cn.valnetia.gamemaster.dialog.ConfirmDialog;
import cn.valnetia.gamemaster.dialog.MessageDialog2;
import cn.valnetia.gamemaster.exception.ApiException;
import cn.valnetia.gamemaster.login.LoginPlatform;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.BaseAccountFragment;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.user.UserLoginManager;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;
import cn.valnetia.gamemaster.ui.view.Web;

import java.lang.ref.WeakReference;

/**
 * Account setting activity.
 */

public class ActivityUserSetting extends ActivityBase {
    private TextView phoneNumberText;
    private TextView passwordText;
    private View passwordItem;

    /**
     * Shown in place of phoneNumberText when no phone is bound; updatePhoneSection always toggles
     * the two as a pair.
     */
    private View phoneBindHint;
    private View wechatItem;
    private ImageView arrowImage;
    /**
     * After updateBindStatus runs, only one text of each bind/unbind pair is visible.
     */
    private TextView qqBindText;
    private TextView qqUnbindText;
    private TextView wechatBindText;
    private TextView wechatUnbindText;

    private View qqItem;
    private View phoneItem;
    private View huaweiItem;

    /**
     * Cached from the profile by updateUserInfo. The click handler reads these flags rather than
     * the profile, so they hold until the next refresh in onResume or after a successful unbind.
     */
    private boolean hasPassword;
    private boolean qqBound;
    private boolean wechatBound;
    private boolean huaweiBound;
    private TextView huaweiUnbindText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);

        // Any non-null value under this key only triggers the re-bind toast; the content of the
        // extra is never read.
        if (getIntent().getStringExtra("cn.valnetia.gamemaster.intent.from.which") != null) {
            UiUtils.showToastRes(R.string.toast_rebind_third_part);
        }

        // One listener instance serves all five rows and dispatches on the clicked view's id.
        ItemClickListener clickListener = new ItemClickListener();
        passwordItem = findViewById(R.id.item_password);
        passwordItem.setOnClickListener(clickListener);

        passwordText = (TextView)findViewById(R.id.text_password);
        phoneItem = findViewById(R.id.item_phone_number);
        phoneItem.setOnClickListener(clickListener);

        // Looked up inside phoneItem rather than the whole layout, so these ids resolve within
        // that row.
        phoneNumberText = (TextView)phoneItem.findViewById(R.id.text_phone_number);
        phoneBindHint = phoneItem.findViewById(R.id.text_goto_bind);
        arrowImage = (ImageView)findViewById(R.id.img_arrow);

        qqItem = findViewById(R.id.item_qq);
        qqItem.setOnClickListener(clickListener);
        qqBindText = (TextView)findViewById(R.id.text_goto_bind_qq);
        qqUnbindText = (TextView)findViewById(R.id.text_goto_unbind_qq);

        wechatItem = findViewById(R.id.item_wechat);
        wechatItem.setOnClickListener(clickListener);
        wechatBindText = (TextView)findViewById(R.id.text_goto_bind_wechat);
        wechatUnbindText = (TextView)findViewById(R.id.text_goto_unbind_wechat);

        huaweiItem = findViewById(R.id.item_huawei);
        huaweiItem.setOnClickListener(clickListener);
        huaweiUnbindText = (TextView)findViewById(R.id.text_goto_unbind_huawei);

        // Hide QQ/WeChat when feature two is on.
        if (UiUtils.isFeatureTwoOn()) {
            // onResume applies the same rule again on each refresh, and also hides both rows for a
            // HUAWEI login.
            setQqWechatVisible(false,false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holding the cancellation entry is inflated only when feature two is off, so
        // item_cancel_account can only reach onOptionsItemSelected in that mode.
        if (!UiUtils.isFeatureTwoOn()) {
            getMenuInflater().inflate(R.menu.menu_user_setting, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_cancel_account) {
            StatReporter.reportEvent(this, StatReporter.StatEvent.ACCOUNTSETTING_PAGE_MORE_CLICK);// 统计我的账号页面"..."点击量
            // Cancellation needs confirmation first. On confirm, an H5 page opens with the
            // application context, and "page=cancelaccount" is appended straight onto the base URL
            // from Web.getH5Url.
            new ConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityWeb.open(getApplicationContext(),
                            Web.getH5Url(ActivityUserSetting.this) + "page=cancelaccount",
                            R.string.user_setting_cancel_account_text, false);
                }
            }).show();
            // Returning true marks the item as handled here, so the base class does not also
            // process it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 当从页面初始化完成以及再次进入该页面：调用该函数，登陆后更新user profile
     */
    @Override
    protected void onResume() {
        // Without a session profile nothing is refreshed, and the rows keep whatever onCreate or
        // the last resume left.
        UserProfile profile = AccountManager.getInstance().getUserSession();
        if (profile != null) {
            LoginPlatform thirdPartType = profile.getThirdPartType();
            if (UiUtils.isFeatureTwoOn() || LoginPlatform.HUAWEI.equals(thirdPartType)) {
                setQqWechatVisible(false,false);
            } else {
                // Each row shows when the login was not through a third party (type null), or when
                // it came through a different platform and a phone number is bound. Example: a
                // WEIXIN login with a phone bound shows QQ and hides WeChat, while a QQ login with
                // no phone hides both.
                setQqWechatVisible(thirdPartType == null
                                || !thirdPartType.equals(LoginPlatform.QQ) && AccountManager.hasPhoneNumber(),
                         thirdPartType == null
                                || !thirdPartType.equals(LoginPlatform.WEIXIN) && AccountManager.hasPhoneNumber());
            }
            // Update user profile.
            updateUserInfo(profile);
        }
        super.onResume();
    }

    private void updateUserInfo(UserProfile profile) {
        // Re-enables the phone row and its arrow on every refresh.
        phoneItem.setClickable(true);
        arrowImage.setVisibility(View.VISIBLE);

        // The password row's label and click handler both read this flag (set vs modify password).
        hasPassword = !profile.isPasswordEmpty();
        // A platform counts as bound when its id on the profile is non-empty, so both null and an
        // empty id mean unbound.
        qqBound = !TextUtils.isEmpty(profile.getQqId());
        wechatBound = !TextUtils.isEmpty(profile.getWeChatId());
        huaweiBound = !TextUtils.isEmpty(profile.getHuaweiUid());
        // updatePhoneSection must run after hasPassword is set above, because it picks the
        // password label from that flag.
        updatePhoneSection(profile);
        updateBindStatus(qqBound, wechatBound);
        // The HUAWEI row appears only for an account that has a HUAWEI id bound but did not log in
        // through HUAWEI. The row offers only unbinding, with no bind action.
        setHuaweiItemVisible(LoginPlatform.HUAWEI != profile.getThirdPartType() && huaweiBound);
    }

    private void setHuaweiItemVisible(boolean visible) {
        huaweiItem.setVisibility( visible ? View.VISIBLE : View.GONE);

    }

    /**
     * The phone number and the bind hint are mutually exclusive, both driven by
     * AccountManager.hasPhoneNumber(). The masked number is set even while it is hidden.
     */
    private void updatePhoneSection(UserProfile profile) {
        phoneNumberText.setVisibility(AccountManager.hasPhoneNumber() ? View.VISIBLE : View.GONE);
        phoneNumberText.setText(UiUtils.maskMiddle(profile.getPhoneNumber()));
        phoneBindHint.setVisibility(AccountManager.hasPhoneNumber() ? View.GONE : View.VISIBLE);

        // The password row needs both a bound phone number and feature two on. Otherwise it is
        // hidden and its label is left unchanged.
        boolean isShowPasswordItem = AccountManager.hasPhoneNumber() && UiUtils.isFeatureTwoOn();
        passwordItem.setVisibility(isShowPasswordItem ? View.VISIBLE : View.GONE);

        if (isShowPasswordItem) {
            Resources resources = this.getResources();
            String text = (hasPassword) ? resources.getString(R.string.setting_modify_password) :
                    resources.getString(R.string.setting_set_password);
            passwordText.setText(text);
        }
    }

    private void setQqWechatVisible(boolean isQQShow, boolean isWechatShow) {
        // Hidden rows use GONE rather than INVISIBLE, so they take no layout space.
        qqItem.setVisibility(isQQShow ? View.VISIBLE : View.GONE);
        wechatItem.setVisibility(isWechatShow ? View.VISIBLE : View.GONE);
    }

    private void updateBindStatus(boolean qqBound, boolean wechatBound) {

        qqUnbindText.setVisibility(qqBound ? View.VISIBLE : View.GONE);
        qqBindText.setVisibility(qqBound ? View.GONE : View.VISIBLE);

        wechatUnbindText.setVisibility(wechatBound ? View.VISIBLE : View.GONE);
        wechatBindText.setVisibility(wechatBound ? View.GONE : View.VISIBLE);
        UserIdentifier.isVipValidByExpiry();
    }

    /**
     * Ends the current session on the server; without a session the page is only finished when asked to.
     */
    public static void logoutSession(Activity activity, AccountManager.LogoutReason reason, boolean finish,
                                     boolean showProgress) {
        SessionInfo sessionInfo = AccountManager.getInstance().getToken();
        if (sessionInfo == null) {
            if (finish) {
                activity.finish();
            }
            return;
        }
        // A missing session object and an empty session id take the same early exit: no server
        // call and no logout, and the page finishes only if asked.
        String sessionId = sessionInfo.getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            if (finish) {
                activity.finish();
            }
            return;
        }
        // The activity goes to the callback's base class only when showProgress is true.
        // BindCallback still keeps its own reference, so it can finish the page either way.
        AccountApi.deleteSession(sessionId, new BindCallback(activity, reason, finish, showProgress));
    }

    /**
     * 注销当前session的回调
     */
    private static class BindCallback extends ActivityCallback {
        /**
         * The reason handed to AccountManager.logout once the server has deleted the session.
         */
        private final AccountManager.LogoutReason thirdPartyType;
        private final boolean finishOnSuccess;
        private final Activity activity;

        BindCallback(Activity activity, AccountManager.LogoutReason thirdPartyType, boolean finish, boolean needActivity) {
            // The base callback receives the activity only when needActivity is true;
            // logoutSession passes showProgress here.
            super(needActivity ? activity : null);
            this.activity = activity;
            this.thirdPartyType = thirdPartyType;
            this.finishOnSuccess = finish;
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            // The profile is read before AccountManager.logout runs, while the session still
            // exists, so the login platform can still be found.
            LoginPlatform pType = null;
            UserProfile profile = AccountManager.getInstance().getUserSession();
            if (profile != null){
                pType = profile.getThirdPartType();
                if(pType != null) {
                    // For a third-party login, that platform's own step in openThirdPartyLogin
                    // runs before the local logout.
                    openThirdPartyLogin(activity, pType,finishOnSuccess);
                }
            }
            AccountManager.logout(thirdPartyType);
            // For a HUAWEI login the page is not finished here, because openThirdPartyLogin has
            // already passed finishOnSuccess to setLoginScreenVisible. With no profile, pType
            // stays null and the page finishes as requested. The isFinishing check keeps finish
            // from being called on a page already closing.
            if (finishOnSuccess && LoginPlatform.HUAWEI != pType) {
                Activity activity = this.activity;
                if (activity != null && !activity.isFinishing() ) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Static, so it outlives this page instance. The QQ and WEIXIN bind paths set it before login
     * starts, and AccountCallback reads it to name the platform in the 409 failure dialog.
     */
    private static LoginPlatform selectedThirdParty;

    private static void openThirdPartyLogin(Context context, LoginPlatform thirdPartType,boolean finish) {
        // Only the four listed platforms do anything, and any other value falls through silently.
        // Switching on a null enum throws, so callers check for null first.
        switch (thirdPartType) {
            case QQ:
                UserLoginManager.instance.onPageExit(context);
                break;
            case WEIBO:
                UserLoginManager.instance.onLogout();
                break;
            case WEIXIN:
                UserLoginManager.instance.openAccountPage(context);
                break;
            case HUAWEI:
            	 // The HUAWEI branch needs an Activity; with any other Context nothing happens.
            	 if(context instanceof Activity){
            	        UserLoginManager.instance.setLoginScreenVisible((Activity)context,finish);
            	 }
            	break;
        }
    }

    /**
     * Handles the reply to an unbind request (or a bind request when isBinding is true). isBinding
     * chooses between the error-code dialog for binding and toasts for unbinding.
     */
    private final class AccountCallback extends ActivityCallback {
        private final boolean isBinding;

        private AccountCallback(Activity activity, boolean isBinding) {
            super(activity, new ActivityCallback.ActivityCallbackHelper(activity));
            this.isBinding = isBinding;
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            final int statusCode = response.statusCode;
            switch (statusCode) {
                // Even these success status codes still need the body's result code checked.
                // handleErrorResponse does that, and it also covers the success path.
                case 200:
                case 202:
                case 204:
                    handleErrorResponse(response, isBinding);
                    break;

                // A conflict shows the bind-failure dialog for the platform last stored in
                // selectedThirdParty, with isFinish false.
                case 409:
                    showBindFailDialogByResponse(getActivity(), response, selectedThirdParty, false);
                    break;

                case 500:
                    // Example: a 500 with isBinding false toasts the server-error text followed by
                    // "(code = 500)". With isBinding true, the formatted text goes unused and the
                    // code dialog shows instead.
                    showErrorOrToast(getActivity(),
                            String.format("%s (code = %d)", getString(R.string.account_message_server_error),
                                    response.statusCode),
                            response.statusCode, isBinding);
                    break;

                default:
                    // Any other status, for example 403, is formatted into the unbind-failed text.
                    // When binding, only the error-code dialog appears.
                    showErrorOrToast(getActivity(),
                            String.format(getString(R.string.account_message_unbind_failed_with_code),
                                    response.statusCode), response.statusCode, isBinding);
                    break;
            }
        }

        @Override
        protected void onFailure() {
            super.onFailure();
        }

        private void handleErrorResponse(HttpResponse response, boolean isBinding) {

            // A body is needed to read a result code. Without one, the bind-failed text is
            // toasted, or the code dialog is shown when binding.
            if (response.body != null) {
                LoginResponse loginResponse = new LoginResponse(response.body);
                int resultCode = loginResponse.getResultCode();
                // Result code 0 is the only success. It goes on to bindAccountWithCallback, which
                // reports the event and refreshes the rows.
                if (resultCode == 0) {
                    bindAccountWithCallback(loginResponse, isBinding);
                    return;
                }
                // When binding, every non-zero result code gets the same dialog, and that dialog
                // shows the HTTP status code rather than the result code.
                if (isBinding) {
                    showErrorCodeDialog(getActivity(), response.statusCode);
                    return;
                }
                // For unbinding, result codes 127, 132, 135 and 136 map to fixed messages. Any
                // other code toasts the unbind-failed text with the HTTP status code, for example
                // 200.
                switch (resultCode) {
                    case 127:
                        // Verify failed.
                        UiUtils.showToastRes(R.string.account_message_info_verify_error);
                        return;

                    case 132:
                        UiUtils.showToastRes(R.string.account_message_phone_already_bind);
                        return;

                    case 135:
                    case 136:
                        // Server error.
                        UiUtils.showToastRes(R.string.account_message_server_error);
                        return;
                    default: {
                        // unbind failed.
                        UiUtils.showToast(String.format(getString(R.string.account_message_unbind_failed_with_code),
                                response.statusCode));
                        return;
                    }
                }
            } else {
                showErrorOrToast(getActivity(),
                        String.format(UiUtils.getStringRes(getActivity(), R.string.account_message_bind_failed),
                                response.statusCode), response.statusCode, isBinding);
            }
        }
    }

    /**
     * ensureLoginListener registers at most one instance with UserLoginManager per page instance.
     */
    private final class LoginListener implements UserLoginManager.LoginCallback {
        private final WeakReference<ActivityUserSetting> settingRef;

        private LoginListener(ActivityUserSetting setting) {
            super();
            settingRef = new WeakReference<ActivityUserSetting>(setting);
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_password:
                	// The password row opens account page 5 when a password exists and page 10
                	// otherwise. These are fragment sequences passed to
                	// ActivityUserAccount.launchFragment.
                	if(hasPassword){
                		startUserAccountActivity(5);
                	}else{
                		startUserAccountActivity(10);
                	}
                    break;
                case R.id.item_phone_number:
                    if (isBusy()) {
                        return;
                    }
                    boolean mIsPhoneNumberBound = AccountManager.hasPhoneNumber();
                    if (mIsPhoneNumberBound) {
                        // A bound phone number can be changed only when the contract status is not
                        // 3. For status 3 a toast refuses the change; otherwise a confirmation
                        // dialog leads on to page 6.
                        if (UserIdentifier.getContractStatus() == 3) {
                            UiUtils.showToastRes(R.string.toast_can_not_change_bind);
                        } else {
                            showChangePhoneDialog();
                        }
                    } else {
                        // With no phone bound, the bind page (sequence 4) opens directly, with no
                        // dialog.
                        startUserAccountActivity(4);
                    }
                    break;
                case R.id.item_qq:
                    if (isBusy()) {
                        return;
                    }
                    if (qqBound) {
                        showUnbindDialog(LoginPlatform.QQ);
                    } else {
                        // selectedThirdParty is set before login starts, so a later 409 reply can
                        // name the platform. The returned ResultCallback is kept so
                        // onActivityResult can forward the login result to it.
                        selectedThirdParty = LoginPlatform.QQ;
                        ensureLoginListener();
                        activityResultListener = UserLoginManager.instance.requestLogin(ActivityUserSetting.this, true);
                    }
                    break;
                case R.id.item_wechat:
                    if (isBusy()) {
                        return;
                    }
                    if (wechatBound) {
                        showUnbindDialog(LoginPlatform.WEIXIN);
                    } else {
                        // WEIXIN login starts through requireLogin, which can throw ApiException.
                        // Its message is then toasted, and no result listener is stored on this
                        // path.
                        try {
                            selectedThirdParty = LoginPlatform.WEIXIN;
                            ensureLoginListener();
                            UserLoginManager.instance.requireLogin(ActivityUserSetting.this, true);
                        } catch (ApiException e) {
                            UiUtils.showToast(e.getMessage());
                        }
                    }
                    break;
                case R.id.item_huawei:
                	if (isBusy()) {
                        return;
                    }
                	// HUAWEI has no bind action here, so clicking an unbound row does nothing.
                	if (huaweiBound) {
                        showUnbindDialog(LoginPlatform.HUAWEI);
                    }
                	break;
            }
        }
    }

    /**
     * Assigned only by the QQ bind path. onActivityResult forwards every result to it while it is
     * non-null.
     */
    private UserLoginManager.ResultCallback activityResultListener;
    /**
     * Created lazily, so the listener is added to UserLoginManager at most once per page instance.
     */
    private LoginListener loginListener;

    private void showChangePhoneDialog() {
        AppDialog2 dialog = new BaseDialog(this);
        dialog.setTitle(R.string.change_number_dialog_title);
        dialog.setMessage(R.string.change_number_dialog_message);
        dialog.setMessageGravity(Gravity.CENTER);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.change_number_dialog_positive_button, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startUserAccountActivity(6);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Starts an account page.
     *
     * @param fragmentSequence which account page to show.
     */
    private void startUserAccountActivity(int fragmentSequence) {
        ActivityUserAccount.launchFragment(this, fragmentSequence);
    }

    private boolean isBusy() {
        return false;
    }

    /**
     * @param thirdPartType 要解绑的第三方登录平台
     */
    private void showUnbindDialog(final LoginPlatform thirdPartType) {
        // The login check runs before any dialog is built. The unbind handler reads the session
        // and profile again at click time.
        if (!AccountManager.isLoggedIn()) { return; }

        AppDialog2 dialog = new BaseDialog(this);
        dialog.setTitle(R.string.unbind_account_dialog_title);
        // Falls back to a generic third-party label for any platform other than the three handled.
        String account = getString(R.string.text_third_part_account);
        if (LoginPlatform.QQ == thirdPartType){
            account = getString(R.string.text_account_qq);
        } else if (LoginPlatform.WEIXIN == thirdPartType){
            account = getString(R.string.text_account_wechat);
        }else if (LoginPlatform.HUAWEI == thirdPartType){
        	 account = getString(R.string.text_account_huawei);
        }
        String colorFont1 = getString(R.string.unbind_account_dialog_color_message1);
        String colorFont2 = getString(R.string.unbind_account_dialog_color_message2);
        String promptFmt = getString(R.string.unbind_account_dialog_message);
        // The message format takes four arguments in this order: platform name, first highlight,
        // platform name again, second highlight.
        String content = String.format(promptFmt, account,colorFont1,account,colorFont2);

        SpannableString spannableString = new SpannableString(content);
        // Each highlight is found at its first occurrence in the formatted text. Both highlight
        // strings must therefore appear in it, and not earlier inside the platform name. A start
        // of -1 is out of range for setSpan.
        int start1 = content.indexOf(colorFont1);
        int start2 = content.indexOf(colorFont2);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_game_14)), start1, colorFont1.length() + start1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_game_14)), start2, colorFont2.length() + start2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        dialog.setMessage(spannableString);
        // Here the negative button performs the unbind and the positive button cancels, the
        // reverse of the change-phone dialog.
        dialog.setNegativeButton(R.string.text_account_unbind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountManager manager = AccountManager.getInstance();
                SessionInfo sessionInfo = manager.getToken();
                UserProfile userProfile = manager.getUserSession();
                // account and bindType stay empty when the profile is gone or the platform is none
                // of the three, and the request is still sent with those values.
                String account = "";
                String bindType = "";
                if (userProfile != null){
                    if (LoginPlatform.QQ == thirdPartType){
                        account = userProfile.getQqId();
                        bindType = "qq";
                    }
                    else if (LoginPlatform.WEIXIN == thirdPartType){
                        account = userProfile.getWeChatId();
                        bindType = "weixin";
                    }
                    else  if (LoginPlatform.HUAWEI == thirdPartType){
                    	account = userProfile.getHuaweiUid();
                    	bindType = "huawei";
                    }
                }

                // The callback is built with isBinding false, so failures come back as toasts
                // rather than the error-code dialog.
                AccountApi.bindThirdParty(false, account, null, sessionInfo.getUserId(), bindType, new
                        AccountCallback(ActivityUserSetting.this, false));
            }
        });
        dialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityResultListener != null) {
            activityResultListener.onResult(requestCode, resultCode, data);
        }
    }

    private void ensureLoginListener() {
        if (loginListener == null) {
            loginListener = new LoginListener(this);
            UserLoginManager.instance.addItem(loginListener);
        }
    }

    /**
     * 绑定时弹出错误码对话框,解绑时提示message
     *
     * @param activity  当前页面
     * @param message   解绑失败时提示的文字
     * @param code      错误码
     * @param isBinding 当前是绑定还是解绑
     */
    public static void showErrorOrToast(Activity activity, String message, int code, boolean isBinding) {
        // When binding, message is ignored and only the code reaches the dialog.
        if (isBinding) {
            showErrorCodeDialog(activity, code);
        } else {
            UiUtils.showToast(message);
        }
    }

    /**
     * @param httpResponse 响应
     * @param login        选中的平台
     * @param activity     当前activity
     */
    public static void showBindFailDialogByResponse(Activity activity,HttpResponse httpResponse,
                                                    LoginPlatform login, boolean isFinish) {
        // Only result code 133 in the body counts as an existing bind history. A missing body or
        // any other code shows the dialog without the customer-service button.
        boolean isHasBindHistory = false;
        if (httpResponse.body != null) {
            LoginResponse loginResponse = new LoginResponse(httpResponse.body);
            int resultCode = loginResponse.getResultCode();
            isHasBindHistory = resultCode == 133;
        }
        showBindFailDialog(activity, login, isHasBindHistory, isFinish);
    }

    /**
     * @param selectedThirdParty qq/wechat/huawei
     * @param isHasBindHistory   是否已有绑定记录
     */
    private static void showBindFailDialog(final Activity activity, LoginPlatform selectedThirdParty,
                                           boolean isHasBindHistory, boolean isFinish) {
    	// Returns early when the activity is gone, so no dialog is attached to a page that has
    	// been closed.
    	if (UiUtils.isActivityGone(activity)) {
            return;
        }

        BindFailDialog fDialog = new BindFailDialog(activity);
        fDialog.setTitle(R.string.bind_fail_dialog_title);

        // Stays empty for a null or unlisted platform, and is passed to setupContent unchanged.
        String third_part_account = "";
        if (LoginPlatform.QQ == selectedThirdParty) {
            third_part_account = activity.getString(R.string.text_account_qq);
        } else if (LoginPlatform.WEIXIN == selectedThirdParty) {
            third_part_account = activity.getString(R.string.text_account_wechat);
        }else if(LoginPlatform.HUAWEI == selectedThirdParty){
        	third_part_account = activity.getString(R.string.text_account_huawei);
        }

        // The same layout is used with and without bind history; setupContent receives the flag
        // that tells the two cases apart.
        int layoutId = R.layout.dialog_bind_fail_of_has_bind_history_layout;
        fDialog.inflateLayout(layoutId);
        fDialog.setupContent(activity, third_part_account, isHasBindHistory, isFinish);

        // Only a bind history adds the help-center button, which opens the H5 page with
        // "page=category" appended to the base URL.
        if (isHasBindHistory) {
            fDialog.setNegativeButton(R.string.bind_account_fail_dialog_contact_consumer_service,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityWeb.open(activity, Web.getH5Url(activity) + "page=category",
                                    R.string.activity_label_help_center, false);
                        }
                    });
        }
        fDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        fDialog.setCanceledOnTouchOutside(false);
        fDialog.show();
    }

    /**
     * @param statusCode 错误码
     */
    public static void showErrorCodeDialog(Activity context, int statusCode) {
        if (UiUtils.isActivityGone(context)) {
            return;
        }
        MessageDialog2 dialog2 = new MessageDialog2(context);
        dialog2.setTitle(context.getString(R.string.bind_fail_dialog_title));
        // The status is formatted into bind_fail_dialog_message, so that string must take an
        // integer as its first format argument. Example: 409 fills that slot.
        String content = String.format(context.getString(R.string.bind_fail_dialog_message), statusCode );
        dialog2.setMessage(content);
        dialog2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
    }

    /**
     * @param loginResponse 登录返回的消息体
     * @param isBinding     当前是绑定还是解绑
     */
    private void bindAccountWithCallback(final LoginResponse loginResponse, final boolean isBinding) {
        // The listener is passed to BaseAccountFragment.enterAccount, which reports back through
        // onSuccess2 or onFailure2.
        VipStatusUpdater.UpdateListener callback = new VipStatusUpdater.UpdateListener() {
            @Override
            public void onSuccess2() {
            	// nickName holds the success message, for binding or unbinding as isBinding
            	// selects, not a nickname.
            	String nickName = isBinding ? getString(R.string.account_message_bind_success) :
                        getString(R.string.account_message_unbind_success);

                StatReporter.StatEvent event = isBinding ?
                		StatReporter.StatEvent.ACCOUNT_THIRDPARTY_BIND_SUCCEED :
                        StatReporter.StatEvent.ACCOUNT_THIRDPARTY_UNBIND_SUCCEED;
                StatReporter.reportEvent(ActivityUserSetting.this, event);
                UiUtils.showToast(nickName);
                // The profile is read again at success time, so the rows reflect the updated
                // bindings. With no session, nothing is refreshed.
                UserProfile userSession = AccountManager.getInstance().getUserSession();
                if (userSession != null) updateUserInfo(userSession);
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isFinished() {
                return true;
            }

            @Override
            public void onFailure2(int statusCode) {
                // Failures reuse the unbind-failed text even when binding. In that case
                // showErrorOrToast shows the code dialog instead and the text goes unused.
                showErrorOrToast(ActivityUserSetting.this, String.format(
                        ActivityUserSetting.this.getString(R.string.account_message_unbind_failed_with_code),
                        statusCode), statusCode, isBinding);
            }
        };
        UserProfile userProfile = AccountManager.getInstance().getUserSession();

        // Whether the profile already has a third-party nickname is passed to enterAccount; a
        // missing profile counts as false.
        boolean hasThirdPartNickName = (userProfile != null && userProfile.hasThirdPartNickName());
        BaseAccountFragment.enterAccount(this, loginResponse, hasThirdPartNickName, callback);
    }

}
