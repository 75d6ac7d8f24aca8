/*
 * Models one outgoing report: a user id, a client type, device info and a list of MessageEvent
 * entries, each holding an id, a time and string parameters. writeJson turns the whole report into
 * one JSON object, visiting the events through the class's own iterator, and each event writes its
 * parameters as a "paras" array. The iterators, counts and JSON output treat a null event list or
 * a null parameter map as empty, so callers need not supply empty collections.
 */
package com.dalvolin.common.msg;

import android.support.annotation.NonNull;
import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;
import com.dalvolin.common.Utils;
import com.dalvolin.common.data.ClientType;
import com.dalvolin.common.data.Defines;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 上报消息格式化的实体类
 */
public class MessageEvents implements JsonWritable, Iterable<MessageEvents.MessageEvent> {

    public final MessageUserId userId;

    public final ClientType type;

    /**
     * 版本号信息
     */
    public final DeviceInfo version;

    /**
     * Held as given, not copied, so later changes to the caller's list show up in iteration and
     * JSON output.
     */
    private final List<MessageEvent> events;

    public MessageEvents(MessageUserId userId,
                         ClientType type,
                         DeviceInfo version,
                         List<MessageEvent> events) {
        this.userId = userId;
        this.type = type;
        this.version = version;
        this.events = events;
    }

    /**
     * 是否有消息事件
     */
    public boolean hasEvents() {
        return (this.events != null) && (!this.events.isEmpty());
    }

    @NonNull
    @Override
    public Iterator<MessageEvent> iterator() {
        // A null list yields an iterator that reports no elements, so a for-each loop over this
        // object simply does nothing.
        return (this.events != null) ? this.events.iterator() : new Iterator<MessageEvent>() {

            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public MessageEvent next() {
                return null;
            }

            @Override
            public void remove() {
                // Do nothing
            }
        };
    }

    @Override
    public void writeJson(JsonWriter p) throws IOException {
        p.beginObject();
        com.dalvolin.common.json.JsonHelper.writeObject(p, "id", this.userId);
        // The type key is written only when type is non-null, and then as its integer id.
        JsonHelper.writeOptionalId(p, "type", this.type);
        com.dalvolin.common.json.JsonHelper.writeObject(p, "version", this.version);
        // A null or empty list leaves out the events key entirely rather than writing an empty
        // array.
        if (this.hasEvents()) {
            p.name("events");
            p.beginArray();
            for (MessageEvent message : this) {
                message.writeJson(p);
            }
            p.endArray();
        }
        p.endObject();
    }

    @Override
    public String toString() {
        // Counts events only; a null list shows count=0.
        return String.format(Defines.LOCALE, "[Message_Event: count=%d]", this.events == null ? 0 : this.events.size());
    }

    /**
     * 消息事件具体格式
     */
    public static class MessageEvent implements JsonWritable, Iterable<Map.Entry<String, String>> {

        /** 消息的id */
        public final String id;

        /** 消息时间 */
        public final long time;

        private final Map<String, String> params;

        public MessageEvent(String id, long time, Map<String, String> params) {
            this.id = id;
            this.time = time;
            this.params = params;
        }

        /**
         * Null equals only null; otherwise the sizes must match and every value in me must equal
         * what other returns for the same key.
         */
        private static boolean paramsEqual(Map<String, String> me, Map<String, String> other) {
            if (me == null) {
                return other == null;
            }
            if (other == null) {
                return false;
            }
            if (me.size() != other.size()) {
                return false;
            }
            for (Map.Entry<String, String> entry : me.entrySet()) {
                String key = entry.getKey();
                if (!Utils.safeEquals(entry.getValue(), other.get(key))) {
                    return false;
                }
            }
            return true;
        }

        public int paramCount() {
            return this.params == null ? 0 : this.params.size();
        }

        @Override
        public boolean equals(Object value) {
            if (value == null)
                return false;
            if (this == value)
                return true;
            if (!(value instanceof MessageEvent))
                return false;
            MessageEvent other = (MessageEvent) value;
            // Two events match only when their time, id and all parameters match.
            return this.time == other.time
                    && Utils.safeEquals(this.id, other.id)
                    && paramsEqual(this.params, other.params);
        }

        @NonNull
        @Override
        public Iterator<Map.Entry<String, String>> iterator() {
            // Iterates the parameter entries in the map's own order; a null map gives an empty
            // iterator.
            return this.params != null ? this.params.entrySet().iterator() : new Iterator<Map.Entry<String, String>>() {

                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public Map.Entry<String, String> next() {
                    return null;
                }

                @Override
                public void remove() {
                    // Do nothing
                }
            };
        }

        @Override
        public void writeJson(JsonWriter writer) throws IOException {

            writer.beginObject();
            {
                writer.name("id").value(this.id);
                writer.name("time").value(this.time);
                // The count is read once and decides both whether paras is written and whether
                // keys are included.
                int paramCount = this.paramCount();
                if (paramCount > 0) {
                    writer.name("paras");
                    writer.beginArray();
                    for (Map.Entry<String, String> entry : this) {
                        writer.beginObject();
                        // With one parameter only its value is written, so {param: x} gives
                        // "paras":[{"value":"x"}], while two or more parameters give objects with
                        // both key and value.
                        if (paramCount > 1) {
                            writer.name("key").value(entry.getKey());
                        }
                        writer.name("value").value(entry.getValue());
                        writer.endObject();
                    }
                    writer.endArray();
                }
            }
            writer.endObject();
        }

    }

}
