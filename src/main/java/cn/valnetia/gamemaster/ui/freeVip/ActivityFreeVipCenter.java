/*
 * Shows a page where the user earns free VIP time by completing tasks, with a user info card, a
 * privilege grid and a task list that pull-to-refresh reloads. A refresh first reports any locally
 * stored, not yet reported task records when the user is logged in, and only then fetches the task
 * list from the server. Each request's callback is kept in pendingCallbacks and calls back into
 * checkPendingCallbacks, which waits until no request is still awaiting a reply. Clicking a task
 * runs a chain of check objects (login, ad permissions, network, remaining count), each creating
 * the next only when its check passes, and the chain ends with a reward video. Account and VIP
 * status listeners added in bindData keep the user card current and are removed in onDestroy.
 */
package cn.valnetia.gamemaster.ui.freeVip;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdManager2;
import cn.valnetia.gamemaster.bean.TaskBrief;
import cn.valnetia.gamemaster.bean.TaskBriefs;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.security.DateUtil;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.LoadingDialog;
import cn.valnetia.gamemaster.dialog.PrivilegeView;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.popup.MemberRightsProvider;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityFAQDetailH5;
import cn.valnetia.gamemaster.ui.adapter.VipPrivilegeAdapter;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.LoginHelper2;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.view.UserInfoViewNew;
import cn.valnetia.gamemaster.ui.view.Web;

import com.dalvolin.common.util.VersionHelper;
import com.dalvolin.common.network2.NetworkInfoProvider;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 免费领VIP会员界面
 */
public class ActivityFreeVipCenter extends ActivityBase
        implements View.OnClickListener, FreeVipTaskAdapter.TaskClickListener {

    private static int CODE_NONE = -1;
    private static int CODE_FAILED = -2;
    private static int CODE_CANCELLED = -3;

    /**
     * Tells checkPendingCallbacks which kind of request a callback belongs to: record reports give
     * FINISH_UN_NOTIFY_TASK and task list fetches give UPDATE_TASK_LIST.
     */
    private enum TaskEvent {
        FINISH_UN_NOTIFY_TASK,
        UPDATE_TASK_LIST
    }

    /**
     * Reply state of a pending request; callbacks start at NOT_RESPOND and move to a final state
     * when a reply, server failure or network failure arrives, and only NOT_RESPOND makes
     * checkPendingCallbacks wait.
     */
    private enum RequestState {
        NOT_START,
        NOT_RESPOND,
        SUCCEED,
        NET_ERROR,
        SERVER_ERROR
    }

    private LoadingDialog waitingDialog;
    private PtrDalvolinFrameLayout refreshLayout;
    private FreeVipTaskAdapter taskAdapter;
    private UserInfoViewNew userInfoView;
    private View bannerView;
    private ListView taskList;
    private View emptyLayout;
    private VipPrivilegeAdapter privilegeAdapter; //免费VIP会员特权列表adapter

    // 按顺序存储在等待应答中的请求
    private List<PendingCallback> pendingCallbacks = new ArrayList<PendingCallback>(5);

    /**
     * Guards onResume, so autoRefresh is started only while this flag is false.
     */
    private boolean hasAutoRefreshed;
    /**
     * Set by the first task click and sent with the back click statistics as "true" or "false".
     */
    private boolean clickedTask;

    /**
     * Reports the privilege details event, then shows the same VIP rights list that bindData gives
     * the privilege grid.
     */
    public void showPrivilegeDetailDialog(View view){ //显示特权说明
        StatReporter.reportEvent(this, StatEvent.PRIVILEGE_DETAILS);
        new PrivilegeView(this).show(MemberRightsProvider.getInstance().getVipRights(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_free_vip_center);
        // Views must be looked up before bindData, which hands the adapters to the views found
        // here.
        initViews();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the automatic refresh on resume, and only while hasAutoRefreshed is false.
        if(!hasAutoRefreshed){
            autoRefresh();
        }
    }

    @Override
    protected void handleBack() {
        // The page's own back handling and the system back button both report the same event, so
        // either way out is counted.
        reportBackClick();
        super.handleBack();
    }

    @Override
    public void onBackPressed() {
        reportBackClick();
        super.onBackPressed();
    }

    /**
     * Sends whether any task was clicked on this page before the user left it.
     */
    private void reportBackClick(){
        Map<String, String> map = new HashMap<String, String>(1);
        map.put("clickTask", clickedTask ? "true" : "false");
        StatReporter.reportEventWithMap(this, StatEvent.FREEVIP_PAGE_BACK_CLICK, map);
    }
	
	
	private void initViews() {
        // Status and navigation bars take the page background color used by the header and user
        // card.
        StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.free_vip_center_bg_color), 0);
        StatusBarHelper.setNavigationBarColor(this, getResources().getColor(R.color.free_vip_center_bg_color), 0);
        refreshLayout = (PtrDalvolinFrameLayout) findViewById(R.id.swipeRefresher);
        setupRefreshHeader();
        // Sets the pull distance that counts as a refresh as a share of header height, here 0.8 of
        // it.
        refreshLayout.setRatioOfHeaderHeightToRefresh(0.8f);
        userInfoView = (UserInfoViewNew) findViewById(R.id.view_user_info);
        userInfoView.setCardBg(getResources().getColor(R.color.free_vip_center_bg_color));
        bannerView = findViewById(R.id.free_vip_center_banner);
        findViewById(R.id.free_vip_center_rules).setOnClickListener(this);
        taskList = (ListView) findViewById(R.id.task_list);
        emptyLayout = findViewById(R.id.empty_layout);
        findViewById(R.id.free_vip_center_buy_vip_btn).setOnClickListener(this);
        RecyclerView privilege_list = (RecyclerView) findViewById(R.id.rv_privilege_list_layout_free_vip_center_privilege);
        privilegeAdapter = new VipPrivilegeAdapter(2);
        privilege_list.setHasFixedSize(false);
        // Privilege items are laid out four per row, and setHasFixedSize(false) lets the list
        // resize as its items change.
        privilege_list.setLayoutManager(new GridLayoutManager(this, 4));
        privilege_list.setAdapter(privilegeAdapter);
    }

	private void setupRefreshHeader() {
        int[] colors = getResources().getIntArray(R.array.material_header_colors);
        int baseBgColor = getResources().getColor(R.color.free_vip_center_bg_color);
        UiUtils.setupRefreshHeader(this, refreshLayout, colors, baseBgColor);
    }
	
	private void bindData() {
        //绑定会员特权数据
        privilegeAdapter.setDetails(MemberRightsProvider.getInstance().getVipRights(this));

		taskAdapter = new FreeVipTaskAdapter(this, this);
		// The list starts with whatever FreeVipTaskManager already holds, so stored tasks show
		// before the first refresh finishes.
		taskAdapter.setData(FreeVipTaskManager.getInstance().getTasks());
		taskList.setAdapter(taskAdapter);

        // Both listeners are removed in onDestroy; without that removal the singletons would keep
        // holding this activity.
        UserIdentifier.getInstance().addListener(statusListener);
        AccountManager.getInstance().addListener(accountListener);
    }
	
	private void autoRefresh() {
        // The handler must be installed first, because all refresh work starts from its
        // onRefreshBegin.
        setupPtrHandler();
        // Posted with a 100 ms delay on the layout, so the trigger runs later from the view's
        // message queue rather than inside this call.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    private void setupPtrHandler() {
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the content cannot scroll further up, using the
                // library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Records are cleaned up before fetchUserTasks reads them; identifyUser runs
                // alongside and is not tracked in pendingCallbacks.
                FreeVipTaskManager.getInstance().cleanUpRecords();
                fetchUserTasks();
                identifyUser();
            }

        });
    }
	/**
     * 所有请求都有应答后，刷新任务列表或重新拉取任务列表
     */
    private void checkPendingCallbacks() {
        // Runs after every reply. Example with two records: the first reply finds the second still
        // NOT_RESPOND and returns; the second reply finds no UPDATE_TASK_LIST entry, so
        // requestTaskList adds a list callback; that callback's reply finds all answered and an
        // UPDATE_TASK_LIST entry, so the list is cleared, the spinner stopped and the tasks
        // redrawn.
        boolean needUpdateList = false;
        for (PendingCallback callback : pendingCallbacks) {
            if (RequestState.NOT_RESPOND == callback.getState()) {
                return;
            } else if (TaskEvent.UPDATE_TASK_LIST == callback.getEvent()) {
                needUpdateList = true;
            }
        }
        if (needUpdateList) {
            // Clearing only here keeps the record callbacks listed until the task list reply
            // arrives, and the next refresh starts from an empty list.
            pendingCallbacks.clear();
            // 任务都同步完成，刷新免费VIP会员中心主页
            if (refreshLayout != null) {
                refreshLayout.refreshComplete();
            }
            refreshTaskList();
        } else {
            // Reached when every pending request has answered but none was a task list fetch, that
            // is after all record reports, whatever their results.
            requestTaskList();
        }
    }
	
	private void refreshTaskList() {
        List<FreeVipTask> tasks = FreeVipTaskManager.getInstance().getTasks();
        // With no tasks the empty layout replaces the banner and list; the adapter keeps its
        // previous data then, because setData is skipped.
        boolean isTaskEmpty = tasks.isEmpty();
        UiUtils.setVisibilityIfChanged(emptyLayout, isTaskEmpty ? View.VISIBLE : View.GONE);
        UiUtils.setVisibilityIfChanged(bannerView, isTaskEmpty ? View.GONE : View.VISIBLE);
        UiUtils.setVisibilityIfChanged(taskList, isTaskEmpty ? View.GONE : View.VISIBLE);
        if (!isTaskEmpty){
            taskAdapter.setData(tasks);
        }
	}
	
	private void fetchUserTasks() {
        FreeVipTaskManager.UnNotifyRecordList unNotifyRecords = FreeVipTaskManager.getInstance().getRecords();
        // Records are reported only when the user is logged in, and each reply goes through
        // checkPendingCallbacks, which requests the task list after the last one; otherwise the
        // list is requested at once.
        if (AccountManager.isLoggedIn() && !unNotifyRecords.isEmpty()) {
            for (FreeVipTaskManager.UnNotifyTaskRecord record : unNotifyRecords) {
                reportTaskRecord(record);
            }
        } else {
            requestTaskList();
        }
    }
	
	/**
     * 云端拉取免费会员任务列表
     */
    void requestTaskList() {
        // The callback is registered before the request is sent, so its reply always finds it in
        // pendingCallbacks.
        TaskListCallback callback = new TaskListCallback(this);
        pendingCallbacks.add(callback);
        AccountApi.fetchTasks(callback, VersionHelper.getVersionName(this));
    }

    private void reportTaskRecord(@NonNull FreeVipTaskManager.UnNotifyTaskRecord record) {
        // The record's detail is turned into text with "" + detail, encoded by LoginHelper2 and
        // sent under the record's task id.
        TaskRecordCallback callback = new TaskRecordCallback(this, record);
        pendingCallbacks.add(callback);
        AccountApi.sendUserRequest(record.getTaskId(),
                LoginHelper2.encodeRequestBody("" + record.getDetail()), callback);
    }
	
	@Override
    protected void onStart() {
        super.onStart();
        // Rebinds the user card each time the page becomes visible, from the session
        // AccountManager holds at that moment.
        handleUserState(AccountManager.getInstance().getUserSession());
    }
	@Override
    protected void onDestroy() {
        // Dismisses the waiting dialog if one was created, then detaches both listeners added in
        // bindData.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        UserIdentifier.getInstance().removeListener(statusListener);
        AccountManager.getInstance().removeListener(accountListener);
        super.onDestroy();
    }
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onUserChanged(UserProfile userInfo) {
            // Goes through handleUserState, so a null profile shows the logged-out card.
            handleUserState(userInfo);
        }
    };
	
    private final UserIdentifier.StatusListener statusListener = new UserIdentifier.StatusListener() {
        @Override
        public void onStatusChanged(UserIdentifier.VipStatus status) {
            // Ignores the reported status and rebinds from the session currently held by
            // AccountManager.
            bindUserInfo();
        }
    };

    private void handleUserState(UserProfile userSession) {
        // A null session means no user is logged in.
        if (userSession != null) {
            bindUserInfo();
        } else {
            showUnloggedUserInfo();
        }
    }
	
	private void bindUserInfo() {
        UserProfile session = AccountManager.getInstance().getUserSession();
        userInfoView.bindUserInfo(session, this);
    }

    private void showUnloggedUserInfo() {
        userInfoView.setUserUnLogin(this);
    }
	
	
	@Override
    public void onClick(View v) {
        // Only the rules and buy buttons register this listener in initViews; other ids do
        // nothing.
        switch (v.getId()) {
            case R.id.free_vip_center_rules:
                openRules();
                break;
            case R.id.free_vip_center_buy_vip_btn:
                openVipPage();
                break;
        }
    }

    /**
     * 打开规则界面
     */
    private void openRules() {
        StatReporter.reportEvent(this, StatEvent.FREEVIP_PAGE_RULES_CLICK);
        // Appends the FAQ page and item query parameters to the H5 base URL from Web.
        String url = Web.getH5Url(ActivityFreeVipCenter.this) + "page=faqdesc&item=QC11";
        ActivityFAQDetailH5.startWeb(ActivityFreeVipCenter.this, url, ActivityFAQDetailH5.class, -100);
    }
	/**
     * 打开VIP界面
     */
    private void openVipPage() {
        UiUtils.startActivity(this, ActivityVip.class);
    }
	
	@Override
    public void onTaskClick(FreeVipTask task) {
        // A null task is ignored before any statistics are sent.
        if (task == null) {
            return;
        }
        // Statistics are sent before the check chain, so the click is counted even when a check
        // stops it.
        reportTaskClick(task);
        handleTaskClick(task);
    }
	
	private void handleTaskClick(@NonNull FreeVipTask task) {
        clickedTask = true;
        new LoginCheckTask(task).execute();
    }
	
	/**
	 * Base of the click check chain; each stage keeps the clicked task and passes it to the next
	 * stage's constructor.
	 */
	private abstract class BaseTask {
        @NonNull
        protected final FreeVipTask task;

        BaseTask(@NonNull FreeVipTask task) {
            this.task = task;
        }
    }

    /**
     * 检查用户是否有登录过。
     */
    private class LoginCheckTask extends BaseTask {

        LoginCheckTask(@NonNull FreeVipTask task) {
            super(task);
        }

        /**
         * The login value is reported after the branch has run, so the event is sent whether the
         * chain continues or the login prompt appears.
         */
        public void execute() {
            String login;
            if (AccountManager.isLoggedIn()) {
                login = "yes";
                new PermissionCheckTask(task).execute();
            } else {
                login = "no";
                requireLogin();
            }

            StatReporter.reportEventWithKeyValue(ActivityFreeVipCenter.this,
                    StatEvent.CLICK_CHUNJIE_VIDEO_BUTTON, "login", login);
        }
    }

    /**
     * 检查用户是否允许了必要的权限。
     */
    private class PermissionCheckTask extends BaseTask {

        /**
         * onDenied may be called once per denied permission; this flag limits the toast to one per
         * PermissionCheckTask, that is one per click.
         */
        private boolean permissionToastShown;

        PermissionCheckTask(@NonNull FreeVipTask task) {
            super(task);
        }

        public void execute() {
            // When AdManager2 reports that no ad can be shown, the click ends here with no
            // message.
            if (!AdManager2.canShowAd()) {
                return;
            }
            final Activity activity = ActivityFreeVipCenter.this;
            // Granted permissions skip the request; otherwise the network check waits for
            // onAllGranted.
            if (AdManager2.hasRequiredPermissions(activity)) {
                runNetworkCheck(task);
            } else {
                AdManager2.prepareAd(activity, new PermissionRequest() {
                    @Override
                    public void onAllGranted() {
                        runNetworkCheck(task);
                    }

                    @Override
                    public void onDenied(String permission) {
                        if (!permissionToastShown) {
                            UiUtils.showToast(buildPermissionMessage(activity, permission));
                            permissionToastShown = true;
                        }
                    }
                });
            }
        }

        private String buildPermissionMessage(@NonNull Activity activity, String permission) {
            // -1 marks a permission with no name string; such a permission leaves ruleName empty,
            // and the message is formatted with "". Both storage permissions map to the same name.
            int ruleNameId = -1;
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    ruleNameId = R.string.dialog_privacy_statement_storage_permission_name;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    ruleNameId = R.string.dialog_privacy_statement_storage_permission_name;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    ruleNameId = R.string.dialog_privacy_statement_location_permission_name;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    ruleNameId = R.string.dialog_privacy_statement_read_phone_state_permission_name;
                    break;
            }
            String ruleName = (ruleNameId != -1) ? activity.getString(ruleNameId) : "";
            return String.format(activity.getString(R.string.free_vip_center_need_permission), ruleName);
        }

        private void runNetworkCheck(@NonNull FreeVipTask task) {
            new NetworkCheckTask(task).execute();
        }
    }

    /**
     * 检查网络连接状态。
     */
    private class NetworkCheckTask extends BaseTask {

        NetworkCheckTask(@NonNull FreeVipTask task) {
            super(task);
        }

        public void execute() {
            // When offline, a network error toast is shown and the chain stops.
            if (NetworkInfoProvider.getInstance().isAvailable()) {
                new CountCheckTask(task).execute();
            } else {
                UiUtils.showToastRes(R.string.dialog_net_error_message);
            }
        }
    }

    /**
     * 检查任务是否还有剩余次数。
     */
    private class CountCheckTask extends BaseTask {

        CountCheckTask(@NonNull FreeVipTask task) {
            super(task);
        }

        public void execute() {
            // Zero or fewer remaining times stops the chain with an unavailable toast.
            if (task.getRemainingTimes() > 0) {
                new RewardVideoTask(task).execute();
            } else {
                UiUtils.showToastRes(R.string.free_vip_center_task_unavailable);
            }
        }
    }

    /**
     * 展示激励视频。
     */
    private class RewardVideoTask extends BaseTask {

        RewardVideoTask(@NonNull FreeVipTask task) {
            super(task);
        }

        public void execute() {
            // The loading dialog is shown before the ad is requested.
            LoadingDialog.show(ActivityFreeVipCenter.this);
            showRewardVideo(task);
        }

        private void showRewardVideo(@NonNull FreeVipTask task) {
            // AdManager2 gets the activity only through a weak reference, and the reward video id
            // is chosen from the task number.
            AdManager2.getInstance().showAdInActivity(
                    new WeakReference<Activity>(ActivityFreeVipCenter.this),
                    AdManager2.getRewardVideoId(task.getTaskNum()),
                    new AdManager2.AdRequest() {});
        }
    }
	
	private void requireLogin() {
        // Hides any loading dialog, reports the login route for this click, then asks AccountGate
        // to reset its login prompt.
        UiUtils.showToastRes(R.string.free_vip_center_login_first);
        LoadingDialog.hide();
        StatReporter.reportEventWithKeyValue(this, StatEvent.PAGE_LOGIN_IN_ROUTE, "login_path", "incentive_video_click_login");
        AccountGate.resetPrompt(this);
    }
    private void identifyUser() {
        // The identify result is not tracked in pendingCallbacks, so the refresh does not wait for
        // it.
        UserIdentifier.getInstance().restartIdentify(new UserIdentifier.NoOpCallback());
    }

    @NonNull
    public static String getVipStatusLabel() {
        String label;
        if(AccountManager.isLoggedIn()){
            String expiredDate = UserIdentifier.getAccelExpiredTime();
            if(TextUtils.isEmpty(expiredDate)) {
                label = "login";
            } else {
                long expiredTs = DateUtil.parseTime(expiredDate, "yyyy-MM-dd HH:mm:ss");
                long diff = expiredTs - System.currentTimeMillis();
                // Days left, truncated toward zero. Example: 5 days 2 hours left gives 5,
                // "7>vip>3"; exactly 7 days gives 7, also "7>vip>3"; 5 hours past gives 0 with a
                // negative diff, "expired<1"; 30 hours past gives -1, "expired>1".
                long expiredDays = diff / (60 * 60 * 24 * 1000);
                if(expiredDays > 7) {
                    label = "vip>7";
                } else if(expiredDays > 3) {
                    label = "7>vip>3";
                } else if(expiredDays >= 1) {
                    label = "3>vip>1";
                } else if(expiredDays == 0 && diff >= 0) {
                    label = "vip<1";
                } else if(expiredDays == 0 && diff < 0) {
                    label = "expired<1";
                } else {
                    label = "expired>1";
                }
            }
        } else {
            label = "not login";
        }

        return label;
    }

    @NonNull
    public static String getUserStatusLabel() {
        String label;
        if(AccountManager.isLoggedIn()){
            // Logged-in users are labelled by UserIdentifier.isVipOrFree alone.
            label = UserIdentifier.isVipOrFree() ? "vip" : "not vip";
        } else {
            label = "not login";
        }
        return label;
    }

    public void reportTaskClick(@NonNull FreeVipTask task) {
        // All four values are sent as strings, with the task's hours as the award and its check
        // point as the video quantity.
        Map<String, String> map = new HashMap<String, String>(4);
        map.put("award", "" + task.getHours());
        map.put("videoQuantity", "" + task.getCheckPoint());
        map.put("VIPStatus", "" + getVipStatusLabel());
        map.put("userStatus", "" + getUserStatusLabel());
        StatReporter.reportEventWithMap(this, StatEvent.FREEVIP_PAGE_TASK_CLICK, map);
    }

    /**
     * Callbacks hold the activity only weakly, so checkPendingCallbacks runs only when UiUtils
     * reports the activity not gone.
     */
    private static void notifyIfAlive(ActivityFreeVipCenter activity){
        if (!UiUtils.isActivityGone(activity)) {
            activity.checkPendingCallbacks();
        }
    }

    /**
     * Lets checkPendingCallbacks read a request's reply state and kind without knowing its
     * callback class.
     */
    private interface PendingCallback {
        RequestState getState();
        TaskEvent getEvent();
    }

    /**
     * Static and holding the activity weakly, so a request still in flight does not keep the page
     * alive.
     */
    private static class TaskListCallback extends ActivityCallback implements PendingCallback {
        @NonNull private WeakReference<ActivityFreeVipCenter> activityRef;
        private RequestState state;

        TaskListCallback(ActivityFreeVipCenter activity) {
            super(activity);
            this.activityRef = new WeakReference<ActivityFreeVipCenter>(activity);
            state = RequestState.NOT_RESPOND;
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            // State is set to SUCCEED before the checks, so a failing code or an empty body still
            // counts as answered and notifies the page.
            state = RequestState.SUCCEED;
            if (!FreeVipTaskManager.isSuccessCode(response.code)) {
                notifyIfAlive(activityRef.get());
                return;
            }
            if (null == response.body || response.body.length == 0){
                notifyIfAlive(activityRef.get());
                return;
            }
            List<TaskBrief> taskList = null;
            try {
                // The body bytes are decoded with the platform default charset and parsed as JSON,
                // then passed on as text; a JSON error leaves taskList null, which is still
                // applied with success true.
                JSONObject jsonObject = new JSONObject(new String(response.body));
                TaskBriefs briefs = TaskBriefs.deSerialize(jsonObject.toString());
                if (briefs != null) {
                    taskList = briefs.getTaskList();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            applyTasks(taskList, true);
            // Coupons are fetched after the task set has been replaced.
            FreeVipTaskManager.getInstance().fetchCoupons();
            notifyIfAlive(activityRef.get());
        }

        @Override
        protected void onFailure() {
            super.onFailure();
            // On failure the briefs are replaced with null and the tasks reloaded with false, and
            // only then is the state set and the page notified.
            applyTasks(null, false);
            state = RequestState.SERVER_ERROR;
            notifyIfAlive(activityRef.get());
        }

        @Override
        public void onNetworkUnavailable() {
            super.onNetworkUnavailable();
            applyTasks(null, false);
            state = RequestState.NET_ERROR;
            notifyIfAlive(activityRef.get());
        }

        private void applyTasks(List<TaskBrief> taskList, boolean taskFetchSuccess) {
            // Stores the fetched briefs, or null, in LoginHelper2, then has FreeVipTaskManager
            // reload its tasks with the fetch result flag.
            LoginHelper2.getInstance().replaceAll(taskList);
            FreeVipTaskManager.getInstance().reloadTasks(taskFetchSuccess);
        }

        @Override
        public RequestState getState() {
            return state;
        }

        @Override
        public TaskEvent getEvent() {
            return TaskEvent.UPDATE_TASK_LIST;
        }
    }

    /**
     * Tracks the report of one stored task record; like TaskListCallback it holds the activity
     * weakly.
     */
    private static class TaskRecordCallback extends ActivityCallback implements PendingCallback {
        @NonNull private final FreeVipTaskManager.UnNotifyTaskRecord record;
        @NonNull private WeakReference<ActivityFreeVipCenter> activityRef;
        private RequestState state;

        TaskRecordCallback(ActivityFreeVipCenter activity,
                           @NonNull FreeVipTaskManager.UnNotifyTaskRecord record) {
            super(activity);
            this.activityRef = new WeakReference<ActivityFreeVipCenter>(activity);
            this.record = record;
            state = RequestState.NOT_RESPOND;
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            // A failing code leaves the record in place, so fetchUserTasks sends it again on the
            // next refresh.
            if (FreeVipTaskManager.isSuccessCode(response.code)) {
                // 仅当上报成功才会移除
                FreeVipTaskManager.getInstance().removeRecord(record.getTaskId());
            }
            // The request counts as answered whatever the code, so the refresh can move on to the
            // task list.
            state = RequestState.SUCCEED;
            notifyIfAlive(activityRef.get());
        }

        @Override
        protected void onFailure() {
            super.onFailure();
            // Failures also count as answered, so a failed report never blocks the task list
            // fetch.
            state = RequestState.SERVER_ERROR;
            notifyIfAlive(activityRef.get());
        }

        @Override
        public void onNetworkUnavailable() {
            super.onNetworkUnavailable();
            state = RequestState.NET_ERROR;
            notifyIfAlive(activityRef.get());
        }

        @Override
        public RequestState getState() {
            return state;
        }

        @Override
        public TaskEvent getEvent() {
            return TaskEvent.FINISH_UN_NOTIFY_TASK;
        }
    }
}
