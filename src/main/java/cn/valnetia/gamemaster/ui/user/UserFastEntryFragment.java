/*
 * 手机号加验证码入口页面的基类 Fragment。onCreateView 创建隐藏密码栏的 LoginFormHolder，按钮先校验手机号和验证码，再连同
 * LoginRequestCallback 交给子类的 requestLogin。回调根据 HTTP 状态和响应体处理：结果码为 0 时写入用户资料并调用
 * BaseAccountFragment.enterAccount，其提交回调转到子类的 onUserAuthorized。其他结果会显示提示、调用 onResultCodeError 或
 * onRequestFailed，并上报 login_result 事件。
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public abstract class UserFastEntryFragment extends BaseAccountFragment {

	private LoginFormHolder phoneAndPasswordView;

	/**
	 * 每次提交后设为 REQUEST_EXECUTED；本类中没有代码会设成 REQUEST_SUCCEEDED。
	 */
	protected RequestState requestState = RequestState.NO_REQUEST;

	/** 账号页面的请求状态 */
	enum RequestState {
		/** 没有执行请求 */
		NO_REQUEST,
		/** 已执行请求 */
		REQUEST_EXECUTED,
		/** 请求成功 */
		REQUEST_SUCCEEDED
	}

	protected abstract String getButtonText();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.fragment_user_fast_entry, container, false);
		// 旧的表单对象比视图活得久，视图重建时能接着剩余的倒计时；首次创建时为 0。
		int countdownSeconds = (this.phoneAndPasswordView == null) ? 0 : this.phoneAndPasswordView.getCountdownSeconds();
		this.phoneAndPasswordView = new LoginFormHolder(result.findViewById(R.id.phone_and_password), this.viewListener);
		this.phoneAndPasswordView.setPasswordVisible(View.GONE);
		if (countdownSeconds > 0) {
			this.phoneAndPasswordView.startCountdown(countdownSeconds);
		}
		TextView button = (TextView)result.findViewById(R.id.text_button);
		button.setText(this.getButtonText());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 任一校验失败都会在发请求前返回，requestState 保持不变。
				if (!phoneAndPasswordView.validatePhone()) {
					return;
				}
				if (!phoneAndPasswordView.validateVerifyCode()) {
					return;
				}
				requestLogin(phoneAndPasswordView.getFullPhone(), phoneAndPasswordView.getPassword(),
					phoneAndPasswordView.getVerifyCode(), new LoginRequestCallback(getActivity(), getPageType()));
				// onSubmit 和状态更新在 requestLogin 返回后立即执行，不等待响应。
				onSubmit();
				UserFastEntryFragment.this.requestState = RequestState.REQUEST_EXECUTED;
			}
		});
		this.onUiInitialized();
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.releaseResources();
	}

	/**
	 * 释放资源
	 */
	protected void releaseResources() {
		// stub
	}

	protected void onUiInitialized() {
		// stub
	}

	protected abstract void requestLogin(String loginName, String password, String verifyCode, LoginRequestCallback callback);

	/** 子类要实现这个方法，处理已登录的情况 */
	protected abstract void onUserAuthorized(LoginResponse responseObject);

	protected void onResultCodeError(int resultCode) {

	}

	final class LoginRequestCallback extends ActivityCallback {

		private final Context context;
		/**
		 * 保存构造时传入的第二个参数（这里是 getPageType()），每次上报都传给 trackAccountEvent。
		 */
		private final int errorCode;

		LoginRequestCallback(Activity activity, int errorCode) {
			super(activity);
			this.context = this.getCurrentContext();
			this.errorCode = errorCode;
		}

		@Override
		protected void onSuccess(HttpResponse response) {
			if (response == null) {
				reportResult("failed(no response)");
				onRequestFailed();
				return;
			}
			int failureCode = response.statusCode;
			if (HttpURLConnection.HTTP_BAD_REQUEST == response.statusCode) {
				UiUtils.showToastRes(R.string.account_message_verify_code_error);
			} else if (HttpURLConnection.HTTP_CONFLICT == response.statusCode) {
				// 响应体不是 JSON 或缺少 resultCode 时保持 -1，onResultCodeError 仍会被调用。
				int resultCode = -1;
				try {
					JSONObject json = new JSONObject(new String(response.body));
					resultCode = json.getInt("resultCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onResultCodeError(resultCode);
			} else if (HttpURLConnection.HTTP_FORBIDDEN == response.statusCode) {
				UiUtils.showToastRes(R.string.account_message_user_unavailable_frozen);
			} else if (HttpURLConnection.HTTP_CREATED == response.statusCode || HttpURLConnection.HTTP_ACCEPTED == response.statusCode) {
				// 201 或 202 且有响应体时：结果码 0 完成登录并直接返回，不上报；131 上报 "failed(131)"；其他结果码上报 HTTP 状态，例如
				// "failed(202)"。
				if (response.body != null) {
					LoginResponse responseObject = new LoginResponse(response.body);
					int resultCode = responseObject.getResultCode();
					// 131：验证码错误
					if (131 == resultCode) {
						UiUtils.showToastRes(R.string.account_message_verify_code_error);
						failureCode = resultCode;
					}
					if (resultCode == 0) {
						// 昵称覆盖值使用中间被遮盖的手机号。
						UserProfile.setNicknameOverride(UiUtils.maskMiddle(responseObject.getUserInfo().phoneNumber));
						UserProfile.setChannel(responseObject.getUserInfo().avatar);
						UserProfile.setToken(responseObject.getUserInfo().appNickName);
						finishLogin(responseObject);
						return;
					}
				} else {
					reportResult("failed(no response body)");
					onRequestFailed();
					// 置 0 可避免末尾再上报一次，因为上面已上报 "failed(no response body)"。
					failureCode = 0;
				}
			} else {
				// 其他状态码会填入"服务器异常，请重试"的提示模板中显示。
				UiUtils.showToast(String.format(UiUtils.getStringRes(this.getActivity(), R.string.account_message_server_exception_retry), response.statusCode));
			}
			if (failureCode != 0) {
				reportResult("failed(" + failureCode + ")");
			}
		}

		private void finishLogin(final LoginResponse responseObject) {
			BaseAccountFragment.AccountResultCallback callback = new BaseAccountFragment.AccountResultCallback(getActivity()) {
				@Override
				protected void onSubmit() {
					onUserAuthorized(responseObject);
				}

				@Override
				protected void onCancel() {
				}
			};
			// 传入 skipExpir 为 true；只有用户提交时才会调用 onUserAuthorized，取消时什么也不做。
			BaseAccountFragment.enterAccount(getActivity(), responseObject, true, callback);
		}

		private void reportResult(@NonNull String result) {
			trackAccountEvent(this.context, this.errorCode, "login_result", result, LoginFormHolder.extractCountryCode(UserFastEntryFragment.this.phoneAndPasswordView.getFullPhone()));
		}

		@Override
		public void onNetworkUnavailable() {
			// 先上报再交给基类处理网络不可用的情况。
			this.reportResult("failed(web)");
			super.onNetworkUnavailable();
		}

	}



	@Override
	public CharSequence getTitle() {
		return null;
	}

	/** 请求失败时被回调 */
	protected abstract void onRequestFailed();

}
