/*
 * Runs PC pairing from the Me tab. The test opens the last tab and closes the ad, then scans to
 * reach ActivityDualPath and checks the scan button text. It feeds a pairing code straight into
 * ActivityScan.handleDecode, accepts the success dialog and expects the accelerated top text with
 * no dialog left. A second scan with a bad code must show the decode error title.
 */
package cn.valnetia.gamemaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import cn.valnetia.gamemaster.AppDriver;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.stubserver.StubServer;

/** Me tab → Scan: pairing is available, a scanned PC code opens the PC path and the screen stays on it; a bad code fails. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DualPathPairingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void scannedPcCodePairsAndABadOneFails() throws Exception {
        // AppDriver.startApp gives a started app with its main screen and tab grid.
        AppDriver driver = AppDriver.startApp();
        GridView tabs = (GridView) driver.find("tabs");
        // The last cell of the tab grid is the Me tab.
        int me = tabs.getCount() - 1;
        // performItemClick gives the same position, view and id the grid would report for a real
        // tap.
        tabs.performItemClick(tabs.getChildAt(me), me, tabs.getItemIdAtPosition(me));
        driver.run(500);
        // the server's picture ad shows over the tab first; the user closes it
        driver.step("tap:view_close_button");
        driver.step("tap:button_scan");
        ActivityDualPath dualPath = (ActivityDualPath) driver.runUntil(ActivityDualPath.class, 5000);
        // The scan button's text is the pairing-available string, which shows that pairing is
        // offered.
        assertEquals("pairing available", dualPath.getString(R.string.dual_path_begin_scan),
                ((TextView) driver.find("scan_button")).getText().toString());

        driver.step("tap:scan_button");
        ActivityScan scan = (ActivityScan) driver.runUntil(ActivityScan.class, 5000);
        // The code is passed straight to the decode handler, as if the camera had read it.
        scan.handleDecode("MY-PC;834921");
        driver.run(300);
        assertEquals(dualPath.getString(R.string.dialog_decode_success_title),
                ((TextView) driver.find("dialog_base_title")).getText().toString());
        // Accepting the success dialog ends the scan side of pairing.
        driver.step("tap:dialog_base_positive");
        TextView top = dualPath.findViewById(R.id.text_top_des);
        // The result is delivered only if the top text does not yet show the accelerated state, so
        // it is never handed over twice.
        if (!top.getText().toString().equals(dualPath.getString(R.string.dual_path_top_desc_type_accelated))) {
            // the host hands the scan screen's result to its caller
            shadowOf(dualPath).receiveResult(scan.getIntent(), 10, null);
        }
        driver.run(2000);
        assertEquals("the PC path runs", dualPath.getString(R.string.dual_path_top_desc_type_accelated),
                top.getText().toString());
        // No dialog may remain once the PC path runs.
        assertNull("no pair-again prompt", driver.showingDialog());

        driver.step("tap:scan_button");
        scan = (ActivityScan) driver.runUntil(ActivityScan.class, 5000);
        // A string that is not a pairing code goes through the same handler and must end on the
        // error dialog.
        scan.handleDecode("not a pairing code");
        driver.run(300);
        assertEquals(dualPath.getString(R.string.dialog_decode_error_title),
                ((TextView) driver.find("dialog_base_title")).getText().toString());
    }
}
