package app.printer;

import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import printerstub.PrinterStandIn;

/** The plug-in as onAttachedToEngine joins it, driven through its channel like the engine does. */
final class PluginHarness {
    /**
     * The same text StartTask stores when no bonded device has the requested name.
     */
    static final String NOT_FOUND = "Cannot connect to printer. Check Bluetooth pairing and power.";
    final BluetoothPrinterPlugin plugin = new BluetoothPrinterPlugin();
    final BinaryMessenger messenger = new BinaryMessenger();
    final FlutterPlugin.FlutterPluginBinding binding =
        new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
    private final StringBuilder received = new StringBuilder();

    PluginHarness() {
        PrinterStandIn.reset();
        PrinterStandIn.pair("CMX8008 Shop", "00:11:22:33:44:01");
        PrinterStandIn.pair("K329 Back", "00:11:22:33:44:02");
        plugin.onAttachedToEngine(binding);
    }

    /** The call's answer: its success value, "error CODE", or "notImplemented". */
    Object call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Keys and values alternate, so call("start", "name", "Shop") sends {name=Shop}. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        // A one-slot array lets the anonymous Result hand the answer back. It is read as soon as
        // send returns, and stays null if no answer came by then.
        Object[] answer = new Object[1];
        messenger.send(BluetoothPrinterPlugin.CHANNEL, new MethodCall(method, args), new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            @Override public void error(String code, String message, Object details) { answer[0] = "error " + code; }
            @Override public void notImplemented() { answer[0] = "notImplemented"; }
        });
        return answer[0];
    }

    void start(String name, String model) {
        call("start", "name", name, "model", model, "sleepTime", 50);
        // Blocks until the start thread has connected; a model or name that never connects ends in
        // await's timeout.
        await(() -> Boolean.TRUE.equals(call("isConnected")));
    }

    /** Prints a label and waits for the print's message. */
    String print(Object... keysAndValues) {
        // Set first so the wait below can tell when the print thread has written its own result
        // message.
        plugin.lastMessage = "printing";
        call("printLabel", keysAndValues);
        await(() -> !"printing".equals(call("getLastPrintMessage")));
        return (String) call("getLastPrintMessage");
    }

    /** All that the printer received, once it ends with the given text. */
    String received(String end) {
        await(() -> {
            // ISO_8859_1 maps each byte to one char of the same value, so non-ASCII command bytes
            // survive in the string.
            received.append(new String(PrinterStandIn.takeReceived(), StandardCharsets.ISO_8859_1));
            // Bytes pile up across polls, so received("") returns after the first poll with
            // whatever had arrived.
            return received.toString().endsWith(end);
        });
        return received.toString();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the 15-second deadline passes and the condition is still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An interrupt is turned into an AssertionError so the test fails instead of going on.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
