/*
 * Carries the user identity written into a reported message, and relays commands from the server
 * to one registered listener. Instances are immutable. writeJson emits an object in which userId,
 * serviceId, phoneNumber and credit appear only when non-null, while userStatus is always present.
 * Static state holds a current identity and the listener; both fields are volatile, so reads from
 * any thread see the latest reference.
 */
package com.dalvolin.common.msg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;

import java.io.IOException;

/**
 * 上报消息中的用户标识
 */
public class MessageUserId implements JsonWritable {

    /**
     * 收到服务端下发的命令时的回调
     */
    public interface Listener {
        void onMessage(String command, String param, int param2);
    }

    @Nullable
    public final String userId;
    @Nullable
    public final String serviceId;
    public final int userStatus;
    @Nullable
    public final String phoneNumber;
    @Nullable
    public final MessageCredit credit;

    /**
     * Starts as an identity with every reference null and userStatus 0, so getCurrent never
     * returns null.
     */
    private static volatile MessageUserId current = new MessageUserId(null, null, 0, null, null);

    @Nullable
    private static volatile Listener listener;

    public MessageUserId(@Nullable String userId, @Nullable String serviceId, int userStatus,
                         @Nullable String phoneNumber, @Nullable MessageCredit credit) {
        this.userId = userId;
        this.serviceId = serviceId;
        this.userStatus = userStatus;
        this.phoneNumber = phoneNumber;
        this.credit = credit;
    }

    /**
     * 当前用户；未设置时各字段为空
     */
    @NonNull
    public static MessageUserId getCurrent() {
        return current;
    }

    public static void setListener(@Nullable Listener l) {
        listener = l;
    }

    /**
     * 把命令交给监听者；没有监听者时丢弃
     */
    public static void dispatch(String command, String param, int param2) {
        // The volatile field is read once into a local, so a concurrent setListener(null) between
        // the check and the call cannot cause a NullPointerException.
        Listener l = listener;
        if (l != null) {
            l.onMessage(command, param, param2);
        }
    }

    @Override
    public void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        if (userId != null) {
            writer.name("userId").value(userId);
        }
        if (serviceId != null) {
            writer.name("serviceId").value(serviceId);
        }
        // Always written, so a status of 0 still appears in the output.
        writer.name("userStatus").value(userStatus);
        if (phoneNumber != null) {
            writer.name("phoneNumber").value(phoneNumber);
        }
        if (credit != null) {
            writer.name("credit");
            credit.writeJson(writer);
        }
        writer.endObject();
    }
}
