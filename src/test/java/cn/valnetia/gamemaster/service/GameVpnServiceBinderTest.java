/*
 * Checks that GameVpnService2's proxy and stub agree. The service's binder is wrapped in
 * RemoteBinder so that asInterface treats it as remote and returns a proxy. Each proxy call is
 * then marshalled into a Parcel, run through the stub's onTransact and read back from the reply.
 */
package cn.valnetia.gamemaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.valnetia.gamemaster.service.aidl.GameVpnService2;
import cn.valnetia.gamemaster.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GameVpnServiceBinderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // the app and the engine reach only this machine
        StubServer.start(0);
    }

    /** A binder in "another process": no local interface, so asInterface hands out the Proxy. */
    private static class RemoteBinder extends Binder {
        private final IBinder target;

        RemoteBinder(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Forwarding with transact sends every call through the stub's own onTransact, so the
            // marshalling code on both sides is exercised.
            return target.transact(code, data, reply, flags);
        }
    }

    @Test
    public void proxyCallsReachTheServiceStubAndBack() throws Exception {
        // The service is created by Robolectric and bound directly, without starting the app.
        GameVpnService service = Robolectric.buildService(GameVpnService.class).create().get();
        IBinder stub = service.onBind(new Intent(RuntimeEnvironment.getApplication(), GameVpnService.class));
        GameVpnService2 proxy = GameVpnService2.GameVpnServiceStub.asInterface(new RemoteBinder(stub));
        assertNotSame(stub, proxy);

        assertTrue(proxy.getCurrentState() > 0);
        assertEquals(0, proxy.getNetworkType());
        // One byte array is accepted and another refused, so sigVerify's result crosses the binder
        // with both of its values.
        assertTrue(proxy.sigVerify(new byte[]{10, 0, 0, 2}));
        assertFalse(proxy.sigVerify(new byte[]{6, 6, 6, 6}));
        assertFalse(proxy.isRunning());
        assertEquals(0, proxy.getErrorCode());
    }
}
