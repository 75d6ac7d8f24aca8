/*
 * Shows the user's exchange records page by page, newest first, using a time cursor. RefreshLoader
 * asks for PAGE_SIZE records from the current time and replaces both the list and the timed cache.
 * LoadMoreLoader uses the last loaded record as the cursor and appends the new records to both.
 * The two loaders share parseRecords, and onCreate shows a fresh cache instead of loading when one
 * is available.
 */
package cn.valnetia.gamemaster.ui.exchange;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.ExchangeRecord;
import cn.valnetia.gamemaster.bean.ExchangeRecordsResponse;
import cn.valnetia.gamemaster.data.TimedCache;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityListRefreshBase;

import com.google.gson.JsonParseException;

import java.util.List;

import org.json.JSONException;

/**
 * 我的礼品：兑换历史，按时间从新到旧分页加载
 */
public class ActivityExchangeHistory extends ActivityListRefreshBase<ExchangeRecord> {

    /** 每页条数 */
    private static final int PAGE_SIZE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(new ExchangeHistoryAdapter(this));
        // A non-empty cache is shown as it is; otherwise the first page is fetched.
        List<ExchangeRecord> cache = TimedCache.getExchangeRecordCache().getIfFresh();
        if (cache.isEmpty()) {
            refreshList();
        } else {
            onListLoaded(cache);
        }
    }

    @Override
    protected AdapterCallback<ExchangeRecord> createAdapterCallback() {
        return new LoadMoreLoader(this);
    }

    @Override
    protected EmptyStateCallback<ExchangeRecord> createEmptyCallback() {
        return new RefreshLoader(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exchange_history;
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.exchange_history_empty;
    }

    /**
     * The records of an exchange-history response; null for an unreadable response or a result
     * code other than 0.
     */
    @Nullable
    public static List<ExchangeRecord> parseRecords(@NonNull byte[] data) {
        // new String(data) decodes with the platform default charset.
        ExchangeRecordsResponse response = ExchangeRecordsResponse.deSerialize(new String(data));
        if (response == null || response.getResultCode() != 0) {
            return null;
        }
        // The list itself may be null; both loaders treat null and empty alike.
        return response.getExchangeHistoryList();
    }

    /**
     * 第一页：最新的记录
     */
    private static final class RefreshLoader extends EmptyStateCallback<ExchangeRecord> {

        RefreshLoader(ActivityExchangeHistory owner) {
            super(owner);
        }

        @Override
        protected boolean canLoad() {
            // The first page always starts from the current time, so a refresh shows the latest
            // records.
            return AccountApi.fetchCouponHistory(System.currentTimeMillis(), PAGE_SIZE, this);
        }

        @Override
        protected void parseResponse(byte[] data) throws JSONException, JsonParseException {
            List<ExchangeRecord> records = parseRecords(data);
            if (records == null || records.isEmpty()) {
                onEmpty();
                return;
            }
            // A refresh replaces the cache rather than appending to it, so older pages loaded
            // earlier drop out of it.
            TimedCache.getExchangeRecordCache().replaceAll(records);
            ActivityListRefreshBase<ExchangeRecord> activity = baseRef.get();
            if (activity != null) {
                activity.onListLoaded(records);
            }
        }

        @Override
        protected void onNoData() {
            // An empty history also empties the cache, so the next open loads from the network.
            TimedCache.getExchangeRecordCache().clear();
        }
    }

    /**
     * 下一页：比已加载的最后一条更早的记录
     */
    private static final class LoadMoreLoader extends AdapterCallback<ExchangeRecord> {

        LoadMoreLoader(ActivityExchangeHistory owner) {
            super(owner);
        }

        @Override
        protected boolean canLoad() {
            ActivityListRefreshBase<ExchangeRecord> activity = baseRef.get();
            if (activity == null) {
                return false;
            }
            int count = activity.getAdapter().getDataCount();
            // With nothing loaded yet, the cursor is the current time, just as for a refresh.
            long before = System.currentTimeMillis();
            if (count != 0) {
                // The adapter's ids are the records' times; -1 means the last one has none.
                before = activity.getAdapter().getItemId(count - 1);
                if (before < 0) {
                    return false;
                }
            }
            // For example, after a first page whose last record has id T, this call passes T as
            // the cursor and asks for up to 20 more records.
            return AccountApi.fetchCouponHistory(before, PAGE_SIZE, this);
        }

        @Override
        protected void parseResponse(byte[] data) throws JSONException, JsonParseException {
            List<ExchangeRecord> records = parseRecords(data);
            // An empty or failed page goes to onEmpty, leaving the adapter and the cache as they
            // are.
            if (records == null || records.isEmpty()) {
                onEmpty();
                return;
            }
            // The page is appended to the cache as well, keeping the cache equal to what the
            // adapter lists.
            TimedCache.getExchangeRecordCache().appendAll(records);
            ActivityListRefreshBase<ExchangeRecord> activity = baseRef.get();
            if (activity != null) {
                activity.getAdapter().appendData(records);
            }
        }
    }
}
