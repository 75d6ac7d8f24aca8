/*
 * Builds the config context that AbstractConfigTask works with on Android. create gathers the
 * device id, the server URL from the SDK config and the network info provider. The constructor
 * passes them on together with the fixed platform name "android". createStorage maps a file name
 * to a storage entry resolved through StorageDirs.
 */
package cn.valnetia.gamemaster.network;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.AppSettings;
import com.dalvolin.common.device.DeviceIdHelper;
import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.io.StorageEntry;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetworkInfoProvider;

public class AndroidPlatformInfo extends AbstractConfigTask.ConfigContext {

    /**
     * Private, so instances come only from create.
     */
    private AndroidPlatformInfo(String deviceId, ServerUrl serverUrl, ConnectionType connectionType) {
        super("android", deviceId, serverUrl, connectionType);
    }

    @NonNull
    @Override
    public StorageEntry createStorage(String filename) {
        return StorageEntries.fromFile(StorageDirs.getFile(filename));
    }

    /**
     * The context must be non-null; it is used for both the device id and the SDK config lookup.
     */
    public static AbstractConfigTask.ConfigContext create(@NonNull Context context) {
        return new AndroidPlatformInfo(DeviceIdHelper.getDeviceId(context),
                AppSettings.getOrCreateSdkConfig(context).getServerUrl(),
                NetworkInfoProvider.getInstance());
    }

}
