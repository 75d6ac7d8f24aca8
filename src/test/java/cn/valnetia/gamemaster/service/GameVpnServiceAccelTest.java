package cn.valnetia.gamemaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.service.aidl.GameVpnService2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowVpnServiceBuilder.class)
public class GameVpnServiceAccelTest {

    @Test
    public void addingGamesBuildsTheTunnelForThemAndRemovingStopsIt() throws Exception {
        ShadowVpnServiceBuilder.reset();
        // What AppMain does for the service process before the service is created.
        AppSettings.init(RuntimeEnvironment.getApplication());
        GameVpnService service = Robolectric.buildService(GameVpnService.class).create().get();
        GameVpnService2 binder = GameVpnService2.GameVpnServiceStub.asInterface(
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), GameVpnService.class)));

        int result = binder.addPackages(LocationType.FOREIGN.ordinal(),
                new ArrayList<>(Collections.singletonList("com.example.game")));

        assertEquals(0, result);
        assertTrue(binder.isRunning());
        assertEquals(0x8000 + LocationType.FOREIGN.ordinal(), binder.getErrorCode());
        assertTrue(ShadowVpnServiceBuilder.allowed.contains("com.example.game"));

        binder.removeGame(ServiceTypes.CloseReason.STOP_ACCEL.ordinal());
        assertFalse(binder.isRunning());
        assertEquals(0, binder.getErrorCode());
    }
}
