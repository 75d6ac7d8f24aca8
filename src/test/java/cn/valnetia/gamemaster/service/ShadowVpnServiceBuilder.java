/*
 * Robolectric shadow for VpnService.Builder, used by tests that list it in @Config(shadows=...).
 * The app-list calls append to static lists that tests can read, and establish() returns the read
 * end of a fresh pipe.
 */
package cn.valnetia.gamemaster.service;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for the platform's VPN builder (the device's VPN manager is not in the Robolectric host):
 * records the apps the service routes or keeps out, and establish() hands out one end of a real pipe as
 * the tunnel descriptor. Reading that descriptor's number needs the JVM option
 * --add-opens java.base/java.io=ALL-UNNAMED.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /**
     * These lists are static and shared by every builder and test in the process; they grow until
     * reset() clears them.
     */
    public static final List<String> allowed = new ArrayList<>();
    public static final List<String> disallowed = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    public static void reset() {
        allowed.clear();
        disallowed.clear();
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        // Returns the real builder so that chained builder calls keep working.
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // The write end is closed at once, so reads on the returned descriptor see end of stream.
        // The caller owns the read end and must close it.
        pipe[1].close();
        return pipe[0];
    }
}
