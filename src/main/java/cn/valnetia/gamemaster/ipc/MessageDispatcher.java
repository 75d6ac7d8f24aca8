/*
 * Decodes protobuf service-message packets and routes each to a handler chosen by its method
 * number. dispatchBytes parses the outer message, and dispatchMessage maps the number to a
 * RemoteMethod and picks where the payload lives. Token and accel-status results carry a nested
 * protobuf in the data bytes. Wi-Fi, ping and JWT results carry a marshalled Parcel there. Config,
 * delay and close results use the message's scalar string, int and bool fields. VPN close, delay
 * notices and the game-list refresh are posted to the main handler, while the other results are
 * passed on directly without posting.
 */
package cn.valnetia.gamemaster.ipc;

import android.content.Context;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import auth.status.AuthTokenResultOuter;
import auth.status.AuthUserAccelStatusResultOuter;
import auth.status.ServiceMessageOuter;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccelGameList;
import cn.valnetia.gamemaster.data.DiagnoseManager;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.event.NoticeDispatcher;
import cn.valnetia.gamemaster.event.StateDispatcher;
import cn.valnetia.gamemaster.service.ServiceTypes;
import cn.valnetia.gamemaster.accel.GameServiceProxy;
import cn.valnetia.gamemaster.accel.SessionStartHolder;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.common.Utils;
import com.dalvolin.common.auth.JWTTokenResp;

import java.io.IOException;
import java.io.StringReader;

class MessageDispatcher {

    /**
     * 将一个消息封包，解析后转发给相应的订阅者
     *
     * @param message 封包
     */
    public static void dispatchBytes(@NonNull byte[] message) {
        // A malformed outer packet is logged here and the message is dropped, as is a malformed
        // nested payload thrown up from onTokenResult or onUserAccelStatusResult; nothing reaches
        // the caller.
        try {
            dispatchMessage(ServiceMessageOuter.ServiceMessage.parseFrom(message));
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    private static void dispatchMessage(
            ServiceMessageOuter.ServiceMessage message) throws InvalidProtocolBufferException {
        if (message == null)
            return;
        ServiceTypes.RemoteMethod method = ServiceTypes.RemoteMethod.fromOrdinal(message.getMethod());
        // A null from fromOrdinal ends dispatch silently, as does a known method that has no case
        // below.
        if (method == null)
            return;
        // Read once, but only the handlers whose payload sits in the data bytes use it; the others
        // read the scalar fields.
        ByteString bytesBuf = message.getData();
        switch (method) {
            case METHOD_ON_GET_TOKEN_RESULT:
                onTokenResult(bytesBuf);
                break;
            case METHOD_ON_GET_USER_ACCEL_STATUS_RESULT:
                onUserAccelStatusResult(bytesBuf);
                break;
            case METHOD_ON_GET_USER_CONFIG_RESULT:
                onUserConfigResult(message.getStrValue(), message.getIntValue(), message.getBoolValue());
                break;
            case METHOD_ON_DELAY_TIME_RESULT:
                onDelayTimeResult(message.getStrValue());
                break;
            case METHOD_ON_VPN_CLOSE:
                onVpnClose(message.getIntValue());
                break;
            case METHOD_WIFI_DEVICES_RESULT:
                onWifiDevicesResult(bytesBuf);
                break;
            case METHOD_PING_RESULT:
                onPingResult(bytesBuf);
                break;
            case METHOD_ON_ACC_GAMES_RESULT:
                onAccGamesResult();
                break;
            case METHOD_ON_GET_JWT_TOKEN_RESULT:
                onJwtTokenResult(bytesBuf);
                break;
            default:
                break;
        }

    }

    private static void onVpnClose(int reason) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Log.d("DalvolinGame", String.format("Broadcast event received, reason=%d", reason));
                SupportedGameManager.getInstance().updateAccelTime(reason);
                StateDispatcher.getInstance().notifyStopped();

                Context ctx = AppMain.getContext();
                // Only VPN revocation or a close by the proxy is reported as abnormal; any other
                // reason skips the statistic.
                if ((ServiceTypes.CloseReason.VPN_REVOKE.ordinal() == reason
                        ||  ServiceTypes.CloseReason.BY_PROXY.ordinal() == reason)) {



                    long sst = SessionStartHolder.getInstance().getValue();
                    // Zero means no session start was recorded, so there is no duration to report.
                    if(sst != 0) {
                        long now = System.currentTimeMillis();
                        // Integer division truncates, so 10999 ms gives 10 and falls in "0~10s",
                        // and 45000 ms gives 45 and falls in "31~120s". A negative span, as after
                        // the clock is set back, matches no bucket and reports "-1".
                        long ss = (now - sst) / 1000;//秒数
                        String desc = "-1";
                        if (ss > 300)
                            desc = ">300s";
                        else if (ss >= 121)
                            desc = "121~300s";
                        else if (ss >= 31)
                            desc = "31~120s";
                        else if(ss >= 11)
                            desc = "11~30s";
                        else if(ss >= 0)
                            desc = "0~10s";

                        StatReporter.reportEventWithLabel(ctx, StatReporter.StatEvent.ACCELERATE_STOP_VPNOFF_ABNORMAL, desc);
                    }
                }
                // Cleared on every close, whether or not it was reported, so a later close cannot
                // measure from this session's start.
                SessionStartHolder.getInstance().reset();
            }
        });

    }

    private static void onJwtTokenResult(ByteString bytesBuf) {
        final Parcel p = Parcel.obtain();
        try {
            byte [] bytes = bytesBuf.toByteArray();
            // The Parcel is read back in the order the sender wrote it: request key, status, then
            // the JSON string. Changing the order on either side breaks decoding.
            p.unmarshall(bytes, 0, bytes.length);
            p.setDataPosition(0);
            int requestKey = p.readInt();
            int status = p.readInt();
            String json = p.readString();
            JWTTokenResp resp = null;
            // Only status 201 with a non-empty body is parsed. Any other status, or a parse
            // failure, forwards a null response along with the raw status.
            if ((status == 201)
                    && !TextUtils.isEmpty(json)) {
                JsonReader reader = new JsonReader(new StringReader(json));
                try {
                    resp = JWTTokenResp.fromJson(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Utils.closeQuietly(reader);
                }
            }

            GameServiceProxy.getInstance().forwardSessionInfo(requestKey, status, resp);

        } finally {
            // Recycling in finally returns the pooled Parcel even if unmarshalling or a read
            // throws.
            p.recycle();
        }
    }

    private static void onTokenResult(ByteString bytesBuf)
            throws InvalidProtocolBufferException {
        // A bad nested payload throws back to dispatchBytes, so no start request is forwarded for
        // it.
        AuthTokenResultOuter.AuthTokenResult tokenResult =
                AuthTokenResultOuter.AuthTokenResult.parseFrom(bytesBuf);
        String ip = tokenResult.getIp();
        byte[] token = tokenResult.getToken().toByteArray();
        int length = tokenResult.getLength();
        int expires = tokenResult.getExpires();
        boolean result = tokenResult.getResult();
        int reason = tokenResult.getCode();

        GameServiceProxy.getInstance().forwardStartRequest(ip, token, length, expires, result, reason);
    }

    private static void onUserAccelStatusResult(ByteString bytesBuf)
            throws InvalidProtocolBufferException {
        // Same pattern as the token result: a parse failure means nothing is forwarded.
        AuthUserAccelStatusResultOuter.AuthUserAccelStatusResult accelStatusResult =
                AuthUserAccelStatusResultOuter.AuthUserAccelStatusResult.parseFrom(bytesBuf);
        String shortId = accelStatusResult.getShortId();
        int status = accelStatusResult.getStatus();
        String expiredTime = accelStatusResult.getExpiredTime();
        boolean result = accelStatusResult.getResult();
        int code = accelStatusResult.getCode();

        GameServiceProxy.getInstance().forwardGameRequest(shortId, status, expiredTime, result, code);

    }

    private static void onUserConfigResult(String firstGameOptionTime,
                                           int newPeopleOption,
                                           boolean reportLogOption) {
        // The three values come from the outer message's scalar fields, not from the data bytes.
        GameServiceProxy.getInstance().forwardStatusQuery(
                firstGameOptionTime, newPeopleOption, reportLogOption);
    }

    private static void onDelayTimeResult(final String time) {
        // Posted so notice listeners run on the main handler's thread, not on the thread that
        // delivered the packet.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                NoticeDispatcher.getInstance().notifyNotice(time);
            }
        });
    }

    private static void onWifiDevicesResult(ByteString bytesBuf) {
        final Parcel p = Parcel.obtain();
        try {
            byte[] rawData = bytesBuf.toByteArray();
            p.unmarshall(rawData, 0, rawData.length);
            p.setDataPosition(0);
            // Layout is the request key, then the device count, both ints, in that order.
            int requestKey = p.readInt();
            int count = p.readInt();
            DiagnoseManager.getInstance().onWifiDevicesResult(requestKey, count);
        } finally {
            p.recycle();
        }

    }

    private static void onPingResult(ByteString bytesBuf) {
        final Parcel p = Parcel.obtain();
        try {
            byte[] rawData = bytesBuf.toByteArray();
            p.unmarshall(rawData, 0, rawData.length);
            p.setDataPosition(0);
            // Layout is the request key as an int, then the target IP as a string.
            int requestKey = p.readInt();
            String targetIP = p.readString();
            DiagnoseManager.getInstance().onPingResult(requestKey, targetIP);
        } finally {
            p.recycle();
        }

    }

    private static void onAccGamesResult() {
        // This result carries no payload; it only triggers a refresh of the accelerated game list
        // on the main handler.
        MainHandler.getInstance().post(() -> notifyAccGamesResult());
    }

    private static void notifyAccGamesResult() {
        AccelGameList.getInstance().update();
    }

}
