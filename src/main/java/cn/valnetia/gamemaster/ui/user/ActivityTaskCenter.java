/*
 * Shows the signed-in user's task list and runs the ad-watching flow that completes tasks.
 * TaskLoader fetches the list, parses it with parseTaskBriefs and hands it to the shared
 * LoginHelper2. LoginHelper2 then calls taskUpdateListener, which reads TimedCache's user cache
 * and passes it to onListLoaded, so the adapter is fed from that shared cache and not straight
 * from the response. The header view follows AccountManager state on resume and on account or VIP
 * events. A task's ad action goes through a Wi-Fi check, then AdRequester and TaskCallback.
 * TaskCallback refreshes the list and shows the finished dialog. The three listeners registered in
 * onCreate must be removed in onDestroy.
 */
package cn.valnetia.gamemaster.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdStateListener;
import cn.valnetia.gamemaster.bean.TaskBrief;
import cn.valnetia.gamemaster.bean.TaskBriefs;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.TimedCache;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.guidedialog.TaskFinishedDialog;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityListRefreshBase;
import cn.valnetia.gamemaster.ui.AdRequester;
import cn.valnetia.gamemaster.ui.adapter.LoadMoreAdapter;
import cn.valnetia.gamemaster.ui.adapter.TaskListAdapter;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.UserInfoView;

import com.google.gson.JsonParseException;
import com.dalvolin.common.data.BaseHttpRequest;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.util.VersionHelper;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务中心
 */
public class ActivityTaskCenter extends ActivityListRefreshBase<LoginHelper2.TaskCenterEntry> implements TaskListAdapter.OnTaskActionListener {
    /**
     * Header showing either the logged-in profile or the logged-out prompt; updated only through
     * setRefreshHandler.
     */
    private UserInfoView userInfoView;
    /**
     * Requester returned by the last loadTasks call; it stays null until an ad has been requested,
     * which is why every lifecycle use goes through resetState.
     */
    private AdRequester loadingDialog;
    /**
     * Created on the first ad request and reused for every later one.
     */
    private TaskCallback taskCallback;

    /**
     * Fired by LoginHelper2 after its task list is replaced. The list shown is whatever the user
     * cache's getIfFresh returns, not the parsed response itself.
     */
    private LoginHelper2.TaskUpdateListener taskUpdateListener = new LoginHelper2.TaskUpdateListener() {
        @Override
        public void onTaskUpdated() {
            List<LoginHelper2.TaskCenterEntry> tasks = TimedCache.getUserCache().getIfFresh();
            onListLoaded(tasks);
        }
    };

    /**
     * A VIP status change redraws only the header; the task list is not reloaded.
     */
    private final UserIdentifier.StatusListener userStateListener = new UserIdentifier.StatusListener() {
        @Override
        public void onStatusChanged(UserIdentifier.VipStatus vipStatus) {
            setRefreshHandler();
        }
    };

    /**
     * On an account error the header is redrawn and the task list is fetched again, because either
     * may now be out of date.
     */
    private final AccountManager.AccountListener taskChangeListener = new AccountManager.AccountListener() {
        @Override
        public void onError(int code) {
            setRefreshHandler();
            refreshList();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = getListView();
        final int lineWidth = getResources().getDimensionPixelSize(R.dimen.about_list_line_width);
        listView.setDividerHeight(lineWidth);
        userInfoView = (UserInfoView) findViewById(R.id.view_user_info);
        TaskListAdapter adapter = new TaskListAdapter(this);
        setAdapter(adapter);
        adapter.setActionListener(this);

        // These singletons keep the listeners until onDestroy removes them; dropping a removal
        // would keep this activity reachable after it is destroyed.
        LoginHelper2.getInstance().setListener(taskUpdateListener);
        UserIdentifier.getInstance().addListener(userStateListener);
        AccountManager.getInstance().addListener(taskChangeListener);

        TextView exchangeBtn = (TextView) findViewById(R.id.text_button);
        exchangeBtn.setText(R.string.activity_task_center_btn);
        // Opens the exchange center, then records the gift-click stat through initRefreshLayout.
        exchangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.startActivity(getApplicationContext(), ActivityExchangeCenter.class);
                initRefreshLayout();
            }
        });
    }


    /**
     * Reports PAGE_TASK_CLICK_GETGIFT with a "points" map when a session profile exists. A
     * logged-out user and a logged-in user with no profile both get the "nologin" label.
     */
    private void initRefreshLayout() {

        if (AccountManager.isLoggedIn()) {
            UserProfile profile = AccountManager.getInstance().getUserSession();
            if (profile != null) {
                Map<String, String> args = new HashMap<>();
                args.put("points", profile.getScore() + "");
                StatReporter.reportEventWithMap(
                        ActivityTaskCenter.this,
                        StatReporter.StatEvent.PAGE_TASK_CLICK_GETGIFT, args);
            } else {
                StatReporter.reportEventWithLabel(
                        ActivityTaskCenter.this,
                        StatReporter.StatEvent.PAGE_TASK_CLICK_GETGIFT, "nologin");
            }

        } else {
            StatReporter.reportEventWithLabel(
                    ActivityTaskCenter.this,
                    StatReporter.StatEvent.PAGE_TASK_CLICK_GETGIFT, "nologin");
        }
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.list_refresh_empty_task;
    }

    @Override
    protected AdapterCallback<LoginHelper2.TaskCenterEntry> createAdapterCallback() {
        // No paging callback is supplied, so tasks arrive only through the TaskLoader from
        // createEmptyCallback.
        return null;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_task_center;
    }

    @Override
    protected void setAdapter(LoadMoreAdapter<LoginHelper2.TaskCenterEntry> adapter) {
        // The footer is added before super.setAdapter because older ListView versions reject
        // footers added after an adapter is set.
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View view = inflater.inflate(R.layout.invaild_item_layout, null, false);
        getListView().addFooterView(view);
        super.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the ad requester again only if one exists and was still showing.
        if (resetState()) {
            this.loadingDialog.show();
        }
    }

    /**
     * A logged-in user whose session profile is null leaves the header unchanged.
     */
    private void setRefreshHandler() {
        if (AccountManager.isLoggedIn()) {
            UserProfile profile = AccountManager.getInstance().getUserSession();
            if (profile != null) {
                userInfoView.setUserInfo(profile);
            }
        } else {
            userInfoView.setUserUnLogin(this);
        }
    }

    /**
     * False both before any ad request and after the requester stops showing.
     */
    private boolean resetState() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header is refreshed and a paused ad requester resumed before the list reload starts.
        setRefreshHandler();
        if (resetState()) {
            this.loadingDialog.resume(this);
        }
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (resetState()) {
            this.loadingDialog.pause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginHelper2.getInstance().removeListener(taskUpdateListener);
        UserIdentifier.getInstance().removeListener(userStateListener);
        AccountManager.getInstance().removeListener(taskChangeListener);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Copies the adapter's current data rows into a new list. onListLoaded is called only when
        // removeCompleted reports a change, so an unchanged list is not redrawn.
        LoadMoreAdapter<LoginHelper2.TaskCenterEntry> adapter = getAdapter();
        if (adapter != null) {
            List<LoginHelper2.TaskCenterEntry> entries = new ArrayList<>();
            for (int i = 0; i < adapter.getDataCount(); i++) {
                entries.add(adapter.getItem(i));
            }
            if (TaskListAdapter.removeCompleted(entries)) onListLoaded(entries);
        }
    }

    @Override
    protected PtrHandler createRefreshHandler() {
        return new RefreshHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh starts only when the list cannot scroll further up, meaning it
                // is at its top.
                return !PtrDefaultHandler.canChildScrollUp(listView);
            }
        };
    }

    @Override
    protected EmptyStateCallback<LoginHelper2.TaskCenterEntry> createEmptyCallback() {
        return new TaskLoader(this);
    }

    @Override
    public void onWatchAdvertisement(String url, int type) {
        NetworkInfoProvider networkInfoProvider = NetworkInfoProvider.getInstance();
        boolean connected = networkInfoProvider.isConnected();

        // Only a cellular-style connection (connected but not Wi-Fi) asks first; Wi-Fi and offline
        // both go straight to loadTasks.
        if (connected && !networkInfoProvider.isWifi()) {
            showNoWifiDialog(url, type);
        } else {
            loadTasks(url, type);
        }
    }

    /**
     * The confirm button continues to loadTasks and cancel only dismisses. Outside taps are
     * ignored, so the user must pick one.
     */
    private void showNoWifiDialog(final String url, final int type) {
        BaseDialog baseDialog = new BaseDialog(this);
        baseDialog.setTitle(R.string.no_wifi_dialog_title);
        baseDialog.setMessage(R.string.no_wifi_dialog_message);
        baseDialog.setPositiveButton(R.string.no_wifi_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadTasks(url, type);
            }
        });
        baseDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        baseDialog.setCanceledOnTouchOutside(false);
        baseDialog.show();
    }

    private void loadTasks(String url, int type) {
        // A null or empty ad URL stops here with a failure toast and no request.
        if (TextUtils.isEmpty(url)) {
            UiUtils.showToastRes(R.string.task_load_fail);
            return;
        }
        BaseHttpRequest.Credentials credentials = new BaseHttpRequest.Credentials(AccountManager.getInstance().getUserId(), AccountManager.getInstance().getToken().getAccessToken());

        // Because the callback is kept after the first call, the type passed on later calls does
        // not reach it.
        if (taskCallback == null) {
            taskCallback = new TaskCallback(type);
        }
        // The returned requester is stored so onStart, onResume and onPause can show, resume or
        // pause it.
        loadingDialog = AdRequester.show(
                this, "3197", credentials, url, taskCallback);
    }

    private final class TaskCallback implements AdStateListener {
        /**
         * Starts at the type given on creation and is incremented on every state change.
         */
        private int retryCount;

        TaskCallback(int type) {
            this.retryCount = type;
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onStateChanged(int state) {
            // A state change may mean a task was completed, so the list is refetched and the
            // finished dialog is shown with that state.
            ++this.retryCount;
            refreshList();
            TaskFinishedDialog.showTaskFinished(ActivityTaskCenter.this, state);
        }

        @Override
        public void onResult(int result) {
            // Only result 409 triggers a list refresh; every other result is ignored.
            if (result == 409) {
                refreshList();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The bytes are decoded with the platform default charset and parsed as a JSONObject first.
     * Malformed JSON is caught and yields null. Valid JSON is re-serialized and handed to
     * TaskBriefs.deSerialize, and a null from that also yields null.
     */
    public static List<TaskBrief> parseTaskBriefs(@NonNull byte[] body) {
        List<TaskBrief> taskBriefs = null;
        try {
            JSONObject json = new JSONObject(new String(body));
            TaskBriefs name = TaskBriefs.deSerialize(json.toString());
            if (name != null) {
                taskBriefs = name.getTaskList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskBriefs;
    }

    /**
     * Loads the task list for the empty state. Results go into LoginHelper2 rather than the
     * adapter, and the adapter is then filled through taskUpdateListener.
     */
    public static final class TaskLoader extends EmptyStateCallback<LoginHelper2.TaskCenterEntry> {

        public interface OnTasksLoadedListener {
            void onTasksLoaded();
        }

        private OnTasksLoadedListener listener;

        /**
         * Builds a loader with no owner activity.
         */
        public TaskLoader() {
            this(null);
        }

        public TaskLoader(ActivityListRefreshBase<LoginHelper2.TaskCenterEntry> owner) {
            super(owner);
        }

        public void setListener(OnTasksLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        protected boolean canLoad() {
            // Starts the task fetch tagged with the app's version name. Whether a request was
            // started comes from fetchTasks's return value.
            return AccountApi.fetchTasks(this, VersionHelper.getVersionName(AppMain.getContext()));
        }

        @Override
        protected void parseResponse(byte[] body) throws JSONException, JsonParseException {
            List<TaskBrief> taskBriefs = parseTaskBriefs(body);
            LoginHelper2 loginHelper = LoginHelper2.getInstance();
            // A null result from parseTaskBriefs is passed on unchanged to replaceAll.
            loginHelper.replaceAll(taskBriefs);
            // Read once into a local so a concurrent setListener(null) cannot null it between the
            // check and the call.
            OnTasksLoadedListener listener = this.listener;
            if (listener != null) {
                listener.onTasksLoaded();
            }
        }

        @Override
        protected void onNoData() {
            LoginHelper2 loginHelper = LoginHelper2.getInstance();
            // No data clears LoginHelper2's tasks, which in turn reaches the list through
            // taskUpdateListener.
            loginHelper.replaceAll(null);
        }


    }

}
