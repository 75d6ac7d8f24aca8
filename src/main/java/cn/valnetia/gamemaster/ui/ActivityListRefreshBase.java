/*
 * Base activity for a pull-to-refresh screen whose ListView is fed by a LoadMoreAdapter. A pull
 * starts two jobs side by side: the list request through emptyCallback, whose outcome lands in
 * refreshResult, and a VIP status update through RefreshResultHandler, whose outcome lands in
 * listResult. updateRefreshResult waits until both are set, then shows one toast and closes the
 * refresh header. Scrolling to the end of the list drives adapterCallback for further pages, and
 * loadingState, set busy when a load starts and idle when one ends, gates those scroll-driven
 * loads. Subclasses supply the layout id and both callbacks.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.adapter.LoadMoreAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;

import com.google.gson.JsonParseException;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;

public abstract class ActivityListRefreshBase<T> extends ActivityBase {

    /**
     * Shared by both callbacks: ListRequestCallback.onIoError sets LOADING_BUSY when canLoad
     * allows a load, and setIdle sets LOADING_IDLE again; the scroll listener only starts a
     * next-page load while this is idle.
     */
    private int loadingState = LOADING_IDLE;

    private TextView emptyView;
    protected PtrDalvolinFrameLayout refreshLayout;
    public ListView listView;

    /**
     * Per-refresh outcomes, RESULT_UNSET until reported: listResult is filled by the VIP status
     * update, refreshResult by the list callbacks through markLoaded, onNetworkError and
     * onShareFailed; resetState clears both after each completed refresh.
     */
    private int listResult = RESULT_UNSET, refreshResult = RESULT_UNSET;
    /**
     * serverErrorCode is the code reported by the VIP update; refreshDelayMs is set to 400 or 500
     * by the list failure paths and is the number the refresh-side server error message is
     * formatted with.
     */
    private int serverErrorCode = 0, refreshDelayMs = 0;

    protected LoadMoreAdapter<T> adapter;

    protected AdapterCallback<T> adapterCallback;
    protected EmptyStateCallback<T> emptyCallback;

    /**
     * The layout is inflated and the views looked up before the callbacks are created; refreshList
     * does nothing unless createEmptyCallback returned non-null.
     */
    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();

        this.adapterCallback = createAdapterCallback();
        this.emptyCallback = createEmptyCallback();
    }

    /**
     * The callbacks and the scroll listener read the adapter from this field, so it must be set
     * before loading or scrolling starts.
     */
    protected void setAdapter(LoadMoreAdapter<T> adapter) {
        this.adapter = adapter;
        this.listView.setAdapter(adapter);
    }

    protected void initViews() {
        initRefreshLayout();

        // Layouts from getLayoutId need a ListView at android.R.id.list and a TextView at
        // R.id.empty_view, since both are used later without null checks.
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnScrollListener(scrollListener);
        emptyView = (TextView) findViewById(R.id.empty_view);
    }

    private void initRefreshLayout() {
        refreshLayout = (PtrDalvolinFrameLayout) findViewById(R.id.swipeRefresher);
        // The refresh fires once the header is pulled to 0.8 of its height.
        refreshLayout.setRatioOfHeaderHeightToRefresh(0.8f);
    }

    /**
     * Starts a refresh from code, as if the user had pulled.
     */
    public void refreshList() {
        if(emptyCallback != null){
            // autoRefresh runs 100 ms later, after setRefreshHandler below has installed the
            // handler, so the refresh reaches RefreshHandler.onRefreshBegin.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh();
                }
            }, 100);
            setRefreshHandler();
        }
    }

    private void setRefreshHandler(){
        refreshLayout.setPtrHandler(createRefreshHandler());
    }

    /**
     * Hook for subclasses to replace the pull handler; it is installed by refreshList and again by
     * each onListLoaded.
     */
    protected PtrHandler createRefreshHandler(){
        return new RefreshHandler();
    }

    public class RefreshHandler implements PtrHandler {

        protected RefreshHandler() {}

        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // The pull may only start when the content is scrolled to its top.
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // Starts the list side of the refresh: ListRequestCallback.onIoError marks the load
            // busy and records its start time, or fails at once when canLoad is false.
            emptyCallback.onIoError();
            MainHandler mainHandler = MainHandler.getInstance();
            // The VIP side runs alongside it; RefreshResultHandler receives its outcome, and
            // whichever side reports second triggers the toast and refreshComplete.
            VipStatusUpdater.postUpdate(new RefreshResultHandler(ActivityListRefreshBase.this, mainHandler), mainHandler);
        }
    }

    /**
     * Null or empty lists show the empty view with the getEmptyMessageRes text in place of the
     * list; the pull handler is reinstalled before the adapter gets the new data.
     */
    public void onListLoaded(List<T> list) {
        showEmptyView(list == null || list.isEmpty(), getEmptyMessageRes());
        setRefreshHandler();
        adapter.setData(list);
    }

    /**
     * Called from ListRequestCallback.onSuccess before setIdle, so the updateRefreshResult reached
     * through EmptyStateCallback.setIdle already sees the success.
     */
    protected void markLoaded() {
        refreshResult = RESULT_SUCCESS;
    }

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_CLIENT_ERROR = 1;
    private static final int RESULT_SERVER_ERROR = 2;
    private static final int RESULT_UNSET = -1;

    private static final int LOADING_IDLE = 0;
    private static final int LOADING_BUSY = 1;

    /**
     * Runs on every report and returns until both outcomes are set, so the header stays open until
     * the slower side finishes. Then both success gives the success toast, both client error the
     * client text, a VIP server error the server text with serverErrorCode, and otherwise a list
     * server error the server text with refreshDelayMs. Mixed cases such as VIP success with a
     * list client error match no branch and show no toast, but still close the header and reset.
     */
    protected void updateRefreshResult() {
        if(listResult == RESULT_UNSET || refreshResult == RESULT_UNSET) return;

        if(listResult == RESULT_SUCCESS && refreshResult == RESULT_SUCCESS){
            UiUtils.showToastRes(R.string.toast_text_refresh_succeed);
        } else if(listResult == RESULT_CLIENT_ERROR && refreshResult == RESULT_CLIENT_ERROR){
            UiUtils.showToast(getErrorMessage(true, 0));
        } else if(listResult == RESULT_SERVER_ERROR){
            UiUtils.showToast(getErrorMessage(false, serverErrorCode));
        } else if(refreshResult == RESULT_SERVER_ERROR){
            UiUtils.showToast(getErrorMessage(false ,refreshDelayMs));
        }

        refreshLayout.refreshComplete();
        resetState();
    }

    /**
     * Clears both outcomes and codes so the next refresh again waits for two fresh reports.
     */
    private void resetState(){
        listResult = RESULT_UNSET;
        refreshResult = RESULT_UNSET;
        serverErrorCode = 0;
        refreshDelayMs = 0;
    }

    /**
     * listStatus true returns the fixed client error text; otherwise errorCode is put into the
     * server error format string through String.format.
     */
    protected String getErrorMessage(boolean listStatus, int errorCode){
        Resources res = getResources();
        if(listStatus){
            return res.getString(R.string.text_vip_info_update_client_error);
        }
        return String.format(res.getString(R.string.text_vip_info_update_server_error), errorCode);

    }

    /**
     * Stores the VIP update outcome as listResult; the activity is held weakly, so once it has
     * been collected the outcome is dropped.
     */
    private static class RefreshResultHandler extends VipStatusUpdater.FailureHandlingUpdater {

        private final WeakReference<ActivityListRefreshBase> baseRef;
        public RefreshResultHandler(ActivityListRefreshBase act, Handler handler){
            super(act, handler);
            baseRef = new WeakReference<>(act);
        }

        @Override
        protected void notifySuccess() {
            super.notifySuccess();

            ActivityListRefreshBase act = baseRef.get();
            if(act != null){
                act.listResult = RESULT_SUCCESS;
                act.updateRefreshResult();
            }
        }

        @Override
        protected void reportError(boolean isNetworkStatusBad, int errorCode) {
            ActivityListRefreshBase act = baseRef.get();
            if(act != null){
                if(isNetworkStatusBad){
                    act.listResult = RESULT_CLIENT_ERROR;
                } else {
                    act.listResult = RESULT_SERVER_ERROR;
                }
                act.serverErrorCode = errorCode;
                act.updateRefreshResult();
            }
        }

    }

    protected abstract AdapterCallback<T> createAdapterCallback();

    protected abstract EmptyStateCallback<T> createEmptyCallback();

    protected abstract int getLayoutId();

    protected void onNetworkError() {
        refreshResult = RESULT_CLIENT_ERROR;
        // Client-side failure of the list request; the network error text is only shown while the
        // adapter holds no data.
        refreshDelayMs = 400;
        showEmptyMessage(R.string.list_refresh_neterror);
    }

    private void showEmptyMessage(@StringRes int resId) {
        // With data already in the adapter the list stays visible and resId is not shown.
        showEmptyView(adapter.getDataCount() == 0, resId);
    }

    protected void showEmptyView(boolean isEmpty, @StringRes int resId) {
        TextView emptyView = getEmptyView();
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);

            // Text is only set in the empty case; when hidden the view keeps whatever text it had.
            emptyView.setText(resId);
        } else {
            emptyView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

    @CallSuper
    protected void onShareFailed() {
        // Server-side failure of the list request, with 500 stored as the code that
        // updateRefreshResult will show.
        refreshResult = RESULT_SERVER_ERROR;
        refreshDelayMs = 500;
        showEmptyMessage(R.string.toast_share_fail);
    }

    public LoadMoreAdapter<T> getAdapter() {
        return adapter;
    }

    protected TextView getEmptyView() {
        return emptyView;
    }

    protected ListView getListView(){
        return listView;
    }

    /**
     * Base for the list requests: onIoError starts a load, and the success, empty, failure,
     * no-network and unauthorized paths each end in setIdle, which AdapterCallback extends to stop
     * the adapter's loading state and EmptyStateCallback extends to settle the pull refresh.
     */
    protected static abstract class ListRequestCallback<T> extends HttpCallback {

        /**
         * elapsedRealtime at load start; stays 0 until markStartTime runs, and 0 turns off the
         * minimum-delay wait.
         */
        private long startTime;
        protected final WeakReference<ActivityListRefreshBase<T>> baseRef;

        public ListRequestCallback(ActivityListRefreshBase<T> act) {
            super(new ActivityRequestListener(act, new FinishActivityCallback(act)));
            // Links the listener back to this callback so an unauthorized response also resets the
            // loading state; the instanceof check skips the link when the HttpCallback field holds
            // some other listener.
            if (null != this.onHttpUnauthorizedCallBack && this.onHttpUnauthorizedCallBack instanceof ActivityRequestListener) {
                ((ActivityRequestListener) this.onHttpUnauthorizedCallBack).setOwner(this);
            }
            this.baseRef = new WeakReference<>(act);
        }

        @CallSuper
        public void setIdle(){
            ActivityListRefreshBase<T> base = baseRef.get();
            if(base != null) {
                base.loadingState = ActivityListRefreshBase.LOADING_IDLE;
            }
        }

        /**
         * Returns with nothing changed if AccountApi.checkNetwork rejects the call; otherwise
         * marks the activity busy and starts the timer when canLoad allows, or reports failure
         * straight away.
         */
        public final void onIoError() {
            if (!AccountApi.checkNetwork(this)) {
                return;
            }
            if (canLoad()) {
                ActivityListRefreshBase<T> activityLoader = baseRef.get();
                if (activityLoader != null) {
                    activityLoader.loadingState = ActivityListRefreshBase.LOADING_BUSY;
                    markStartTime();
                }
            }else{
                finishWithFailure();
            }
        }

        /**
         * Resets to idle first; onFailure then shows the failure and calls setIdle again once its
         * wait has passed.
         */
        private void finishWithFailure() {
            setIdle();
            onFailure();
        }

        /** 标记开始时间 */
        protected void markStartTime(){
            startTime = SystemClock.elapsedRealtime();
        }

        @Override
        protected void onSuccess(final HttpResponse response) {
            // Holds the response until at least 800 ms after the load started: a response arriving
            // 300 ms in is reposted after 800 - 300 = 500 ms and then passes this check. If the
            // activity is no longer reachable, the response is handled at once.
            if(!isMinDelayPassed()){
                ActivityListRefreshBase<T> base = baseRef.get();
                if(base != null) {
                    final long delay = 800 - elapsedSinceStart();
                    base.refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(response);
                        }
                    }, delay);
                    return;
                }
            }

            // Only code 200 counts as success; an empty or unparsable body still ends in
            // markLoaded here, after handleResponse has called onEmpty.
            if (200 == response.code) {
                handleResponse(response.data);

                ActivityListRefreshBase<T> activityLoader = baseRef.get();
                if (activityLoader != null) {
                    activityLoader.markLoaded();
                }
                setIdle();
            } else {
                onFailure();
            }
        }

        private boolean isMinDelayPassed(){
            // startTime 0 means the timer never started, so no wait is applied.
            if(startTime == 0) return true;
            return elapsedSinceStart() < 800 ? false : true;
        }

        private long elapsedSinceStart(){
            long now = SystemClock.elapsedRealtime();
            return now - startTime;
        }

        protected void handleResponse(byte[] data) {
            // Empty bodies and parse errors from JSON or Gson both go to onEmpty rather than to
            // onFailure.
            if (data == null || data.length == 0) {
                onEmpty();
            } else {
                try {
                    parseResponse(data);
                } catch (JSONException | JsonParseException e) {
                    e.printStackTrace();
                    onEmpty();
                }
            }
        }

        /**
         * Decides whether another load may start; false routes straight to failure handling.
         */
        protected abstract boolean canLoad();

        protected abstract void parseResponse(byte[] data) throws JSONException, JsonParseException;

        /**
         *   没有数据了
         */
        public abstract void onEmpty();

        @Override
        public final void onNetworkUnavailable() {

            // onNetworkError records the client error before setIdle, so a pull refresh settles
            // with that outcome.
            ActivityListRefreshBase<T> base = baseRef.get();
            if (base != null) base.onNetworkError();

            setIdle();
        }

        @Override
        protected final void onFailure() {
            // Same 800 ms minimum as onSuccess: while the activity is reachable, this reposts
            // itself for the remaining time.
            if(!isMinDelayPassed()){
                ActivityListRefreshBase<T> activityLoader = baseRef.get();
                if(activityLoader != null) {
                    final long delay = 800 - elapsedSinceStart();
                    activityLoader.refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onFailure();
                        }
                    }, delay);
                    return;
                }
            }

            ActivityListRefreshBase<T> activityLoader = baseRef.get();
            if (activityLoader != null) activityLoader.onShareFailed();

            setIdle();
        }

        /**
         * Adds to ActivityCallback's unauthorized handling a reset of the owning callback to idle,
         * so a rejected request does not leave loading busy.
         */
        private static final class ActivityRequestListener extends ActivityCallback.ActivityListener {

            private ListRequestCallback<?> owner ;

            private ActivityRequestListener(@NonNull Activity act,
                                            @Nullable UiUtils.LoginCallback loginCallback) {
                super(act, loginCallback);
            }

            @Override
            public void onUnauthorized(HttpResponse response) {
                super.onUnauthorized(response);
                if(owner != null) owner.setIdle();
            }

            public void setOwner(ListRequestCallback<?> owner) {
                this.owner = owner;
            }
        }

        /**
         * On confirming the login prompt, closes the activity unless it is already finishing;
         * cancelling keeps it open.
         */
        private static class FinishActivityCallback implements UiUtils.LoginCallback {

            private final WeakReference<Activity> activityRef;

            public FinishActivityCallback(@NonNull Activity act) {
                activityRef = new WeakReference<Activity>(act);
            }

            @Override
            public void onConfirm() {
                Activity act = activityRef.get();
                if (act != null && !act.isFinishing()) {
                    act.finish();
                }
            }

            @Override
            public void onCancel() {
                // ignore
            }

        }
    }

    /**
     * Default empty-list text, used by onListLoaded and EmptyStateCallback.onEmpty; subclasses may
     * override it.
     */
    protected int getEmptyMessageRes(){
        return R.string.points_hirstory_empty;
    }

    /**
     * Callback for next-page loads from the scroll listener: the adapter's startLoading and
     * stopLoading follow the request, and an empty page appends null to the adapter.
     */
    public static abstract class AdapterCallback<T> extends ListRequestCallback<T>{

        public AdapterCallback(ActivityListRefreshBase<T> act){
            super(act);
        }

        @CallSuper
        @Override
        public final void markStartTime(){
            super.markStartTime();

            ActivityListRefreshBase<T> base = baseRef.get();
            // The adapter enters its loading state as soon as the page load is timed.
            if (base != null) base.getAdapter().startLoading();
        }

        @CallSuper
        @Override
        public final void setIdle(){
            super.setIdle();

            ActivityListRefreshBase<T> base = baseRef.get();
            // Cleared on every path that ends the page request, whatever its outcome.
            if (base != null) base.getAdapter().stopLoading();
        }

        @CallSuper
        @Override
        public final void onEmpty() {
            ActivityListRefreshBase<T> base = baseRef.get();
            if(base != null) base.getAdapter().appendData(null);
        }
    }

    /**
     * Callback for the pull refresh: its setIdle feeds updateRefreshResult, and an empty response
     * shows the empty view and then calls onNoData.
     */
    public static abstract class EmptyStateCallback<T> extends ListRequestCallback<T>{

        public EmptyStateCallback(ActivityListRefreshBase<T> act){
            super(act);
        }

        @Override
        public final void markStartTime() {
            super.markStartTime();
            ActivityListRefreshBase<T> base = baseRef.get();
        }

        @Override
        public final void setIdle() {
            super.setIdle();
            ActivityListRefreshBase<T> base = baseRef.get();
            if (base != null) {
                // Each end of a refresh request reports here; the header only closes once the VIP
                // outcome is in too.
                base.updateRefreshResult();
            }
        }

        @Override
        public void onEmpty() {
            ActivityListRefreshBase<T> base = baseRef.get();
            if(base != null) {
                base.showEmptyView(true, base.getEmptyMessageRes());
            }

            onNoData();
        }

        protected abstract void onNoData();
    }

    /**
     * Starts next-page loads in two ways: when scrolling settles with the footer visible, and
     * during a finger drag once the last row comes into view.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        private int scrollState;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
            // During a drag onScroll does the checking, so this only records the state.
            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                return;
            }
            if (loadingState == LOADING_IDLE) {
                if (isLastItemVisible(view)) {
                    loadNextPage();
                }
            }
        }

        private void loadNextPage() {
            // Needs a footer, at least one loaded item and an idle adapter, so the first page
            // never starts from here and a page already loading is not requested again.
            if(!adapter.hasFooter()) return;

            if (adapter != null && adapter.getDataCount() != 0 && adapter.isIdle()) {
                //loading
                adapterCallback.onIoError();
            }
        }

        private boolean isLastItemVisible(AbsListView listView) {
            try {
                // Compares the footer's list position with the last visible position; if
                // getPositionForView throws, it falls back to comparing the data count, so with 20
                // items a last visible position of 20 counts as the end.
                int lastListViewPosition = listView.getPositionForView(adapter.getFooterView());
                if (lastListViewPosition == listView.getLastVisiblePosition()) {
                    return true;
                }
            }catch (Exception e){
                if(adapter.getDataCount() == listView.getLastVisiblePosition()) return true;
            }
            return false;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL != scrollState) {
                return;
            }

            // first + visible == total means the bottom row is on screen, as in 12 + 8 == 20.
            if (loadingState == LOADING_IDLE && firstVisibleItem + visibleItemCount == totalItemCount) {
                loadNextPage();
            }
        }
    };

}
