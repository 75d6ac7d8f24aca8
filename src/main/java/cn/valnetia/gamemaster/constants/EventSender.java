/*
 * Defines the contract for sending one statistics event and the record that carries it.
 * EventRecord holds the sender's identity fields, an event id and a string parameter map. Its
 * constructor always adds an activeDate entry taken from ConfigManager's retention day, so every
 * record carries it. wrapMainParam builds the optional single-entry map that callers can hand to
 * the constructor.
 */
package cn.valnetia.gamemaster.constants;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.data.ConfigManager;

import com.dalvolin.common.data.Defines;
import com.dalvolin.common.msg.MessageCredit;
import com.dalvolin.common.utils.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 上报工具类
 */
public interface EventSender {

    /**
     * Implementations receive a fully built record; HttpEventSender queues it for a background
     * HTTP post.
     */
    void submitEvent(@NonNull EventRecord data);

    class EventRecord {
        private final long timestamp;
        @Nullable
        private final String userToken;
        private final int gameId;
        @Nullable
        private final String deviceId;
        @Nullable
        private final MessageCredit credit;
        @NonNull
        private final String eventId;
        @NonNull
        private final Map<String, String> params;

        public EventRecord(long timestamp, @Nullable String deviceId, @Nullable String userToken, int gameId,
                            @Nullable MessageCredit credit, @NonNull String eventId,
                            @Nullable Map<String, String> params) {
            this.timestamp = timestamp;
            this.userToken = userToken;
            this.gameId = gameId;
            this.deviceId = deviceId;
            this.credit = credit;
            this.eventId = eventId;
            // A null map is replaced by an empty HashMap, so putActiveDate and getParams never see
            // null. A non-null map is kept as the same object, so the caller's map also gains the
            // activeDate entry.
            if (params == null) {
                this.params = new HashMap<>();
            } else {
                this.params = params;
            }
            // Called after params is set, because putActiveDate writes into it.
            putActiveDate();
        }

        private void putActiveDate() {
            // activeDate is the retention day formatted as yyyy-MM-dd in Defines.LOCALE,
            // or "0" when retention is 0 or less. It overwrites any "activeDate" the caller
            // supplied.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Defines.LOCALE);
            int day = ConfigManager.getInstance().getRetention();
            String dayStr = day <= 0 ? "0" : format.format(CalendarUtils.calendarOfDayNumber(day).getTime());
            params.put("activeDate", dayStr);
        }

        /**
         * 将主参数填充到一个 {@code Map<String, String>} 里<br>
         * 当主参数为 null 或空串时，返回 null；<br>
         * 否则，返回一个仅含主参数的 {@code Map<String, String>}
         * @return 如上所述
         */
        public static Map<String, String> wrapMainParam(@Nullable String mainParam) {
            if (TextUtils.isEmpty(mainParam)) {
                return null;
            }
            Map<String, String> result = new HashMap<>(1);
            result.put("main", mainParam);
            return result;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Nullable
        public String getDeviceId() {
            return deviceId;
        }

        @Nullable
        public String getUserToken() {
            return userToken;
        }

        public int getGameId() {
            return gameId;
        }

        @NonNull
        public String getEventId() {
            return eventId;
        }

        @Nullable
        public MessageCredit getCredit() {
            return credit;
        }

        @NonNull
        public Map<String, String> getParams() {
            // Returns the live map, not a copy; changes made through it alter the record.
            return params;
        }
    }
}
