/*
 * Reads a region from the VPN service's error code: a missing service raises RemoteException, a
 * clear 0x8000 bit returns null, and otherwise the low three bits give the LocationType ordinal.
 */
package cn.valnetia.gamemaster.ui.accel.progress;

import android.os.RemoteException;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.service.aidl.GameVpnService2;

public class RegionProvider {
    @Nullable
    public static LocationType getRegion() throws RemoteException {
        GameVpnService2 service = GameServiceClient.getService();
        if (service == null) {
            throw new RemoteException();
        }
        int code = service.getErrorCode();
        if ((code & 0x8000) == 0) {
            return null;
        }
        // e.g. 0x8002 has 0x8000 set and yields ordinal 0x8002 & 7 = 2.
        code = (code & 7);
        return LocationType.findByOrdinal(code);
    }
}
