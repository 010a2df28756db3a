package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginConnectTest {
    private final PluginHarness host = new PluginHarness();

    @Test
    public void startPicksTheLinkModeByModelAndConnects() {
        String[][] models = {{"CMX8008", "zp"}, {"K329", "sdk"}, {"tspl_raw", "tspl_raw"}, {"cpcl_raw", "cpcl_raw"}};
        for (String[] model : models) {
            PluginHarness fresh = new PluginHarness();
            fresh.start("Shop", model[0]);
            assertEquals(model[1], fresh.plugin.connectionMode);
            // A successful connect leaves lastMessage at "none".
            assertEquals("none", fresh.call("getLastPrintMessage"));
        }
    }

    @Test
    public void unknownModelConnectsNothing() throws Exception {
        host.call("start", "name", "Shop", "model", "X100", "sleepTime", 50);
        // A fixed pause rather than await, because an unknown model sets mode "none" and returns
        // at once, leaving no state change to wait for.
        Thread.sleep(300);
        assertEquals(false, host.call("isConnected"));
        assertEquals("none", host.plugin.connectionMode);
    }

    @Test
    public void unpairedNameKeepsTryingUntilCancelled() throws Exception {
        host.call("start", "name", "Nobody", "model", "K329", "sleepTime", 50);
        // Waits for the first failed lookup to set the message, which proves the retry loop is
        // running before its state is checked.
        PluginHarness.await(() -> PluginHarness.NOT_FOUND.equals(host.call("getLastPrintMessage")));
        Thread.sleep(200);
        assertEquals(false, host.call("isConnected"));
        assertTrue(host.plugin.pending);
        host.call("cancel");
        // pending drops to false only when the loop sees cancelled and leaves.
        PluginHarness.await(() -> !host.plugin.pending);
        assertEquals(false, host.call("isConnected"));
    }

    @Test
    public void disconnectDropsTheLink() {
        // One harness is reused, so each disconnect must reset the plug-in fully enough for the
        // next model's start to connect.
        for (String model : new String[] {"K329", "CMX8008", "tspl_raw"}) {
            host.start("Back", model);
            host.call("disconnect");
            PluginHarness.await(() -> Boolean.FALSE.equals(host.call("isConnected")));
            assertEquals("none", host.plugin.connectionMode);
        }
    }

    @Test
    public void pairedDevicesNeedsBluetoothConnect() {
        // Without the permission the call answers with an error, which the harness turns into
        // "error " plus its code.
        assertEquals("error PERMISSION_DENIED", host.call("pairedDevices"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        List<?> names = (List<?>) host.call("pairedDevices");
        assertEquals(2, names.size());
        assertTrue(names.contains("CMX8008 Shop") && names.contains("K329 Back"));
    }

    @Test
    public void otherMethodsAndADetachedPluginAreNotImplemented() {
        assertEquals("notImplemented", host.call("selfTest"));
        host.plugin.onDetachedFromEngine(host.binding);
        assertEquals("notImplemented", host.call("isConnected"));
    }
}
