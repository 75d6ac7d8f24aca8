/*
 * 登录流程共用的静态辅助方法，以及绑定 Activity 的登录回调抽象基类。它们把后端错误码映射成提示，拒绝缺少用户 id 或会话 id 的响应，并通过 StatReporter
 * 上报登录统计。打开账号页之前可先检查 VIP 免费试用，登录响应会交给 BaseAccountFragment.enterAccount 执行登录后的步骤。
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.bean.DalvolinUserSession;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.LoginNavigator;
import cn.valnetia.gamemaster.guidedialog.VipFreeUseDialog;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录辅助类
 */
public abstract class LoginHelper extends ActivityCallback {

	public LoginHelper(@Nullable Activity activity) {
		super(activity);
	}

	/**
	 * 显示登录后端返回的错误消息
	 *
	 * @param errorCode  错误码
	 * @param isDisplay  是否显示(true=显示，false=不显示)
	 * @return true=错误类型，false=没有错误
	 */
	protected static boolean showLoginError(int errorCode, boolean isDisplay) {
		// 只有 0 表示成功；其他任何值无论是否显示提示都返回 true。
		if (errorCode == 0) return false;
		if (isDisplay) {
			// 例如 134 且 isDisplay 为 true 时显示密码错误提示；未列出的值（如 200）显示通用的账号或密码错误提示。
			if (127 == errorCode) {
				UiUtils.showToastRes(R.string.account_message_info_verify_failed);
			} else if (133 == errorCode) {
				UiUtils.showToastRes(R.string.account_message_account_not_exist);
			} else if (134 == errorCode) {
				UiUtils.showToastRes(R.string.account_message_password_error);
			} else if (138 == errorCode) {
				UiUtils.showToastRes(R.string.toast_share_user_id_invalid);
			} else {
				UiUtils.showToastRes(R.string.account_message_account_password_error);
			}
		}
		return true;
	}

	/**
	 * 判断用户是否正常，不正常的用户不允许登录
	 * @param userInfo     用户信息
	 * @param sessionInfo  会话
	 * @return true=不正常，false=正常
	 */
	protected static boolean isSessionInvalid(DalvolinUserInfo userInfo, DalvolinUserSession sessionInfo) {
		// 四项中任一为 null 即视为不正常，调用方会以失败结束登录。
		return userInfo == null || userInfo.userId == null || sessionInfo == null || sessionInfo.sessionId == null;
	}

	/**
	 * 上报登录
	 *
	 * @param context    Context
	 * @param userProfile 用户信息
	 * @param userType   用户状态
	 * @param needReportPhoneBinding 是否需要上报手机号绑定历史
	 * @param register   是否是注册(true=是，false=不是)
	 */
	public static void reportLogin(Context context, UserProfile userProfile, int userType, boolean needReportPhoneBinding, boolean register) {
		// 即使 userProfile 为 null 也会上报详情；手机号绑定事件需要同时有 profile 且标志为 true。
		reportLoginDetail(context, "login-manual", register, getLoginSource(), userType);
		if (userProfile == null) {
			return;
		}
		if (needReportPhoneBinding) {
			reportPhoneBinding(context, userProfile);
		}
	}

	/**
	 * 获取登录渠道
	 * @return 登录渠道
	 */
	public static String getLoginSource() {
		return ConfigManager.getInstance().getLoginWay();
	}

	/**
	 * 上报登录信息
	 *
	 * @param context    Context
	 * @param loginWay   登录方式
	 */
	public static void reportLoginSuccess(Context context, String loginWay) {
		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("login_way", loginWay);
		params.put("ab_test", StatReporter.getPlanTag());
		StatReporter.reportEventWithMap(context, StatReporter.StatEvent.ACCOUNT_LOGIN_SUCCEED, (Map)params);
		// 同时用当前用户 id 上报 __LOGIN，reportLoginDetail 也会上报同一事件。
		String userId = AccountManager.getInstance().getUserId();
		StatReporter.reportEventWithKeyValue(context, StatReporter.StatEvent.__LOGIN, "userid", userId);
		if (Logger.isDebugLoggable("DalvolinAuth")) {
			Log.d("DalvolinAuth", String.format("Event : reportLoginSuccess, login_way : %s, ab_test : %s", loginWay, StatReporter.getPlanTag()));
		}
	}

	/**
	 * 上报登录详情
	 *
	 * @param context    Context
	 * @param loginType  登录类型
	 * @param register   是否是注册，true=是，false=不是
	 * @param loginWay   登录方式
	 * @param userType   用户状态
	 */
	public static void reportLoginDetail(Context context, String loginType, boolean register, String loginWay, int userType) {
		// 注册时先上报 __REGISTER 再上报 __LOGIN，所以一次注册登录会产生两个事件。
		if (register) {
			String userId = AccountManager.getInstance().getUserId();
			StatReporter.reportEventWithKeyValue(context, StatReporter.StatEvent.__REGISTER, "userid", userId);
		}
		String userId = AccountManager.getInstance().getUserId();
		StatReporter.reportEventWithKeyValue(context, StatReporter.StatEvent.__LOGIN, "userid", userId);
		String registerText = (register ? "yes" : "no");
		HashMap<String, String> map = new HashMap<String, String>(3);
		map.put("logintype", loginType);
		map.put("register", registerText);
		map.put("way", loginWay);
		map.put("userType", String.valueOf(userType));
		// userType 为 1、3、5 与 2、4 分别对应两个固定的 userStatus 标签；其他值不写 userStatus，只有 userType 带原始数值。
		switch (userType) {
			case 1:
			case 3:
			case 5:
				map.put("userStatus", "\u975e\u4f1a\u5458");
				break;
			case 2:
			case 4:
				map.put("userStatus", "\u4f1a\u5458");
				break;
		}
		StatReporter.reportEventWithMap(context, StatReporter.StatEvent.ACCOUNT_LOGIN_SUCCEED, map);
		if (Logger.isDebugLoggable("DalvolinAuth")) {
			Log.d("DalvolinAuth", String.format("Event : reportLoginSuccess, loginType : %s, register : %s, loginWay : %s", loginType, registerText, loginWay));
		}
	}

	/**
	 * 上报手机号绑定历史
	 *
	 * @param context     Context
	 * @param userProfile 用户信息
	 */
	public static void reportPhoneBinding(Context context, UserProfile userProfile) {
		HashMap<String, String> params = new HashMap<String, String>(2);
		// 标签由 isPasswordEmpty 的结果决定。
		String password = (userProfile.isPasswordEmpty() ? "password" : "no password");
		params.put("phone_password", password);
		String qqId = userProfile.getQqId();
		String weChatId = userProfile.getWeChatId();
		String phoneBind;
		// QQ 与微信 id 是否为空的四种组合各对应一个标签，例如只有微信 id 时为 "bind wechat"。
		if (TextUtils.isEmpty(qqId) && TextUtils.isEmpty(weChatId)) {
			phoneBind = "no bind";
		} else if (!TextUtils.isEmpty(qqId) && TextUtils.isEmpty(weChatId)) {
			phoneBind = "bind qq";
		} else if (TextUtils.isEmpty(qqId) && !TextUtils.isEmpty(weChatId)) {
			phoneBind = "bind wechat";
		} else if (!TextUtils.isEmpty(qqId) && !TextUtils.isEmpty(weChatId)) {
			phoneBind = "bind wechat and qq";
		} else {
			phoneBind = null;
		}
		params.put("phone_bind", phoneBind);
		StatReporter.reportEventWithMap(context, StatReporter.StatEvent.ACCOUNT_LOGIN_SUCCEED_PHONE, (Map)params);
	}

	/**
	 * 打开登录页
	 *
	 * @param activity    Activity
	 */
	public static void openLoginPage(@Nullable Activity activity, boolean isShowFloat) {
		// isShowFloat 作为 needFinish 传入，为 true 时跳转经 LoginNavigator 延后执行。
		navigateToLogin(activity, false, isShowFloat);
	}

	/**
	 * 打开登录页
	 *
	 * @param activity  Activity
	 */
	public static void openLoginPageForced(@Nullable Activity activity) {
		// 强制版本在没有试用可用时改为显示 VIP 免费试用弹框。
		navigateToLogin(activity, true, false);
	}

	public static void openLoginPageWithFinish(@Nullable Activity activity) {
		navigateToLogin(activity, false, true);
	}

	/**
	 * 打开登录页
	 *
	 * @param activity           Activity
	 * @param showFreeVipDialog  true=显示VIP免费试用弹框
	 */
	public static void navigateToLogin(@Nullable final Activity activity, boolean showFreeVipDialog, final boolean needFinish) {
		// activity 为 null 时不检查试用，直接跳转账号页。
		if (activity != null) {
			FreeVipTrial freeVipTrial = new FreeVipTrial(activity);
			// 试用状态为 -1 时跳过试用流程；否则用当前的 retryListener 调用 requestTrial，之后重新读取状态。
			if (freeVipTrial.getTrialState() != -1) {
				freeVipTrial.requestTrial(BaseAccountFragment.retryListener);
				if (freeVipTrial.getTrialState() == 2 || freeVipTrial.getTrialState() == 3) {
					// 状态为 2 或 3 时，跳转交给 retryListener
					BaseAccountFragment.retryListener = new BaseAccountFragment.RetryListener() {
						@Override
						public void onRetry() {
							launchAccountPage(activity, needFinish);
						}
					};
				} else {
					launchAccountPage(activity, needFinish);
				}
				return;
			}
			// 弹框代替页面跳转，此时不会打开账号页。
			if (showFreeVipDialog) {
				VipFreeUseDialog.showVipFreeUse(activity, null);
				return;
			}
		}
		launchAccountPage(activity, needFinish);
	}


	/**
	 * 跳转总是针对 ActivityBase.getTopActivity()，传入的 activity 只在 needFinish 为 true 时交给
	 * LoginNavigator.runAfterLogin 使用。
	 */
	private static void launchAccountPage(@Nullable Activity activity, final boolean needFinish) {
		if (needFinish) {
			LoginNavigator.runAfterLogin(activity, new LoginNavigator.Callback() {
				@Override
				public void onNavigate() {
					ActivityUserAccount.routeAfterLogin(ActivityBase.getTopActivity());
				}
			});
		} else {
			ActivityUserAccount.routeAfterLogin(ActivityBase.getTopActivity());
		}
	}

	/**
	 *  登录后的后续流程
	 *
	 * @param context        Context
	 * @param loginResponse  登录响应
	 * @param updateCallback 回调
	 */
	public static void showPostLoginFlow(Activity context, LoginResponse loginResponse, boolean skipExpir, VipStatusUpdater.UpdateListener updateCallback) {
		// skipExpir 原样传给 enterAccount；LoginHandler 传 false，快捷入口回调传 true。
		BaseAccountFragment.enterAccount(context, loginResponse, skipExpir, updateCallback);
	}


}
