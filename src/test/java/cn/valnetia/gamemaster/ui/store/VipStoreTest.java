package cn.valnetia.gamemaster.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class VipStoreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void storeListsServerProducts() throws Exception {
        SignedIn s = SignedIn.start();
        ActivityVip vip = (ActivityVip) s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityVip.class));
        s.driver.run(3000);
        View pager = s.driver.find("product_view_pager");
        System.out.println("pager shown " + pager.isShown() + " warning " + s.driver.find("no_product_warning").isShown());
    }
}
