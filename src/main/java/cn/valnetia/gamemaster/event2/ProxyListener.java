/*
 * Callbacks for proxy session events; ListenerBroadcaster raises each one on every registered
 * instance and passes the arguments through unchanged.
 */
package cn.valnetia.gamemaster.event2;

import com.dalvolin.common.auth.JWTTokenResp;

public interface ProxyListener {
    void onAuthResult(int tag, int status, JWTTokenResp jwtTokenResp);

    void onDataReceived(String pkg, byte[] data, int continuity, int packetLength, boolean isDead, int flag);

    void onSessionUpdate(String pkg, int scoreLevel, String scoreLevels, boolean synchronousSpeedLimit, int extra);

    void onStart3();

    void onStatusChange(String pkg, int statusCode, boolean flagDeleted);
}
