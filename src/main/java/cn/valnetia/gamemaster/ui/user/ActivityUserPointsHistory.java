/*
 * Lists the user's points changes, refreshing from the start and paging further on scroll.
 * RefreshLoader fetches the first page, replaces the import cache and resets the list.
 * LoadMoreHandler uses the last row's item id as a cursor, then appends the next page to both the
 * cache and the adapter. Both turn the response into ImportedItem rows through parseRecords, and
 * both pass the day window from initRefreshLayout.
 */
package cn.valnetia.gamemaster.ui.user;

import android.os.Bundle;

import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.PointsChangeRecord;
import cn.valnetia.gamemaster.bean.PointsChangeRecordsResponse;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.ImportedItem;
import cn.valnetia.gamemaster.data.TimedCache;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityListRefreshBase;
import cn.valnetia.gamemaster.ui.adapter.PointsHistoryAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

/**
 * 积分变动历史。
 */
public class ActivityUserPointsHistory extends ActivityListRefreshBase<ImportedItem> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The refresh header is styled before the adapter is set and the first load starts.
        setRefreshHandler();
        setAdapter(new PointsHistoryAdapter(this));
        refreshList();
    }

    private void setRefreshHandler() {
        final int[] colors = getResources().getIntArray(R.array.refresh_colors);
        final int triangleColor = getResources().getColor(R.color.color_game_10);
        UiUtils.setupRefreshHeader(this, this.refreshLayout, colors, triangleColor);
    }

    @Override
    protected EmptyStateCallback<ImportedItem> createEmptyCallback() {
        return new RefreshLoader(this);
    }

    @Override
    protected AdapterCallback<ImportedItem> createAdapterCallback() {
        return new LoadMoreHandler(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_points_history;
    }


    /**
     * Returns null unless resultCode is 0 and the record list is non-empty, so callers treat null
     * and empty alike. All items are built with one shared Calendar.
     */
    public List<ImportedItem> parseRecords(byte[] body) {
        String json = new String(body);
        PointsChangeRecordsResponse response = PointsChangeRecordsResponse.deSerialize(json);

        if (response != null && response.getResultCode() == 0) {
            List<PointsChangeRecord> records = response.getUserPointsHistory();
            if (records != null && !records.isEmpty()) {
                Calendar calendar = PackageChecker.getCalendar();
                List<ImportedItem> items = new ArrayList<>();
                for (PointsChangeRecord record : records) {
                    items.add(new ImportedItem(this, record, calendar));
                }
                return items;
            }
        }
        return null;
    }

    private final class LoadMoreHandler extends AdapterCallback<ImportedItem> {

        public LoadMoreHandler(ActivityUserPointsHistory owner) {
            super(owner);
        }

        @Override
        protected boolean canLoad() {
            ActivityListRefreshBase<ImportedItem> activity = baseRef.get();
            if (activity == null) return false;
            // The cursor is 0 on an empty list, otherwise the last row's item id. For example,
            // with 20 rows where the last id is 1700, the request uses 1700. A negative id stops
            // paging without a request.
            long minCansecond = 0;
            int count = activity.getAdapter().getDataCount();
            if (count != 0) {
                minCansecond = activity.getAdapter().getItemId(count - 1);
                if (minCansecond < 0) return false;
            }
            return AccountApi.fetchPointsHistory(minCansecond, initRefreshLayout(), this);
        }

        @Override
        protected void parseResponse(byte[] body) throws JSONException, JsonParseException {
            List<ImportedItem> records = parseRecords(body);
            // An empty page ends paging through onEmpty and leaves the cache untouched.
            if (records == null || records.isEmpty()) {
                onEmpty();
                return;
            }
            // The cache is appended before the owner check, so it grows even if the activity is
            // gone.
            TimedCache.getImportCache().appendAll(records);
            ActivityListRefreshBase<ImportedItem> activity = baseRef.get();
            if (activity == null) return;
            List<ImportedItem> items = records.isEmpty() ? TimedCache.getImportCache().getIfFresh() : records;
            activity.getAdapter().appendData(items);
        }
    }

    private final class RefreshLoader extends EmptyStateCallback<ImportedItem> {

        public RefreshLoader(ActivityUserPointsHistory owner) {
            super(owner);
        }

        @Override
        protected void parseResponse(byte[] body) throws JSONException, JsonParseException {
            List<ImportedItem> records = parseRecords(body);
            if (records == null || records.isEmpty()) {
                onEmpty();
                return;
            }
            // A fresh first page replaces the whole cache before the list is reset.
            TimedCache.getImportCache().replaceAll(records);
            ActivityListRefreshBase<ImportedItem> activity = baseRef.get();
            if (activity == null) return;
            activity.onListLoaded(records);
        }

        @Override
        protected boolean canLoad() {
            // A refresh always starts from cursor 0.
            return AccountApi.fetchPointsHistory(0, initRefreshLayout(), this);
        }

        @Override
        protected void onNoData() {
            // With no data the cached history is cleared too.
            TimedCache.getImportCache().clear();
        }

    }

    /**
     * Day window sent with each history request: a negative config value falls back to 30. For
     * example, -1 gives 30, 7 gives 7 and 0 gives 0.
     */
    public static int initRefreshLayout() {
        int days = ConfigManager.getInstance().getLastDayOfOpenScreenDialogAlias();
        return days < 0 ? 30 : days;
    }

}
