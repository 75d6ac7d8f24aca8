/*
 * Drives the task center list by turning each loaded batch of task entries into display order
 * before it reaches the base adapter. Finished and hidden entries are filtered out, a header entry
 * is added for each frequency, and the result is sorted and marked at group ends. getItemView
 * picks a header or task row layout by whether an entry has a brief, and task rows pass binding to
 * a binder chosen by task type. The binders fill in name, progress and score, and wire the action
 * button to a server progress check, sign-in, sharing, account screens or the new-user dialog. The
 * host activity is used for dialogs, strings and launches, and a successful sign-in casts it to
 * ActivityTaskCenter.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.TaskBrief;
import cn.valnetia.gamemaster.bean.TaskProgressElem;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.NewUserTaskStore;
import cn.valnetia.gamemaster.dialog.AccountConstants;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.ShareDialog;
import cn.valnetia.gamemaster.dialog.SignInStatus;
import cn.valnetia.gamemaster.guidedialog.NewUserTaskDialog;
import cn.valnetia.gamemaster.event2.InstallRecordStore;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.share.ShareSource;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.user.BindPhoneFragment;
import cn.valnetia.gamemaster.ui.user.LoginHelper2;
import cn.valnetia.gamemaster.ui.user.LoginHelper2.TaskCenterEntry;
import cn.valnetia.gamemaster.ui.user.LoginHelper2.TaskType;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalvolin.common.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务中心列表适配器
 */
public class TaskListAdapter extends LoadMoreAdapter<TaskCenterEntry> {

    /**
     * Host activity used for dialogs, strings, colors and screen launches; a successful sign-in
     * casts it to ActivityTaskCenter, so that is the expected host.
     */
    private final Activity activity;
    /**
     * Receives advertisement-task requests; while it is null, those requests are dropped.
     */
    private OnTaskActionListener listener;

    public TaskListAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setActionListener(OnTaskActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // An entry with a null brief is a group header; any other entry is a task row.
        final TaskCenterEntry data = getItem(position);
        // A missing entry returns the recycled view untouched, which is null when none was
        // offered.
        if (data == null) {
            return convertView;
        }
        ViewHolderBase holder;
        if (convertView == null) {
            if (data.brief == null) {
                convertView = inflateLabelView(parent);
                holder = new LabelHolder(convertView);
            } else {
                convertView = inflateRecordView(parent);
                holder = new TaskRecordHolder(convertView);
            }
            convertView.setTag(holder);
        } else {
            // A recycled view may hold the other kind of row, so its holder is checked and a new
            // view is inflated when the kind differs; otherwise a header would be bound into a
            // task layout or the reverse.
            holder = (ViewHolderBase) convertView.getTag();
            if (data.brief == null) {
                if (!holder.isLabel()) {
                    convertView = inflateLabelView(parent);
                    holder = new LabelHolder(convertView);
                    convertView.setTag(holder);
                }
            } else {
                if (holder.isLabel()) {
                    convertView = inflateRecordView(parent);
                    holder = new TaskRecordHolder(convertView);
                    convertView.setTag(holder);
                }
            }
        }
        holder.bind(data);
        return convertView;
    }
    /**
     * 填充记录视图
     */
    private static View inflateRecordView(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false for attachToRoot applies the parent's layout params while leaving it to
        // the list to attach the row.
        return inflater.inflate(R.layout.item_task_record, parent, false);
    }

    /**
     * 填充分组标题视图
     */
    private static View inflateLabelView(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_task_label, parent, false);
    }

    @Override
    protected void addItems(List<TaskCenterEntry> newResults) {
        // 添加分组标题
        newResults = buildDisplayList(newResults);
        // Each incoming batch is rebuilt before the base adapter stores it, so headers and
        // group-end flags are worked out only within that batch.
        super.addItems(newResults);
    }

    private List<TaskCenterEntry> buildDisplayList(List<TaskCenterEntry> newResults) {
        // Works on a copy so the removals and additions below leave the caller's list unchanged.
        List<TaskCenterEntry> display = new ArrayList<>(newResults);
        // 移除已完成或隐藏的任务
        removeCompleted(display);

        // 生成一个头部集合
        Set<TaskCenterEntry> headers = groupByFrequency(display);
        // groupByFrequency returns null only for an empty list, in which case no headers are
        // added.
        if (headers != null) {
            display.addAll(headers);
        }
        // 排序
        Collections.sort(display);

        // 为每个组的最后一个元素设置lastInGroup模式
        TaskCenterEntry weekReport = null;
        if (!display.isEmpty()) {
            // Marks the entry just before each header, and the final entry, as the end of its
            // group. For example, [dailyHeader, A, B, weeklyHeader, C] marks B and C, and their
            // dividers are then hidden.
            for (int i = 0; i < display.size(); ++i) {
                TaskCenterEntry entry = display.get(i);
                if (entry != null) {
                    // The week-report share entry is found in the same pass and removed after
                    // marking, so it never appears as a row; only one such entry is held for
                    // removal.
                    if (entry.type == TaskType.shareWeekReport) {
                        weekReport = entry;
                    }
                    // A header at index 0 has no entry before it, which is why i != 0 is checked.
                    if (entry.brief == null && i != 0) {
                        display.get(i - 1).lastInGroup = true;
                    }
                }
            }
            // The final row always ends the last group.
            display.get(display.size() - 1).lastInGroup = true;
        }
        if (weekReport != null) {
            display.remove(weekReport);
        }

        return display;
    }

    /**
     * Walks a copy so that removing from the given list does not break the iteration. It returns
     * true if at least one finished or hidden entry was dropped.
     */
    public static boolean removeCompleted(List<TaskCenterEntry> newResults) {
        boolean removed = false;
        for (TaskCenterEntry entry : new ArrayList<>(newResults)) {
            if (entry.isFinished() || entry.isHidden()) {
                removed = true;
                // remove(Object) drops the first element that equals the entry.
                newResults.remove(entry);
            }
        }
        return removed;
    }

    /**
     * Returns one header entry for each frequency present. Each frequency always adds the same
     * header instance, so the set holds at most three headers. An empty list yields null.
     */
    private Set<TaskCenterEntry> groupByFrequency(List<TaskCenterEntry> items) {
        if (items.isEmpty()) {
            return null;
        }
        Set<TaskCenterEntry> frequencies = new HashSet<>();
        // 一个用于标识每天任务的项目
        TaskCenterEntry everyDay =
                new TaskCenterEntry(TaskCenterEntry.Frequency.everyDay);
        // 一个用于标识每周任务的项目
        TaskCenterEntry everyWeek =
                new TaskCenterEntry(TaskCenterEntry.Frequency.everyWeek);
        // 一个用于标记其他任务的项目
        TaskCenterEntry other =
                new TaskCenterEntry(TaskCenterEntry.Frequency.other);
        for (TaskCenterEntry entry : items) {
            switch (entry.frequency) {
                case everyWeek:
                    frequencies.add(everyWeek);
                    break;
                case everyDay:
                    frequencies.add(everyDay);
                    break;
                case other:
                // Any frequency not listed falls under the other header.
                default:
                    frequencies.add(other);
                    break;
            }
        }
        return frequencies;
    }

    /**
     * No load-more footer row is shown for this list.
     */
    @Override
    public boolean hasFooter() {
        return false;
    }

    /**
     * Common type stored as the row view's tag; isLabel lets getItemView tell a header holder from
     * a task holder when it recycles a view.
     */
    private static abstract class ViewHolderBase {
        public abstract void bind(TaskCenterEntry entry);

        public boolean isLabel() {
            return false;
        }
    }

    /**
     * Holds a task row's views. bind runs for every display, including recycled rows, so whatever
     * a binder leaves on the shared button carries over to the next entry in that row unless the
     * next binder sets it again.
     */
    public final class TaskRecordHolder extends ViewHolderBase {

        private final TextView nameView;
        private final TextView adView;
        private final TextView progressView;
        private final TextView scoreView;

        public final Button actionButton;
        public final View divider;

        public TaskRecordHolder(View convertView) {
            super();
            nameView = convertView.findViewById(R.id.text_name);
            adView = convertView.findViewById(R.id.text_ad);
            progressView = convertView.findViewById(R.id.text_progress);
            scoreView = convertView.findViewById(R.id.text_score);
            actionButton = convertView.findViewById(R.id.text_action);
            divider = convertView.findViewById(R.id.line);
        }

        @Override
        public void bind(TaskCenterEntry entry) {
            // A new binder is created on every bind, chosen by the entry's task type.
            TaskActionBinder binder = createBinder(entry.type);
            if (binder != null) {
                binder.bind(entry);
            }
        }

        /**
         * Six task types share BindBinder, accel gets the hours readout, and signIn and
         * newUserTask get their own binders. Any other type gets a binder whose action step does
         * nothing.
         */
        private TaskActionBinder createBinder(TaskType type) {
            switch (type) {
                case startGameInside:
                case addAppointGame:
                case watchAdvertisement:
                case downloadAndInstallGame:
                case share:
                case registerOrBind:
                    return new BindBinder();
                case accel:
                    return new ProgressBinder();
                case signIn:
                    return new SignInBinder();
                case newUserTask:
                    return new NewUserTaskBinder();
                default:
                    return new TaskActionBinder() {
                        @Override
                        protected void bindAction(TaskCenterEntry entry) {

                        }
                    };
            }
        }

        /**
         * Template for a task row: bind fills the fields every task type shares, then lets the
         * subclass set up the action button, then sets the divider.
         */
        abstract class TaskActionBinder {

            public final void bind(TaskCenterEntry entry) {
                TaskBrief brief = entry.brief;
                Map<String, String> clientParaMap = brief.appClientParas;
                String taskName = null;
                if (clientParaMap != null) {
                    // A display name from the client parameters, when present and non-empty, takes
                    // the place of the brief's task name.
                    taskName = clientParaMap.get("key_name_display");
                }
                if (TextUtils.isEmpty(taskName)) {
                    taskName = brief.taskName;
                }
                nameView.setText(taskName);

                // The advertisement marker is set on every bind, visible only for
                // watchAdvertisement, so recycled rows do not keep it.
                adView.setVisibility(TaskType.watchAdvertisement.equals(entry.type) ? View.VISIBLE : View.GONE);

                // Shows completed times over allowed times; for example, 2 of 5 appears as "2/5".
                String progress = String.format("%d/%d", brief.completedTimes, brief.allTimes);
                progressView.setText(progress);

                // With the default text, a brief with zero or negative points leaves the points
                // slot in the score pattern empty.
                String points = getPointsText(brief);
                String scorePattern = UiUtils.getStringRes(null, R.string.task_score);
                String score = String.format(scorePattern, points);
                scoreView.setText(score);

                // Runs after the common fields are set and before the divider update.
                bindAction(entry);

                if (entry.lastInGroup) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Subclasses may replace the number shown in the score text; SignInBinder shows the
             * signed-in day count instead.
             */
            protected String getPointsText(TaskBrief brief) {
                int points = brief.points;
                return points > 0 ? String.valueOf(points) : "";
            }

            protected abstract void bindAction(TaskCenterEntry entry);

            /**
             * Shows the done label in a muted color and disables the button; the text color is set
             * only here.
             */
            protected void showCompleted() {
                actionButton.setText(R.string.task_bind_done);
                actionButton.setTextColor(ContextCompat.getColor(activity, R.color.color_game_13));
                actionButton.setEnabled(false);
            }

            /**
             * Both callbacks are empty, so the user's answer in the dialog triggers nothing from
             * this row.
             */
            protected void showLoginPrompt() {
                UiUtils.showLoginDialogWithText(activity, activity.getString(R.string.task_need_login), new UiUtils.LoginCallback() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

        }

        /**
         * Used for accel tasks: the button becomes a progress readout in hours rather than an
         * action.
         */
        public class ProgressBinder extends TaskActionBinder {
            @Override
            protected void bindAction(TaskCenterEntry entry) {
                // Background, listener and enabled state are reset because a recycled row may
                // still carry them from another binder.
                actionButton.setBackgroundResource(R.drawable.transparent);
                actionButton.setOnClickListener(null);
                actionButton.setEnabled(true);
                TaskBrief brief = entry.brief;
                int progress = sumProgress(entry);
                int checkPoint = firstCheckPoint(brief);
                // A checkpoint of 0, which comes from an empty or unparsable key set, counts as
                // already reached.
                if (checkPoint <= progress) {
                    showCompleted();
                } else {
                    // Both values are treated as seconds. Progress is kept in tenths of an hour
                    // and shown rounded down to the half hour. For example, progress 5400 and
                    // checkpoint 7200 give checkHour 2 and progress_hour 15, shown as "1.5/2".
                    // Progress 1700 gives 4, shown as "0/2".
                    int checkHour = checkPoint / 3600;
                    // progress_hour包括小数点后一位
                    int progress_hour = progress * 10 / 3600;
                    if (progress_hour % 10 >= 5) {
                        actionButton.setText(String.format(
                                "%d.5/%d", progress_hour / 10, checkHour));
                    } else {
                        actionButton.setText(String.format(
                                "%d/%d", progress_hour / 10, checkHour));
                    }
                }
            }

            /**
             * Adds up accumulativeValue over every progress element; a null or empty list gives 0.
             */
            private int sumProgress(TaskCenterEntry entry) {
                List<TaskProgressElem> progressList = entry.getProgressList();
                int result = 0;
                if (progressList != null && !progressList.isEmpty()) {
                    for (TaskProgressElem value : progressList) {
                        result += value.accumulativeValue;
                    }
                }
                return result;

            }

            /**
             * Takes the first key the checkPoints key set yields, so which checkpoint counts
             * depends on that map's iteration order. A key that is not an integer is logged and
             * gives 0.
             */
            private int firstCheckPoint(TaskBrief item) {
                Set<String> keyset = item.checkPoints.keySet();
                if (keyset.isEmpty()) {
                    return 0;
                }
                String[] keys = keyset.toArray(new String[keyset.size()]);
                int result = 0;
                try {
                    result = Integer.valueOf(keys[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        }

        /**
         * For these task types, a click checks the task's progress with the server first and,
         * depending on the reply, starts the task's action such as sharing or opening a screen.
         */
        private class BindBinder extends TaskActionBinder {
            @Override
            protected void bindAction(TaskCenterEntry entry) {
                actionButton.setOnClickListener(new BindClickListener(entry));
                // Completion needs both the full count and a logged-in user, so a logged-out user
                // always sees the go-to label.
                boolean completed = entry.brief.completedTimes == entry.brief.allTimes &&
                        AccountManager.isLoggedIn();
                setBindState(completed);
            }

            private void setBindState(boolean completed) {
                if (completed) {
                    actionButton.setText(R.string.task_bind_done);
                    actionButton.setEnabled(false);
                } else {
                    actionButton.setText(R.string.task_bind_goto);
                    actionButton.setEnabled(true);
                }
            }

            /**
             * Click flow: a logged-out user gets the login prompt. Otherwise the task's progress
             * is fetched, and the response decides whether to update the button, report the task
             * as invalid, or start its action.
             */
            private final class BindClickListener implements View.OnClickListener {
                private TaskCenterEntry entry;

                public BindClickListener(TaskCenterEntry entry) {
                    this.entry = entry;
                }

                /**
                 * Created once per listener and reused for every fetch made from this row's
                 * clicks.
                 */
                private ActivityCallback callback = new ActivityCallback(
                        activity, new ActivityCallback.ErrorHandler(activity)) {
                    @Override
                    protected void onSuccess(HttpResponse response) {
                        // Code 410 reports the task as invalid, 200 carries fresh progress, and
                        // any other code goes straight to the task's action.
                        if (410 == response.code) {
                            // 任务已失效
                            showTaskInvalidDialog();
                        } else if (200 == response.code) {
                            parseTaskProgress(response.body);
                        } else {
                            performAction();
                        }
                    }

                    // Acts only on a resultCode of 0; an empty body or any other code changes
                    // nothing. A missing key or a malformed list is caught and logged.
                    private void parseTaskProgress(byte[] body) {
                        if(body == null || body.length == 0) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(new String(body));
                            int result = json.getInt("resultCode");
                            if(result == 0) {
                                Object progressList = json.get("progressList");
                                // The progressList value is turned back into JSON text so Gson can
                                // map it into a list of TaskProgressElem.
                                String progress = progressList.toString();
                                if (TextUtils.isEmpty(progress)) {
                                    return;
                                }
                                List<TaskProgressElem> progressElemList;
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<TaskProgressElem>>() {} .getType();
                                progressElemList = gson.fromJson(progress, type);

                                // If the entry accepts the new progress, the button follows
                                // whether the task is now finished, and a toast announces
                                // completion; if not, the task's action is started.
                                boolean success = entry.updateProgress(progressElemList) ;
                                if (success) {
                                    boolean taskFinished = !entry.isIncomplete();
                                    setBindState(taskFinished);
                                    if (taskFinished) {
                                        UiUtils.showToastRes(R.string.task_done);
                                    }
                                }
                                else {
                                    performAction();
                                }
                            }
                        } catch (JSONException | JsonParseException e) {
                            Logger.logError("DalvolinUser", "TaskRecord.TaskProgressElem.fromJson failed");
                        }
                    }

                    // Skipped when the activity is gone or finishing. Dismissing the dialog clears
                    // LoginHelper2's pending task.
                    private void showTaskInvalidDialog() {
                        Activity activity = TaskListAdapter.this.activity;
                        if (activity != null && !activity.isFinishing()) {
                            BaseDialog dialog = new BaseDialog(activity);
                            dialog.setMessage(R.string.task_invalid);
                            dialog.setPositiveButton(R.string.confirm, null);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    LoginHelper2.getInstance().setPendingTask(null);
                                }
                            });
                            dialog.show();
                        }
                    }
                };

                /**
                 * Share and register-or-bind are handled before the login check; every other type
                 * needs a logged-in user.
                 */
                protected void performAction() {
                    // 分享
                    if (entry.type == TaskType.share) {
                        ShareDialog.createShareDialog(activity, ShareSource.SHARE_FROM_USER_CENTER);
                        return;
                    }
                    // 登录或绑定
                    else if (entry.type == TaskType.registerOrBind) {
                        // A logged-in user gets fragment 4 of ActivityUserAccount with
                        // BindPhoneFragment.bindFlag set; otherwise the account prompt is shown.
                        if (AccountManager.isLoggedIn()) {
                            BindPhoneFragment.bindFlag = true;
                            ActivityUserAccount.launchFragment(activity, 4);
                        } else {
                            AccountGate.showAccountPrompt(activity, 1);
                        }
                        return;
                    }

                    // As in showLoginPrompt, the dialog's callbacks do nothing.
                    if (!AccountManager.isLoggedIn()) {
                        UiUtils.showLoginDialogWithText(
                                activity,
                                activity.getString(R.string.task_need_login),
                                new UiUtils.LoginCallback() {
                                    @Override
                                    public void onConfirm() {
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                        return;
                    }
                    // 用户已经登录
                    switch (entry.type) {
                        // downloadAndInstallGame and any unlisted type fall to the default branch
                        // and do nothing here.
                        case startGameInside:
                            UiUtils.startActivity(activity, ActivityMain.class);
                            break;
                        case addAppointGame:{
                            openAppointGame(activity);
                            break;
                        }
                        case watchAdvertisement:
                            notifyAdvertisement(entry.brief.taskId, entry.brief.completedTimes);
                            break;
                        default:
                            break;
                    }
                }

                /**
                 * Hands the task id and current completed count to the outer listener; does
                 * nothing if none is set.
                 */
                private void notifyAdvertisement(String taskId, int curTimes) {
                    if (listener != null) {
                        listener.onWatchAdvertisement(taskId, curTimes);
                    }
                }

                @Override
                public void onClick(View v) {
                    if (!AccountManager.isLoggedIn()) {
                        showLoginPrompt();
                    } else {
                        AccountApi.fetchUserTask(entry.brief.taskId, callback);
                    }
                }

                /**
                 * Records the named game through InstallRecordStore when the client parameters
                 * give one, then opens the task's URL in either case.
                 */
                private void openAppointGame(Context context) {
                    Map<String, String> clientParaMap = entry.brief.appClientParas;
                    if (clientParaMap != null) {
                        String game = clientParaMap.get("key_game_name");
                        if (!TextUtils.isEmpty(game)) {
                            InstallRecordStore.recordIfInstalled(context, game);
                        }
                    }
                    String url = entry.brief.activityTaskUrl;
                    UiUtils.openUrl(activity, url);
                }
            }
        }

        /**
         * Sign-in task row: the button sends the sign-in request, and its label follows whether a
         * sign-in has been made today.
         */
        @SuppressWarnings("WeakerAccess")
        private class SignInBinder extends TaskActionBinder {

            /**
             * Created along with each binder, so every bind gets its own request object tied to
             * the host activity.
             */
            private final SignInRequest signInRequest = new SignInRequest(activity);

            @Override
            protected void bindAction(TaskCenterEntry entry) {
                // A logged-out user always sees an enabled sign-in button; a logged-in one sees it
                // until completedTimes reaches allTimes.
                boolean needSign = entry.brief.completedTimes < entry.brief.allTimes
                        || !AccountManager.isLoggedIn();
                updateButton(needSign);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSignInClick(v);
                    }
                });
            }

            @Override
            protected String getPointsText(TaskBrief brief) {
                // Shows the signed-in day count from AccountConstants in place of the task's
                // points.
                int signTimes = AccountConstants.getInstance().getSignDays();
                return String.valueOf(signTimes);
            }

            @SuppressWarnings("Convert2Lambda")
            private void onSignInClick(View v) {
                // The click is reported as a check-in event labelled "task" before the login
                // check, so taps from logged-out users are counted too.
                StatReporter.reportEventWithLabel(v.getContext(),
                        StatReporter.StatEvent.EVENT_CHECKIN_CLICK, "task");
                if (!AccountManager.isLoggedIn()) {
                    showLoginPrompt();
                } else {
                    AccountConstants.getInstance().signIn(false, signInRequest, activity, true);
                }
            }

            /**
             * Compares the day index of now with that of the current user's stored last sign time.
             * A later day allows signing, for example today index 101 after a last index of 100. A
             * missing or non-positive time also allows signing.
             */
            private void refreshSignState() {
                long lastSignTime = AccountConstants.getInstance()
                        .getLastSignTime(AccountManager.getInstance().getUserId());
                if (lastSignTime <= 0) {
                    Logger.logInfo("DalvolinUser", "Last sign time not found");
                    updateButton(true);
                    return;
                }
                int today = PackageChecker.toDayIndex(System.currentTimeMillis());
                int lastSignDay = PackageChecker.toDayIndex(lastSignTime);
                // The dates are formatted only when debug logging is enabled for this tag.
                if (Logger.isDebugLoggable("DalvolinUser")) {
                    Logger.logInfo("DalvolinUser", String.format(
                            "Last sign time = %s, local today = %s",
                            PackageChecker.formatDate(PackageChecker.toCalendar(lastSignTime)),
                            PackageChecker.formatDate(Calendar.getInstance())));
                }
                updateButton(today > lastSignDay);
            }

            /**
             * The already-signed state disables the button only when AccelSettings.accelEnabled is
             * set; otherwise the enabled state stays as it was.
             */
            private void updateButton(boolean canSign) {
                if (canSign) {
                    actionButton.setText(R.string.button_sign_in);
                    actionButton.setEnabled(true);
                } else {
                    actionButton.setText(R.string.button_already_signed);
                    if (AccelSettings.accelEnabled)
                        actionButton.setEnabled(false);
                }
            }

            private final class SignInRequest extends AccountConstants.SignInTask {
                SignInRequest(Activity activity) {
                    super(activity);
                }

                @Override
                protected SignInStatus.Callback createCallback() {
                    // Routes the sign-in outcome back into this row.
                    return new SignInStatus.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            // Success marks the sign-in and tells the task center to reload, which
                            // requires the host activity to be ActivityTaskCenter. The button is
                            // refreshed from the stored time in either case.
                            if (success) {
                                SignInStatus.markSignedIn();
                                ((ActivityTaskCenter) TaskListAdapter.this.activity).refreshList();
                            } else {
                                UiUtils.showToastRes(R.string.task_error);
                            }
                            refreshSignState();
                        }
                    };
                }

                @Override
                protected void onSignInRefresh() {
                    refreshSignState();
                }

                @Override
                protected void onSignInFailed() {
                    UiUtils.showToastRes(R.string.task_error);
                }
            }
        }

        /**
         * New-user task row: its state comes from NewUserTaskStore for the current user, and the
         * button opens the task dialog, which reports state changes back.
         */
        public class NewUserTaskBinder extends TaskActionBinder {
            private NewUserTaskStore.NewUserTaskInfo taskInfo = null;
            private StateChangeListener stateListener;

            @Override
            protected void bindAction(TaskCenterEntry entry) {
                // Looked up again on every bind for the current user id.
                taskInfo = NewUserTaskStore
                        .findOrCreateTaskInfo(activity, AccountManager.getInstance().getUserId());
                stateListener = new StateChangeListener();
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTaskDialog();
                    }
                });
                // Shown as done only for a logged-in user whose stored state is completed.
                boolean completed = AccountManager.isLoggedIn() &&
                        taskInfo.getState() == NewUserTaskStore.NewUserTaskState.NEW_USER_TASK_STATE_COMPLETED;
                setBindState(completed);
            }

            private void showTaskDialog() {
                NewUserTaskDialog.show(activity, taskInfo, stateListener);
            }

            private void setBindState(boolean completed) {
                if (completed) {
                    actionButton.setText(R.string.task_bind_done);
                    actionButton.setEnabled(false);
                } else {
                    actionButton.setText(R.string.task_bind_goto);
                    actionButton.setEnabled(true);
                }
            }

            /**
             * Writes the dialog's new state into taskInfo and updates the button, so the row
             * changes without a list reload.
             */
            private class StateChangeListener implements NewUserTaskDialog.OnStateChangedListener {
                @Override
                public void onStateChanged(NewUserTaskStore.NewUserTaskState newState) {
                    taskInfo.setState(newState);
                    boolean completed = newState == NewUserTaskStore.NewUserTaskState.NEW_USER_TASK_STATE_COMPLETED;
                    setBindState(completed);
                }
            }
        }
    }

    /**
     * Group header row that shows its frequency's name.
     */
    public static final class LabelHolder extends ViewHolderBase {

        private final TextView nameView;

        private LabelHolder(View convertView) {
            super();
            nameView = convertView.findViewById(R.id.text_name);
        }

        @Override
        public void bind(TaskCenterEntry entry) {
            nameView.setText(entry.frequency.name);
        }

        @Override
        public boolean isLabel() {
            return true;
        }

    }

    /**
     * Implemented by the host to start an advertisement for a task, given its id and current
     * completed count.
     */
    public interface OnTaskActionListener {
        void onWatchAdvertisement(String taskId, int times);
    }

}
