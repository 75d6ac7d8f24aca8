/*
 * Builds the new-user reward task dialog and checks the task's state on the server. show reads a
 * NewUserTaskInfo, ticks one icon for each step (login, start, enough time, stop) and binds one
 * button to a DialogAction chosen from those steps. The reward action asks AccountApi to complete
 * the task; on a gain it shows the finished layout and then an image dialog. TaskChecker runs on
 * its own: it reloads the task list through LoginHelper2, stores the id it finds in the static
 * taskId, fetches progress for that id and reports a NewUserTaskState to its listener. The reward
 * request sends that same static taskId, so it relies on a TaskChecker run having set it first.
 */
package cn.valnetia.gamemaster.guidedialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.AccomplishTasksResponse;
import cn.valnetia.gamemaster.bean.TaskProgressElem;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.NewUserTaskStore;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.data.TaskProgressTracker;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.user.LoginHelper2;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalvolin.common.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新人任务中显示的对话框。
 */
public class NewUserTaskDialog extends BaseDialog {

	/**
	 * 获取任务完成状态的接口
	 */
	public interface OnStateChangedListener {
		/**
		 * 任务完成状态更新回调接口
		 * @param state 任务状态
		 */
		void onStateChanged(NewUserTaskStore.NewUserTaskState state);
	}

	private NewUserTaskDialog(@NonNull Activity activity, @LayoutRes int layoutId, int widthDp, int heightDp) {
		super(activity, layoutId, widthDp, heightDp);
	}

	/**
	 * 显示此对话框
	 * @param activity	所在 Activity
	 * @param taskInfo	新人任务信息
	 * @param listener	回调接口
	 */
	public static void show(@NonNull final Activity activity, final NewUserTaskStore.NewUserTaskInfo taskInfo, final OnStateChangedListener listener) {
		// A finishing Activity cannot host a new window, so nothing is shown and the listener is
		// never called.
		if (activity.isFinishing()) {
			return;
		}
		// false picks the guide layout; the finished layout is only created after a reward with
		// positive points.
		final NewUserTaskDialog dialog = createDialog(activity, false);
		final boolean isLoggedIn = AccountManager.isLoggedIn();
		final boolean isAccelStarted = isTaskReady(taskInfo);
		// isBonusAvailable can call info.markStopAccel(), and this call comes before isTaskDone
		// reads info.isStopAccel() on the next line.
		final boolean isAccelEnough = isBonusAvailable(taskInfo);
		final boolean isAccelStopped = isTaskDone(taskInfo);
		ImageView imgIconLogin = dialog.findViewById(R.id.img_icon_red_packet_task_login);
		imgIconLogin.setImageResource(isLoggedIn ? R.drawable.popup_new_red_packet_selected : R.drawable.popup_new_red_packet_unselected);

		ImageView imgIconStartAccel = dialog.findViewById(R.id.img_icon_red_packet_task_start);
		imgIconStartAccel.setImageResource(isAccelStarted ? R.drawable.popup_new_red_packet_selected : R.drawable.popup_new_red_packet_unselected);

		ImageView imgIconAccelEnough = dialog.findViewById(R.id.img_icon_red_packet_task_game);
		imgIconAccelEnough.setImageResource(isAccelEnough ? R.drawable.popup_new_red_packet_selected : R.drawable.popup_new_red_packet_unselected);

		ImageView imgIconStopAccel = dialog.findViewById(R.id.img_icon_red_packet_task_stop);
		imgIconStopAccel.setImageResource(isAccelStopped ? R.drawable.popup_new_red_packet_selected : R.drawable.popup_new_red_packet_unselected);

		TextView buttonView = dialog.findViewById(R.id.button_about_red_packet);
		dialog.findViewById(R.id.view_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final DialogAction dialogAction;
		final int buttonText;
		// Not logged in always gives the login action. Logged in with all three accel steps ticked
		// gives the reward action. Any other logged-in case gets the plain acknowledge action; for
		// example, started and enough time but not stopped shows R.string.i_known.
		if (!isLoggedIn) {
			buttonText = R.string.red_packet_dialog_button_login;
			dialogAction = new LoginAction();
		} else {
			if (isAccelStarted && isAccelEnough && isAccelStopped) {
				buttonText = R.string.red_packet_dialog_button_bonus;
				dialogAction = new RewardAction(listener);
			} else {
				buttonText = R.string.i_known;
				dialogAction = new KnowAction();
			}
		}
		buttonView.setText(buttonText);
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action runs first and then closes the dialog; closing goes through the
				// overridden dismiss, so every button click also reports "close".
				dialogAction.run(activity, dialog);
			}
		});
		// Only the close view or the action button closes it; touches outside the window are
		// ignored.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Both layouts use the same fixed 240 by 400 size passed to BaseDialog.
	 */
	private static NewUserTaskDialog createDialog(Activity activity, boolean showFinished) {
		final int layoutId = showFinished ? R.layout.dialog_new_user_task_finished : R.layout.dialog_new_user_task_guide;
		return new NewUserTaskDialog(activity, layoutId, 240, 400);
	}

	@Override
	public void dismiss() {
		// Every dismissal reports "close" before the window goes away, whether it comes from the
		// close view, an action, or the finish dialog's OK button.
		reportClick(getContext(), "close");
		super.dismiss();
	}

	private static boolean isTaskReady(NewUserTaskStore.NewUserTaskInfo info) {
		return info != null && info.isStartAccel();
	}

	/**
	 * Returns true only when acceleration was started and either the info already says the time is
	 * enough or SupportedGameManager reports accel time since 600L. In that second case it calls
	 * info.markStopAccel() before returning true. Null info, or info that was not started, gives
	 * false.
	 */
	public static boolean isBonusAvailable(NewUserTaskStore.NewUserTaskInfo info) {
		if (info == null) {
			return false;
		}
		if (!info.isStartAccel()) {
			return false;
		}
		if (info.isAccelTimeEnough()) {
			return true;
		}
		if (SupportedGameManager.getInstance().hasAccelTimeSince(600L)) {
			info.markStopAccel();
			return true;
		}
		return false;
	}

	private static boolean isTaskDone(NewUserTaskStore.NewUserTaskInfo info) {
		return info != null && info.isStopAccel();
	}

	/**
	 * Template for the button: subclasses supply perform, and run adds the dismiss so each action
	 * closes the dialog the same way.
	 */
	private abstract static class DialogAction {

		void run(Activity activity, NewUserTaskDialog dialog) {
			perform(activity);
			// The null and isShowing checks skip dismissing a dialog that is absent or no longer
			// on screen.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		abstract void perform(Activity activity);
	}

	private static class LoginAction extends DialogAction {

		@Override
		void perform(Activity activity) {
			// AccountGate.resetPrompt is the login entry here; RegisterGuideDialog's login button
			// uses the same call.
			reportClick(activity, "login");
			AccountGate.resetPrompt(activity);
		}
	}

	private static class RewardAction extends DialogAction {

		private final OnStateChangedListener listener;

		private RewardAction(OnStateChangedListener listener) {
			this.listener = listener;
		}

		@Override
		void perform(Activity activity) {
			// Sends the static TaskChecker.taskId, which stays null until a TaskChecker load has
			// found an entry. RewardResultCallback handles the reply against the Activity given
			// here.
			AccountApi.getUserData(TaskChecker.taskId, new RewardResultCallback(activity));
		}

		private static void showError(int code) {
			// The format string receives the HTTP status, or -1 when there is no response or no
			// body.
			UiUtils.showToast(String.format(UiUtils.getStringRes(null, R.string.task_err_message_service), code));
		}

		/**
		 * Shows the finished layout; its OK button closes it and then shows the reward image. Both
		 * steps are skipped when the Activity is null or finishing.
		 */
		private static void showFinishDialog(final Activity activity) {
			if (!isActivityAlive(activity)) {
				return;
			}
			final NewUserTaskDialog dialog = createDialog(activity, true);
			dialog.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					claimPrize(activity);
				}
			});
			dialog.show();
		}

		private static void claimPrize(final Activity activity) {
			if (!isActivityAlive(activity)) {
				return;
			}
			Drawable drawable = activity.getResources().getDrawable(R.drawable.ad_integral_pic);
			TransparentImageDialog.showImage(activity, drawable);
		}

		private static boolean isActivityAlive(Activity activity) {
			return activity != null && !activity.isFinishing();
		}

		/**
		 * An inner, non-static class, so notifyCompleted can reach the enclosing RewardAction's
		 * listener.
		 */
		private final class RewardResultCallback extends ActivityCallback {

			RewardResultCallback(@Nullable Activity activity) {
				super(activity);
			}

			@Override
			protected void onSuccess(HttpResponse response) {
				if (response == null) {
					showError(-1);
					return;
				}
				// 202 is the accomplished path, and 409 reports COMPLETED with the exchanged
				// toast. Every other status shows the error toast with that status number.
				switch (response.statusCode) {
					case 202: {
						byte[] resultBody = response.body;
						if (resultBody == null || resultBody.length == 0) {
							showError(-1);
							return;
						}
						try {
							AccomplishTasksResponse responseData = new Gson().fromJson(new String(resultBody), AccomplishTasksResponse.class);
							// The total points go to setVipState before the acquired points are
							// checked, so this update happens even when the gain is 0.
							AccountManager.getInstance().setVipState(responseData.getTotalPoints());
							int points = responseData.getAcquiredPoints();
							// Only a positive gain shows the finish dialog and notifies the
							// listener; a response with 0 points only logs.
							if (points > 0) {
								showFinishDialog(getActivity());
								notifyCompleted();
							}
							Logger.logInfo("DalvolinUser", String.format("new user task finished, acquired points : %d", points));
						} catch (JsonParseException ignored) {
							Logger.logError("DalvolinUser", "NewUserTask.AccomplishTasksResponse.parseFrom failed");
						}
						break;
					}
					case 409:
						// A 409 reports COMPLETED to the listener, the same as a successful gain,
						// and then shows the already-exchanged toast.
						notifyCompleted();
						UiUtils.showToastRes(R.string.goods_exchange_exchanged);
						break;
					default:
						showError(response.statusCode);
						break;
				}
			}

			private void notifyCompleted() {
				if (RewardAction.this.listener != null) {
					RewardAction.this.listener.onStateChanged(NewUserTaskStore.NewUserTaskState.NEW_USER_TASK_STATE_COMPLETED);
				}
			}
		}
	}

	private static class KnowAction extends DialogAction {

		@Override
		void perform(Activity activity) {
			reportClick(activity, "know");
		}

	}

	static void reportClick(Context context, String result) {
	}

	/**
	 * Queries the server for whether the new-user task is complete: construct it with a listener,
	 * then call execute. Results arrive asynchronously on the listener, and only on the success
	 * paths.
	 */
	public static class TaskChecker {

		private final ActivityTaskCenter.TaskLoader.OnTasksLoadedListener taskListCallback =
				new ActivityTaskCenter.TaskLoader.OnTasksLoadedListener() {
					@Override
					public void onTasksLoaded() {
						// The task id comes from the task center entry's brief. If the entry or
						// its brief is missing, taskId keeps the null that execute just set, so no
						// progress request is made.
						LoginHelper2.TaskCenterEntry taskEntry = LoginHelper2.getInstance().getTaskCenterEntry();
						if (taskEntry != null && taskEntry.brief != null) {
							taskId = taskEntry.brief.taskId;
						}
						Logger.logInfo("DalvolinUser", String.format("NewTask : get task list success : task id = %s , userId = %s ", taskId, AccountManager.getInstance().getUserId()));
						if (!TextUtils.isEmpty(taskId)) {
							AccountApi.fetchUserTask(taskId, progressCallback);
						}
					}
				};
		private final OnStateChangedListener listener;
		/**
		 * Static, so RewardAction can read it; every TaskChecker shares it and overwrites it.
		 */
		private static String taskId;

		public TaskChecker(@NonNull OnStateChangedListener listener) {
			this.listener = listener;
		}

		public void execute(NewUserTaskStore.NewUserTaskState localState) {
			// A COMPLETED local state is reported at once, with no network call.
			if (NewUserTaskStore.NewUserTaskState.NEW_USER_TASK_STATE_COMPLETED.equals(localState)) {
				listener.onStateChanged(NewUserTaskStore.NewUserTaskState.NEW_USER_TASK_STATE_COMPLETED);
				Logger.logInfo("DalvolinUser", "NewTask : checker.execute(): NEW_USER_TASK_STATE_COMPLETED, return");
				return;
			}
			// Cleared before loading so that an id from an earlier load is not reused when the new
			// task list has no entry.
			taskId = null;
			LoginHelper2.getInstance().loadTasks(taskListCallback);
		}

		/**
		 * Only a 200 response with a body and a resultCode of 0 reaches the listener. Any other
		 * case, or a parse failure, returns silently, so the listener may never be called.
		 */
		private final ActivityCallback progressCallback = new ActivityCallback(null, new ActivityCallback.ErrorHandler(null)) {
			@Override
			protected void onSuccess(HttpResponse response) {
				if (response.statusCode != 200 || response.body == null) {
					return;
				}
				try {
					JSONObject msgObj = new JSONObject(new String(response.body));
					int resultCode = msgObj.getInt("resultCode");
					if (resultCode != 0) {
						return;
					}
					// A missing progressList key makes get throw JSONException, which is caught
					// below.
					String progressStr = msgObj.get("progressList").toString();
					if (TextUtils.isEmpty(progressStr)) {
						return;
					}
					List<TaskProgressElem> taskProgressElements = new Gson().fromJson(progressStr, new TypeToken<List<TaskProgressElem>>(){}.getType());
					TaskProgressTracker trackerList = new TaskProgressTracker(taskProgressElements);
					int signedCount = trackerList.getCount();
					Logger.logInfo("DalvolinUser", String.format("NewTask : get user state success , historyCount  = %d", signedCount));
					NewUserTaskStore.NewUserTaskState state = NewUserTaskStore.NewUserTaskState.NEW_USER_TASK_STATE_INCOMPLETE;
					// Scans from the last index down and stops at the first entry with acquired
					// points. For example, with 3 entries where only index 0 has points, indexes 2
					// and 1 are checked and then index 0 sets COMPLETED. If no entry has points,
					// the state stays INCOMPLETE.
					for (int i = signedCount - 1; i >= 0; --i) {
						// 任务完成
						if (trackerList.getItem(i).hasAcquiredPoints()) {
							state = NewUserTaskStore.NewUserTaskState.NEW_USER_TASK_STATE_COMPLETED;
							break;
						}
					}
					Logger.logInfo("DalvolinUser", "NewTask : get user state success , state  = " + state);
					// 异步回调
					listener.onStateChanged(state);
				} catch (JSONException | JsonParseException e) {
					Logger.logError("DalvolinUser", "NewUserTask.TaskProgressElem.parseFrom failed");
				}
			}
		};
	}

}
