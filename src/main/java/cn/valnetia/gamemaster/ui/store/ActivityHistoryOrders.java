/*
 * Shows the signed-in user's order history as a paged, pull-to-refresh list. onCreate fills the
 * list from the timed order cache when that gives rows, and otherwise starts a refresh. The base
 * class then drives two loaders: RefreshOrdersLoader for the first page and LoadMoreOrdersLoader
 * for later pages. Each loader binds its own HTTP handler and then requests 20 orders through
 * PayProcessor. The handler passes the response bytes back to the loader, which parses them with
 * parseOrders and either replaces or extends the adapter's rows.
 */
package cn.valnetia.gamemaster.ui.store;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.TimedCache;
import cn.valnetia.gamemaster.pay.PayProcessor;
import cn.valnetia.gamemaster.pay.model.OrderDetail;
import cn.valnetia.gamemaster.pay.model.OrderDetails;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.ActivityListRefreshBase;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.google.gson.JsonParseException;
import com.dalvolin.common.msg.ReportConfig;
import com.dalvolin.common.network2.HttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;

public class ActivityHistoryOrders extends ActivityListRefreshBase<OrderDetail> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRefreshHandler();

        setAdapter(new OrderHistoryAdapter(this));
        // Only a non-empty cached list is shown directly; an empty one starts a network refresh
        // instead.
        List<OrderDetail> cache = TimedCache.getOrderDetailCache().getIfFresh();
        if (cache.isEmpty()) {
            refreshList();
        } else {
            onListLoaded(cache);
        }
    }

    private void setRefreshHandler() {
        int[] colorResourceIds = getResources().getIntArray(R.array.refresh_colors);
        int normalColor = getResources().getColor(R.color.color_game_10);
        UiUtils.setupRefreshHeader(this, refreshLayout, colorResourceIds, normalColor);
    }

    /**
     * The loader returned here appends each further page after the rows already in the adapter.
     */
    @Override
    @NonNull
    protected AdapterCallback<OrderDetail> createAdapterCallback() {
        return new LoadMoreOrdersLoader(this);
    }

    /**
     * The loader returned here always requests from start id 0 and hands the result to
     * onListLoaded, replacing the list.
     */
    @NonNull
    @Override
    protected EmptyStateCallback<OrderDetail> createEmptyCallback() {
        return new RefreshOrdersLoader(this);
    }

    /**
     * Decodes the bytes with the platform default charset before deserializing. It returns null
     * both when deserialization yields null and when the order list is missing or empty, so
     * callers only need to test for null.
     */
    @Nullable
    public static List<OrderDetail> parseOrders(@NonNull byte[] data) {
        OrderDetails orderDetails = OrderDetails.deSerialer(new String(data));
        if (orderDetails == null) {
            return null;
        }
        List<OrderDetail> orders = orderDetails.getOrderList();
        if (orders == null || orders.isEmpty()) {
            return null;
        }
        return orders;
    }

    @Override
    protected void onNetworkError() {
        // Both branches show the same order_error text. With no rows it goes into the empty view
        // so the screen is not blank; a list that already has rows keeps them and shows a toast.
        if (adapter.getCount() == 0) {
            TextView emptyView = findEmptyView();
            String str = resetState();
            emptyView.setText(str);
        } else {
            UiUtils.showToast(resetState());
        }
    }

    private String resetState() {

        return getString(R.string.order_error);
    }


    private TextView findEmptyView() {
        return (TextView) findViewById(R.id.empty_view);
    }


    @Override
    protected int getEmptyMessageRes() {

        return R.string.order_history_empty;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history_orders;
    }


    private static class RefreshOrdersLoader extends EmptyStateCallback<OrderDetail> {

        /**
         * Created once per loader and reused for every request; canLoad rebinds it each time.
         */
        private final RefreshOrdersCallback callback = new RefreshOrdersCallback(noopCallback);

        public RefreshOrdersLoader(ActivityHistoryOrders owner) {
            super(owner);
        }

        @Override
        protected void onNoData() {
            // Clearing the timed cache means a later onCreate finds it empty and goes back to the
            // network.
            TimedCache.getOrderDetailCache().clear();
        }

        @Override
        protected boolean canLoad() {
            // Binding must come before the request, because the handler's onSuccess dereferences
            // ownerRef, which stays null until bound.
            callback.bindOwner(this);
            return PayProcessor.payWithToken(AccountManager.getInstance().getUserId(), 0,
                    20, callback);
        }

        @Override
        protected void parseResponse(@NonNull byte[] data) throws JSONException, JsonParseException {
            List<OrderDetail> orders = parseOrders(data);
            // A null result returns without calling onListLoaded, so rows already shown stay as
            // they are.
            if (orders == null) {
                return;
            }
            // baseRef is weak, so the activity may be gone when the response arrives; the result
            // is then dropped.
            ActivityListRefreshBase<OrderDetail> activity = this.baseRef.get();
            if (activity != null) {
                activity.onListLoaded(orders);
            }
        }

        @Override
        public void onEmpty() {
            // An empty response is routed to the base failure path rather than handled here.
            super.onFailure();
        }

        /**
         * Bridges HttpResponseHandler callbacks back to the loader. Success bytes are wrapped in
         * an HttpResponse with the status code, and completion is reported as a failure.
         */
        private final class RefreshOrdersCallback extends HttpResponseHandler {

            private WeakReference<RefreshOrdersLoader> ownerRef;

            public RefreshOrdersCallback(ReportConfig.Callback reportCallback) {
                super(reportCallback, 0, 0);
            }

            @Override
            protected void onSuccess(int statusCode, @NonNull byte[] content) {
                // If the loader has already been collected, the response is dropped without any
                // callback.
                RefreshOrdersLoader owner = ownerRef.get();
                if (owner == null) {
                    return;
                }
                owner.onSuccess(new HttpResponse(null, content, statusCode));
            }

            @Override
            protected void onComplete(int statusCode, @Nullable byte[] content) {
                // Every onComplete call reaches the enclosing loader as a failure, whatever the
                // status code, without going through ownerRef.
                RefreshOrdersLoader.this.onFailure();
            }

            private void bindOwner(@NonNull RefreshOrdersLoader owner) {
                this.ownerRef = new WeakReference<>(owner);
            }

            @Override
            protected String getRequestTag() {
                return null;
            }
        }

    }


    /**
     * Loads the next 20 orders, starting after the last loaded row.
     */
    private static class LoadMoreOrdersLoader extends AdapterCallback<OrderDetail> {

        /**
         * Created once and rebound in every canLoad, like the refresh handler.
         */
        private final LoadMoreOrdersCallback callback2 = new LoadMoreOrdersCallback(noopCallback);

        public LoadMoreOrdersLoader(@NonNull ActivityHistoryOrders owner) {
            super(owner);
        }

        @Override
        protected boolean canLoad() {
            ActivityListRefreshBase<OrderDetail> owner = this.baseRef.get();
            if (owner == null) {
                return false;
            }
            // With no rows, startId stays 0, which requests the same first page as a refresh.
            // Otherwise the next page starts after the last loaded row.
            int count = owner.getAdapter().getDataCount();
            long startId = 0;
            if (count != 0) {
                // For example, 20 rows whose last item id is 57 give startId 58, so the request
                // asks for 20 orders starting at 58.
                startId = owner.getAdapter().getItemId(count - 1) + 1;
                // A last id of -1 gives 0, and Long.MAX_VALUE wraps to a negative number; either
                // way paging stops without sending a request.
                if (startId <= 0) {

                    return false;
                }
            }
            // Bound right before the request, for the same reason as in the refresh loader.
            callback2.bindOwner(this);
            return PayProcessor.payWithToken(AccountManager.getInstance().getUserId(), (int) startId,
                    20, callback2);
        }

        @Override
        protected void parseResponse(@NonNull byte[] data) throws JSONException, JsonParseException {
            List<OrderDetail> orders = parseOrders(data);
            // Unlike the refresh loader, a null parse here calls onEmpty instead of returning
            // quietly.
            if (orders == null) {
                onEmpty();
                return;
            }
            // Weak reference again: if the activity is gone, the parsed page is discarded.
            ActivityListRefreshBase<OrderDetail> activity = this.baseRef.get();
            if (activity != null) {
                activity.getAdapter().appendData(orders);
            }
        }
        /**
         * Same bridge as RefreshOrdersCallback, routing results to a LoadMoreOrdersLoader.
         */
        private final class LoadMoreOrdersCallback extends HttpResponseHandler {

            private WeakReference<LoadMoreOrdersLoader> ownerRef;

            public LoadMoreOrdersCallback(ReportConfig.Callback reportCallback) {
                super(reportCallback, 0, 0);
            }

            @Override
            protected void onSuccess(int statusCode, @NonNull byte[] content) {
                LoadMoreOrdersLoader owner = ownerRef.get();
                if (owner == null) {
                    return;
                }
                owner.onSuccess(new HttpResponse(null, content, statusCode));
            }

            @Override
            protected void onComplete(int statusCode, @Nullable byte[] content) {
                LoadMoreOrdersLoader.this.onFailure();
            }

            private void bindOwner(@NonNull LoadMoreOrdersLoader owner) {
                this.ownerRef = new WeakReference<>(owner);
            }

            @Override
            protected String getRequestTag() {
                return null;
            }
        }




    }

    // Report callback that ignores every report
    private static final com.dalvolin.common.msg.ReportConfig.Callback noopCallback = new com.dalvolin.common.msg.ReportConfig.Callback() {
        @Override
        public void onLog(String key, String value) {
        }
    };

}
