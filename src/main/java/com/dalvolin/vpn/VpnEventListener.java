package com.dalvolin.vpn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * VPN事件监听器
 * 用于监听VPN状态变化和其他相关事件
 */
public interface VpnEventListener {
    //VPN状态
    void onStatusChanged(int vpnStatus);

    //VPN已启动
    void onStarted();

    //速度报告
    void onSpeedReport(int txSpeed, int rxSpeed);

    //延迟报告
    void onLatencyReport(int nodeId, int delay, int serverId);

    //节点选中
    void onNodeSelected(int nodeId, int routeId, int serverId, boolean isAutoSelect, String nodeName);

    //鉴权结果
    void onAuthResult(int authResult, int errorCode, @Nullable String errorMsg);

    //路由更新 (index, type, name, routeAddress, mask, port)
    void onRouteUpdate(int index, int type, String name, @NonNull String routeAddress, int mask, int port);

    //会话信息
    void onSessionInfo(int index, int type, String sessionId, String routeName,
                       @Nullable String token, @Nullable String extInfo);

    //错误报告
    void onErrorReport(int index, String message);

    //端口映射
    void onPortMapping(int destPort, String destAddr, int transPort, String transAddr);

    //隧道详情
    void onTunnelDetail(int flags, String remoteIp, int remotePort, String protocol, int state, int errorCode);

    //域名解析结果
    void onDomainResult(int result, String domain, String ip);

    //加速结果
    void onAccelerateResult(int result, String errorMsg, String details, String extra);

    //网络信息
    void onNetworkInfo(int index, String info, String extra, String status, int value);

    //账号更新
    void onAccountUpdate(String account, String content, String details);

    //VPN使能状态
    void onVpnEnabled(boolean enabled);

    //Ping结果
    void onPingResult(int pingTime);

    //进度
    void onProgress(int current, int total);

    //消息
    void onMessage(String message);

    //文件状态
    void onFileStatus(int result, String path);

    //应用状态
    void onAppStatus(int result, String pkgName, String version, String detail);

    //名称解析
    void onNameResolved(int originalCode, String name);

    //认证凭据请求
    void onCredentialsRequired(String account, String password, String userId);

    //时间同步
    void onTimeSync(int serverTime, int localTime, int diff);

    //计数器更新
    void onCounterUpdate(int counterId, int value);

    //服务器信息
    void onServerInfo(int serverId, String serverName, int port, String serverIp,
                      int region, int type);

    //警告信息
    void onWarning(int code, int type, String message);

    //代码接收
    void onCodeReceived(int code);

    //URL打开请求
    void onUrlOpened(String url);

    //设备信息
    void onDeviceInfo(int id, String deviceModel, String osInfo, String deviceId);

    //区域信息
    void onRegionInfo(int regionId, String regionName, String regionCode);

    //中断事件
    void onInterrupted(int reason);

    //初始化结果
    void onInitResult(int result, String message);

    //重启请求
    void onRestart(int delay);

    //新版本通知
    void onNewVersion(int index, String versionName);

    //重试请求
    void onRetry(int count);

    //连接状态变化
    void onConnectionState(int index);
}
