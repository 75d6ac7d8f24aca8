/*
 * Handles the server's answer to a password login and routes each outcome one of two ways. If
 * either constructor callback is set, results go only through notifyResult, and toasts and
 * account-event reports are suppressed. With no callback, failures are reported and toasted, and
 * success runs the welcome and page-opening steps. onSuccess hands status 202 or 0 to
 * handleLoginResponse, which checks the body's result code and session. finishLogin then starts
 * showPostLoginFlow with a listener that completes the result once the VIP status update ends.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.LoginNavigator;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.security.DataReporter;
import cn.valnetia.gamemaster.ui.AutoBuyReminder;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;
import cn.valnetia.gamemaster.ui.view.Web;

import com.dalvolin.common.Logger;

import java.net.HttpURLConnection;

/**
 * 登录请求的处理
 */
public class LoginHandler extends LoginHelper {

	/**
	 * Sent with the country code taken from phoneNumber to trackAccountEvent in every login_result
	 * report.
	 */
	private final int requestCode;
	private final String phoneNumber;
	/**
	 * Taken once from the base callback at construction; every stat report uses it.
	 */
	protected final Context appContext;
	private final LoginFragment2.LoginCallback successCallback;
	private final LoginFragment2.ActivityResultListener resultCallback;

	/**
	 * Sent to callbacks as the status code when there is no response or the request failed. It is
	 * also passed as a message id, where showToast turns any negative id into the generic
	 * login-failed text.
	 */
	private static final int FAILURE_CODE = -1;
	/**
	 * Used only when the network is unavailable, so callbacks can tell that case apart from
	 * FAILURE_CODE.
	 */
	private static final int NETWORK_ERROR_CODE = -2;

	/**
	 * 构造函数
	 *
	 * @param activity        Activity
	 * @param requestCode     请求码
	 * @param phoneNumber     手机号
	 * @param successCallback 成功回调
	 */
	public LoginHandler(@Nullable Activity activity, int requestCode, String phoneNumber, @Nullable LoginFragment2.LoginCallback successCallback) {
		this(activity, requestCode, phoneNumber, successCallback, null);
	}

	/**
	 * 构造函数
	 *
	 * @param activity        Activity
	 * @param requestCode     请求码
	 * @param phoneNumber     手机号
	 * @param successCallback 成功回调
	 * @param resultCallback  结果回调
	 */
	public LoginHandler(@Nullable Activity activity, int requestCode, String phoneNumber, @Nullable LoginFragment2.LoginCallback successCallback, @Nullable LoginFragment2.ActivityResultListener resultCallback) {
		super(activity);
		this.requestCode = requestCode;
		this.phoneNumber = phoneNumber;
		this.appContext = this.getCurrentContext();
		this.successCallback = successCallback;
		this.resultCallback = resultCallback;
	}

	/**
	 * True puts the handler in callback mode, which each branch below checks before showing any
	 * UI.
	 */
	private boolean hasCallback() {
		return this.successCallback != null || this.resultCallback != null;
	}

	private boolean hasResultCallback() {
		return this.resultCallback != null;
	}

	private boolean hasSuccessCallback() {
		return this.successCallback != null;
	}

	@Override
	protected void onSuccess(HttpResponse response) {
		if (response != null) {
			Logger.logInfo("DalvolinAuth", "response code = " + response.statusCode);
		}
		int messageResId = R.string.account_action_result_login_failed;
		String status = null;
		// There are three outcomes: no response, an accepted status (202 or 0) whose body is
		// parsed further, and any other status. For example, a 500 keeps the generic failure
		// message and is reported as "failed(500)". Only 401 and 403 pick more specific messages.
		if (response == null) {
			reportLoginResult(false);
			status = "failed(no response)";
		} else if (HttpURLConnection.HTTP_ACCEPTED == response.statusCode || response.statusCode == 0) {
			handleLoginResponse(response);
			return;
		} else {
			status = String.format("failed(%d)", response.statusCode);
			reportLoginResult(false);
			switch (response.statusCode) {
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					messageResId = R.string.account_message_account_password_error;
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					messageResId = R.string.account_message_be_frozen;
					break;
			}
		}
		if (this.hasCallback()) {
			// Callbacks get the raw HTTP status and body, or FAILURE_CODE and a null body when
			// there was no response.
			this.notifyResult(false, response == null ? FAILURE_CODE : response.statusCode, (response == null) ? null : response.body, LoginFragment2.AccountStatus.UNKNOWN);
		} else {
			this.reportLoginStatus(status);
			showErrorMessage(messageResId, false);
		}
	}

	@Override
	protected void onFailure() {
		super.onFailure();
		if (this.hasCallback()) {
			this.notifyResult(false, FAILURE_CODE, null, LoginFragment2.AccountStatus.UNKNOWN);
		} else {
			showDefaultError();
		}
	}

	protected void showDefaultError() {
		showErrorMessage(FAILURE_CODE, false);
	}

	/**
	 * Nothing is shown in callback mode. With isContinueVipDialog the toast is deferred through
	 * LoginNavigator.runAfterLogin instead of being shown at once.
	 */
	protected void showErrorMessage(final int messageResId, boolean isContinueVipDialog) {
		if (hasCallback()) {
			return;
		}
		if (isContinueVipDialog) {
			LoginNavigator.runAfterLogin(getActivity(), new LoginNavigator.Callback() {
				@Override
				public void onNavigate() {
					showToast(messageResId);
				}
			});
		} else {
			showToast(messageResId);
		}
	}

	private void showToast(int messageResId) {
		// Toasts appear only while UiUtils.isFeatureTwoOn() is true; a negative id such as
		// FAILURE_CODE is replaced by the generic login-failed string.
		if (UiUtils.isFeatureTwoOn()) {
			UiUtils.showToastRes((messageResId < 0) ? R.string.account_action_result_login_failed : messageResId);
		}
	}

	/**
	 * Unlike showToast, this ignores the feature flag and shows the toast whenever no callback is
	 * set.
	 */
	private void showMessage(int messageResId) {
		if (this.hasCallback()) {
			return;
		}
		UiUtils.showToastRes(messageResId);
	}

	private void handleLoginResponse(@NonNull final HttpResponse response) {
		LoginResponse loginResponse = new LoginResponse(response.body);
		String errorStatus = null;
		int resultCode = loginResponse.getResultCode();
		// Toasts from showLoginError are shown only outside callback mode. Any nonzero result code
		// counts as a failure even when nothing is shown.
		if (showLoginError(resultCode, !this.hasCallback())) {
			errorStatus = String.format("failed(%d)", resultCode);
			reportLoginResult(false);
		} else {
			DalvolinUserInfo userInfo = loginResponse.getUserInfo();
			// Even with result code 0, a missing user id or session id fails the login.
			if (isSessionInvalid(userInfo, loginResponse.getSessionInfo())) {
				reportLoginResult(false);
				errorStatus = "failed(UserAuthInfo is not Normal)";
			}
		}
		// A non-empty errorStatus means one of the checks above failed, so the flow stops here and
		// finishLogin is never reached.
		if (!TextUtils.isEmpty(errorStatus)) {
			if (this.hasCallback()) {
				this.notifyResult(false, resultCode, response.body, LoginFragment2.AccountStatus.UNKNOWN);
			} else {
				this.reportLoginStatus(errorStatus);
				showDefaultError();
			}
			return;
		}
		// The registration event is saved in both modes before the post-login flow starts.
		if (LoginFragment2.isRegisterStatus(loginResponse)) {
			DataReporter.getInstance().saveRegisterEvent(loginResponse.getUserInfo().userId);
		}
		// Success stats are sent only in UI mode; in callback mode the caller receives the result
		// instead.
		if (!this.hasCallback()) {
			this.reportLoginStatus("succeed");
			this.reportLoginResult(true);
		}
		finishLogin(response, loginResponse);
	}

	private void reportLoginStatus(@NonNull String status) {
		BaseAccountFragment.trackAccountEvent(this.appContext, this.requestCode, "login_result", status, LoginFormHolder.extractCountryCode(this.phoneNumber));
	}

	protected void reportLoginResult(boolean succeed) {
		StatReporter.reportEventWithKeyValue(this.appContext, StatReporter.StatEvent.PAGE_LOGIN_IN_SUCCESS, "password", succeed ? "yes" : "no");
	}

	private LoginFragment2.AccountStatus parseLoginStatus(int loginStatus) {
		if (loginStatus == LoginFragment2.AccountStatus.LOGIN.getLoginStatus()) {
			return LoginFragment2.AccountStatus.LOGIN;
		} else if (loginStatus == LoginFragment2.AccountStatus.REGISTER.getLoginStatus()) {
			return LoginFragment2.AccountStatus.REGISTER;
		} else {
			return LoginFragment2.AccountStatus.UNKNOWN;
		}
	}

	//完成登录后续工作
	private void finishLogin(@NonNull final HttpResponse response, @NonNull final LoginResponse loginResponse) {
		// Both flags are read now, so the listener's later callbacks use the values from this
		// response.
		final boolean registered = LoginFragment2.isRegisterStatus(loginResponse);
		final boolean reactivation = loginResponse.isReactivation();
		final VipStatusUpdater.UpdateListener listener = new VipStatusUpdater.UpdateListener() {
			@Override
			public void onSuccess2() {
				AutoBuyReminder.remindIfNeeded(appContext);
				UserProfile.setNicknameOverride(UiUtils.maskMiddle(phoneNumber));
				if (loginResponse.getUserInfo().avatar != null) {
					UserProfile.setChannel(loginResponse.getUserInfo().avatar);
				}
				if (loginResponse.getUserInfo().appNickName != null) {
					UserProfile.setToken(loginResponse.getUserInfo().appNickName);
				}
				if (hasCallback()) {
					setReactivationDialog(registered, reactivation);
					// When successCallback is set, the body's result code (0 on this path) is
					// sent; otherwise the HTTP status, such as 202, is sent. notifyResult itself
					// prefers resultCallback when both callbacks are set.
					LoginHandler.this.notifyResult(true, hasSuccessCallback() ? loginResponse.getResultCode() : response.statusCode, response.body, parseLoginStatus(loginResponse.getLoginStatus()));
				} else {
					showMessage(R.string.account_message_welcome_back);
					reportLogin(getActivity(), AccountManager.getInstance().getUserSession(), UserIdentifier.getUserStatus(), true, registered);
					// The reactivation flag becomes needFinish, so a reactivated account reaches
					// the account page through LoginNavigator.runAfterLogin.
					openLoginPage(getActivity(), reactivation);
				}
			}

			@Override
			public void onFailure2(int errorCode) {
				if (hasCallback()) {
					setReactivationDialog(registered, reactivation);
					LoginHandler.this.notifyResult(false, errorCode, response.body, LoginFragment2.AccountStatus.UNKNOWN);
				} else {
					showErrorMessage(FAILURE_CODE, reactivation);
				}
			}

			@Override
			public boolean isFinished() {
				// True exactly when no callback is set.
				return !hasCallback();
			}

			@Override
			public boolean isCancelled() {
				return false;
			}
		};

		showPostLoginFlow(this.getActivity(), loginResponse, false, listener);
	}

	public static void setReactivationDialog(boolean registered, boolean reactivation) {
		Web.setNeedShowReactivationDialogForH5(reactivation);
	}

	/**
	 * 通知上层登录结果
	 *
	 * @param succeed    是否成功，true=成功，false=不成功
	 * @param statusCode 状态码
	 * @param body       返回的载荷
	 * @param status     登录状态，{@link cn.valnetia.gamemaster.ui.user.LoginFragment2.AccountStatus}
	 */
	private void notifyResult(boolean succeed, int statusCode, byte[] body, LoginFragment2.AccountStatus status) {
		// resultCallback takes precedence: it gets the body decoded with the platform default
		// charset, plus the accel token only on success. successCallback gets the profile and
		// access token on success (an empty string when there is no SessionInfo), or just the
		// status code on failure. If neither callback is set, nothing happens.
		if (this.hasResultCallback()) {
			this.resultCallback.onResult(statusCode, (body == null) ? null : new String(body), succeed ? UserIdentifier.getAccelToken() : null);
		} else if (this.hasSuccessCallback()) {
			if (succeed) {
				AccountManager accountManager = AccountManager.getInstance();
				UserProfile userProfile = accountManager.getUserSession();
				SessionInfo sessionInfo = accountManager.getToken();
				String sessionToken = (sessionInfo == null) ? "" : sessionInfo.getAccessToken();
				this.successCallback.onLoginResult(statusCode, userProfile, sessionToken, UserIdentifier.getAccelToken(), status);
			} else {
				this.successCallback.onStatusChanged(statusCode);
			}
		}
	}

	@Override
	public void onNetworkUnavailable() {
		super.onNetworkUnavailable();
		if (this.hasCallback()) {
			// Callbacks get NETWORK_ERROR_CODE; UI mode reports "failed(web)" and shows the
			// default error.
			this.notifyResult(false, NETWORK_ERROR_CODE, null, LoginFragment2.AccountStatus.UNKNOWN);
		} else {
			this.reportLoginStatus("failed(web)");
			this.reportLoginResult(false);
			showDefaultError();
		}
	}

}
