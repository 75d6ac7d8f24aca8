/*
 * Runs an automatic sign-in at most once per calendar day. scheduleCheckin posts the work to the
 * given Handler. performCheckin compares today with the stored last sign time and asks the
 * AccountConstants session to sign in. CheckinCallback then turns a successful result into a
 * points toast and a signed-in mark.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.AccomplishTasksResponse;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.AccountConstants;
import cn.valnetia.gamemaster.dialog.SignInStatus;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import com.dalvolin.common.network2.NetworkInfoProvider;

/**
 * 自动签到
 */
public class AutoCheckin {

	public static void scheduleCheckin(final Activity activity, @NonNull final AccountConstants session, @NonNull final String userId, @NonNull final NetworkInfoProvider networkInfo, final CheckinCallback callback, @NonNull Handler handler) {
		// Posting means the network check and the sign-in run on the Handler's looper, not
		// synchronously inside the caller.
		handler.post(new Runnable() {
			@Override
			public void run() {
				performCheckin(activity, session, userId, networkInfo, callback);
			}
		});
	}

	static void performCheckin(Activity activity, @NonNull AccountConstants session, @NonNull String userId, @NonNull NetworkInfoProvider networkInfo, CheckinCallback callback) {
		// With no connection the check is skipped and nothing is recorded, so a later call on the
		// same day can still sign in.
		if (!networkInfo.isConnected()) {
			return;
		}
		long checkinTime = session.getLastSignTime(userId);
		long currentTime = System.currentTimeMillis();
		long dayIndex = PackageChecker.toDayIndex(currentTime);
		long checkinDayIndex = PackageChecker.toDayIndex(checkinTime);
		// Day indexes are compared, not raw times: a last sign on any earlier day index triggers a
		// sign-in, while one earlier on the same day index does nothing.
		if (dayIndex > checkinDayIndex) {
			StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.EVENT_CHECKIN_CLICK, "auto");
			session.signIn(true, callback, activity, true);
		}
	}

	public static final class CheckinCallback extends AccountConstants.SignInTask {

		private final AccountConstants session;

		public CheckinCallback(Activity activity, @NonNull AccountConstants session) {
			super(activity);
			this.session = session;
		}

		@Override
		protected void onStarted() {
			// stub
		}

		@Override
		protected void onFinished() {
			// stub
		}

		@Override
		protected SignInStatus.Callback createCallback() {
			return new SignInStatus.Callback() {
				@Override
				public void onResult(boolean succeed) {
					if (succeed) {
						AccomplishTasksResponse response = session.getResponse();
						// A null response or result code 137 ends the callback with no toast and
						// no markSignedIn.
						if (response == null || response.getResultCode() == 137) {
							return;
						}
						// Falls back to the application context when the activity held by the base
						// task is gone, so the string lookup still works.
						Context context = activityRef.get();
						if (context == null) {
							context = AppMain.getContext();
						}
						String remind = context.getResources().getString(R.string.auto_sign_success_remind_text);
						if (!UiUtils.isFeatureTwoOn()) {
							// The points are appended directly after the reminder text, so 5
							// points gives the reminder followed by "5". This toast is shown only
							// while UiUtils.isFeatureTwoOn() is false.
							UiUtils.showToast(String.format("%s%d", remind, response.getAcquiredPoints()));
						}
						SignInStatus.markSignedIn();
					}
				}
			};
		}

	}

}
