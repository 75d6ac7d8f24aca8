/*
 * Enum types shared by both ends of the service IPC. In RemoteMethod, each constant's position is
 * the method id carried in RemoteCall messages, and fromOrdinal maps an id back, giving null for
 * ids out of range. CloseReason lists why the VPN closed. Its getDesc maps each reason to a
 * localized string by ordinal, and its fromOrdinal falls back to UNKNOWN instead of null.
 */
package cn.valnetia.gamemaster.service;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;

/**
 * 服务端的相关类型
 */
public class ServiceTypes {

    /**
     * There are 13 constants, ids 0 to 12; add new ones only at the end so existing ids keep their
     * meaning on both sides.
     */
    public enum RemoteMethod {

        /**
         * 方法: (onGetJwtTokenResult)
         * 参数：
         * int - 请求键
         * int - 状态码（201 成功）
         * string - JWT 的 JSON 字符串
         */
        METHOD_ON_GET_JWT_TOKEN_RESULT,

        /**
         * 方法：(onGetTokenResult) 查询结果
         */
        METHOD_ON_GET_TOKEN_RESULT,

        /**
         * 方法：(onGetUserAccelStatusResult) 查询用户加速状态信息结果
         */
        METHOD_ON_GET_USER_ACCEL_STATUS_RESULT,

        /**
         * 方法：(onGetUserConfigResult) 用户配置拉取回包
         */
        METHOD_ON_GET_USER_CONFIG_RESULT,

        /**
         * 方法：(onWifiAccelStateChange) 通知WIFI加速状态发生变更
         */
        METHOD_ON_WIFI_ACCEL_STATE_CHANGE,

        /**
         * 方法：(onLinkMessage) 通知链路消息
         */
        METHOD_ON_LINK_MESSAGE,

        /**
         * 方法：(onVpnClose) VPN关闭事件
         * 参数: int（VPN关闭原因）
         */
        METHOD_ON_VPN_CLOSE,

        /**
         * 方法：(onDelayTimeResult)  返回当前延迟
         * 参数：String（当前延迟值）
         */
        METHOD_ON_DELAY_TIME_RESULT,

        /**
         * 方法：(informHttpProxyPort)，告知Service中的HTTP代理监听到的端口
         */
        METHOD_INFORM_HTTP_PROXY_PORT,

        /**
         * 方法：(informSwitchConnected)，告知Service中的网络切换事件结束
         */
        METHOD_INFORM_SWITCH_CONNECTED,

        /**
         * 方法: (onWifiDevices)
         * 参数：
         *  int resultCode（请求键）
         *  int wechatDelay（设备数）
         */
        METHOD_WIFI_DEVICES_RESULT,

        /**
         * 方法: (onPing)
         * 参数：
         *  int bindKey
         *  String instructions
         */
        METHOD_PING_RESULT,


        /**
         * Id 12; sent without arguments by the listener's onAccGames callback.
         */
        METHOD_ON_ACC_GAMES_RESULT,


        /**
         * The lone semicolon ends the constant list, leaving room to append entries above it.
         */
        ;

        /**
         * Callers must handle null, e.g. 12 returns METHOD_ON_ACC_GAMES_RESULT while 13 or -1
         * returns null.
         */
        public static RemoteMethod fromOrdinal(int ordinal) {
            if (ordinal < 0) {
                return null;
            }
            RemoteMethod[] values = RemoteMethod.values();
            if (ordinal >= values.length) {
                return null;
            }
            return values[ordinal];
        }

    }

    /**
     * VPN关闭原因
     */
    public enum CloseReason {

        /**
         * 由主进程发出的关闭信号
         */
        BY_PROXY,

        /**
         * APP主动退出
         */
        APP_EXIT,

        /**
         * 代理被系统收回
         */
        VPN_REVOKE,

        /**
         * 为Debug而关闭
         */
        DEBUG,

        /**
         * 因手动停止加速
         */
        STOP_ACCEL,

        /**
         * 未知
         */
        UNKNOWN,

        /**
         * Ordinal 6, the last constant; getDesc relies on this position.
         */
        SERVICE_DESTROY;

        public String getDesc(Context context) {
            int desc;
            // 按序号取描述文字
            switch (ordinal()) {
                case 0: // BY_PROXY
                    desc = R.string.text_vpn_close_reason_by_proxy;
                    break;
                case 1: // APP_EXIT
                    desc = R.string.text_vpn_close_reason_app_exit;
                    break;
                case 2: // VPN_REVOKE
                    desc = R.string.text_vpn_close_reason_revoke;
                    break;
                case 3: // DEBUG
                    desc = R.string.text_vpn_close_reason_debug;
                    break;
                case 4: // STOP_ACCEL
                    desc = R.string.text_vpn_close_reason_stop_proxy;
                    break;
                case 5: // UNKNOWN
                    desc = R.string.text_vpn_close_reason_unknown;
                    break;
                case 6: // SERVICE_DESTROY
                    desc = R.string.text_vpn_close_reason_service_destroy;
                    break;
                case 7:
                    desc = R.string.text_vpn_close_reason_stop_proxy;
                    break;
                default:
                    desc = R.string.text_vpn_close_reason_unknown;
                    break;
            }
            // The id is resolved through the given context, so the text follows that context's
            // resources and locale.
            return context.getString(desc);
        }

        @NonNull
        public static CloseReason fromOrdinal(int ordinal) {
            CloseReason[] values = CloseReason.values();
            if (ordinal < 0 || ordinal >= values.length) {
                return CloseReason.UNKNOWN;
            }
            return CloseReason.values()[ordinal];
        }

    }

}
