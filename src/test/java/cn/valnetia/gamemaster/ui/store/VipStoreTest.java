/*
 * Drives the VIP store screen against the stub server for a freshly signed-in user. openStore
 * starts ActivityVip and waits until the product pager shows at least one product name.
 * productNames walks the view tree to collect those names, binding every RecyclerView position
 * instead of relying on the views already attached. The three tests check the listed products, an
 * order that stays unpaid, and a queued Play purchase that must be consumed, marked paid on the
 * server and shown with the new expiry.
 */
package cn.valnetia.gamemaster.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.pay.google.GooglePay;
import cn.valnetia.gamemaster.AppProcessRunner;
import cn.valnetia.gamemaster.service.ShadowVpnServiceBuilder;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

/** The VIP store against the replacement server: listing, a cancelled purchase that ends unpaid, a paid purchase. */
@RunWith(AppProcessRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class VipStoreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    /**
     * Resolves the item name id by name at run time, then gathers every matching text under root.
     */
    private static List<String> productNames(View root) {
        List<String> out = new ArrayList<>();
        collect(root, root.getResources().getIdentifier("text_vip_name", "id", root.getContext().getPackageName()), out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // A view whose id matches is taken even if it is also a container; its children are still
        // walked.
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // RecyclerView must be tested before ViewGroup because it is one. Its items come from the
        // adapter, not from its children, which would hold only the attached rows and would count
        // them twice.
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            // A missing adapter ends the loop with no items.
            for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                // Builds and binds a holder of the right view type for every position, including
                // positions not on screen.
                RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(i));
                rv.getAdapter().bindViewHolder(h, i);
                collect(h.itemView, id, out);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    private static ActivityVip openStore(SignedIn s) throws Exception {
        ActivityVip vip = (ActivityVip) s.driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityVip.class));
        // Requires both the pager to be visible and at least one name to be bound, so a visible
        // but still empty pager keeps the wait going.
        s.runUntil("products shown", () -> s.driver.find("product_view_pager").getVisibility() == View.VISIBLE
                && !productNames(s.driver.find("product_view_pager")).isEmpty(), 15000);
        return vip;
    }

    @Test
    public void storeListsTheServersGooglePlayProducts() throws Exception {
        SignedIn s = SignedIn.start();
        openStore(s);
        List<String> names = productNames(s.driver.find("product_view_pager"));
        assertTrue(names.toString(), names.contains("30 days of VIP acceleration"));
        assertTrue(names.toString(), names.contains("90 days of VIP acceleration"));
        assertTrue(names.toString(), names.contains("365 days, PC acceleration included"));
        // the trial has no Play product (partnerId): it is not sold here
        assertFalse(names.toString(), names.contains("3 free days, once per account"));
        // With products listed, the no-product warning must stay hidden.
        assertEquals(View.GONE, s.driver.find("no_product_warning").getVisibility());
    }

    @Test
    public void buyingEndsUnpaid() throws Exception {
        SignedIn s = SignedIn.start();
        openStore(s);
        // the server's products are no VIP-card products (flag 1): the Play purchase starts at once
        s.driver.step("tap:btn_vip_buy_product");
        // Each poll reads the server's orders for this user; an "orderId" key appears once the
        // order exists.
        s.runUntil("order created", () -> s.serverOrders().contains("orderId"), 15000);
        // Two more seconds let any late status change reach the server before the status checks.
        s.driver.run(2000);
        String orders = s.serverOrders();
        // The order must stay in status 1 and never reach 3, the status the paid test below waits
        // for.
        assertTrue(orders, orders.contains("\"status\":1"));
        assertFalse(orders, orders.contains("\"status\":3"));
        // A null list means no Play purchase is held.
        assertNull(GooglePay.getInstance().getPurchasedSkus());
        // the stand-in's cancel (-8) only hides the waiting dialog: the code shows no result for it
        assertNull("no pay result shows", s.driver.showingDialog());
    }

    @Test
    public void playPurchaseIsNotifiedToTheServerAndConsumed() throws Exception {
        SignedIn s = SignedIn.start();
        // Registered before the store opens, so the purchase is already there when the store
        // starts.
        BillingClient.testPurchase("sku_vip_quarter");
        openStore(s);
        // A null list of purchased SKUs means the purchase was consumed.
        s.runUntil("purchase consumed", () -> GooglePay.getInstance().getPurchasedSkus() == null, 15000);
        s.runUntil("order paid", () -> s.serverOrders().contains("\"status\":3"), 15000);
        // The Play SKU sku_vip_quarter must map to the server's vip_quarter product.
        assertTrue(s.serverOrders(), s.serverOrders().contains("\"productId\":\"vip_quarter\""));
        // the success result shows, and the user card the expiry the server gave: 90 days from now
        s.runUntil("success result", () -> s.driver.showingDialog() != null
                && s.driver.find("layout_update_succeed").getVisibility() == View.VISIBLE, 15000);
        String expiry = UserIdentifier.getAccelExpiredTime();
        long days = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiry).getTime()
                - System.currentTimeMillis()) / 60000 / 60 / 24;
        assertEquals(expiry, 89, days);
        // The first 16 characters are the date plus hours and minutes, which is the precision the
        // card shows.
        assertEquals(expiry.substring(0, 16), ((TextView) s.driver.current().findViewById(
                R.id.mobile_vip_expire_time_content)).getText().toString());
    }
}
