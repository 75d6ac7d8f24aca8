/*
 * Forwards accelerator SDK callbacks to another process over IPC. Each callback or send method
 * creates a RemoteCallBuilder tagged with a RemoteMethod and adds arguments: ints, strings, or a
 * byte blob marshalled from a Parcel. It then serializes the protobuf RemoteCall and hands the
 * bytes to the IpcClient singleton. The method travels as the enum ordinal, so the order of
 * RemoteMethod is part of the message format both sides must share.
 */
package cn.valnetia.gamemaster.service;

import android.os.Parcel;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.dalvolin.common.accel.AccelHost;
import com.dalvolin.common.accel.AccelListener;
import com.dalvolin.common.data.BaseHttpRequest;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.net.ConfigStore;
import com.dalvolin.common.network2.ConnectionType;

import auth.status.StatusProto;
import cn.valnetia.gamemaster.ipc.IpcClient;
import cn.valnetia.gamemaster.service.ServiceTypes.RemoteMethod;

/**
 * 发送远端过程调用的流程
 */
class RemoteCallSender extends AccelListener {

    /**
     * 构造函数
     *
     * @param accelHost            加速器SDK的宿主
     * @param configStore          配置信息存储器
     * @param connectionType       网络状态提供者
     * @param serverUrl            URL地址提供者
     * @param defaultedHttpRequest HTTP请求构造器
     */
    RemoteCallSender(AccelHost accelHost, ConfigStore configStore, ConnectionType connectionType, ServerUrl serverUrl, BaseHttpRequest.DefaultedHttpRequest defaultedHttpRequest) {
        super(accelHost, configStore, connectionType, serverUrl, defaultedHttpRequest);
    }

    @Override
    public void onGetJwtTokenResult(int resultCode, int expiresIn, @Nullable String JwtToken) {
        // Base-class handling runs first; only then is the result forwarded to the other process.
        super.onGetJwtTokenResult(resultCode, expiresIn, JwtToken);
        byte[] payload;
        // Parcels come from a pool; recycling in finally returns it even if a write throws, and
        // marshall has already copied the bytes out.
        Parcel parcel = Parcel.obtain();
        try {
            // The reading side must read int, int, string in exactly this order to decode the
            // blob.
            parcel.writeInt(resultCode);
            parcel.writeInt(expiresIn);
            parcel.writeString(JwtToken);
            payload = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        RemoteCallBuilder builder = new RemoteCallBuilder(RemoteMethod.METHOD_ON_GET_JWT_TOKEN_RESULT);
        builder.addBytes(ByteString.copyFrom(payload));
        builder.send();
    }

    /**
     * Static, so a VPN close can be reported without a listener instance; the reason goes as a
     * plain int argument, not a blob.
     */
    public static void sendVpnClose(int reason) {
        RemoteCallBuilder builder = new RemoteCallBuilder(RemoteMethod.METHOD_ON_VPN_CLOSE);
        builder.addInt(reason);
        builder.send();
    }

    public void sendDelayTime(String delayTime) {
        RemoteCallBuilder builder = new RemoteCallBuilder(RemoteMethod.METHOD_ON_DELAY_TIME_RESULT);
        builder.addString(delayTime);
        builder.send();
    }

    @Override
    public void onWifiDevices(int resultCode, int getProbeInfoResultStatus, int wechatDelay) {
        RemoteCallBuilder builder = new RemoteCallBuilder(RemoteMethod.METHOD_WIFI_DEVICES_RESULT);
        byte[] payload;
        Parcel parcel = Parcel.obtain();
        try {
            // resultCode is not written; the blob holds only these two ints, in this order.
            parcel.writeInt(getProbeInfoResultStatus);
            parcel.writeInt(wechatDelay);
            payload = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        builder.addBytes(ByteString.copyFrom(payload));
        builder.send();
    }

    @Override
    public void onPing(int responseCode, int bindKey, String instructions) {
        RemoteCallBuilder builder = new RemoteCallBuilder(RemoteMethod.METHOD_PING_RESULT);
        byte[] payload;
        Parcel parcel = Parcel.obtain();
        try {
            // responseCode is not included; the blob is bindKey followed by the instructions
            // string.
            parcel.writeInt(bindKey);
            parcel.writeString(instructions);
            payload = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        builder.addBytes(ByteString.copyFrom(payload));
        builder.send();
    }

    @Override
    public void onAccGames() {
        RemoteCallBuilder builder = new RemoteCallBuilder(RemoteMethod.METHOD_ON_ACC_GAMES_RESULT);
        // No arguments; the method id alone tells the receiver the event happened.
        builder.send();
    }

    /**
     * Each instance wraps one protobuf builder and is meant to produce one message per send call.
     */
    static class RemoteCallBuilder {

        private final StatusProto.RemoteCall.Builder builder = StatusProto.RemoteCall.newBuilder();

        RemoteCallBuilder(RemoteMethod methodId) {
            // Reordering or inserting enum constants changes this number, e.g. METHOD_ON_VPN_CLOSE
            // is currently 6.
            this.builder.setMethod(methodId.ordinal());
        }

        public void addInt(int param) {
            this.builder.addInt(param);
        }

        public void addBytes(ByteString param) {
            this.builder.addBytes(param);
        }

        public void addString(String param) {
            this.builder.addString(param);
        }

        public void send() {
            // Building freezes the message and serializes it; the IPC layer receives only raw
            // bytes.
            byte[] payload = this.builder.build().toByteArray();
            IpcClient.getInstance().send(payload);
        }
    }

}
