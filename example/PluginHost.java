import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.printer.BluetoothPrinterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import printerstub.PrinterStandIn;

/**
 * Plays the Flutter host's part for the plug-in, under Robolectric with the printer stand-in:
 * attaches the plug-in as the engine does, then does each line of a calls file (one JSON object a
 * line) and prints what came back. Run it with the README's command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    public static void main(String[] args) {
        // args[0] is the calls file; run with no arguments, this throws before any test runs.
        System.setProperty("host.calls", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(PluginHost.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        new BluetoothPrinterPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        PrinterStandIn.takeReceived();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) {
            // Blank lines are skipped. A line holding none of the known keys is parsed but does
            // nothing.
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("method")) {
                String method = step.getString("method");
                // Missing "args" sends null; otherwise JSON objects and arrays become maps and
                // lists, as the codec would deliver them.
                Object args = step.has("args") ? toJava(step.get("args")) : null;
                // The label is the method, a space and the args. For {"method":"isConnected"} that
                // gives "isConnected " before the " -> answer" part.
                messenger.send(BluetoothPrinterPlugin.CHANNEL, new MethodCall(method, args), printer(method + " " + (args == null ? "" : args)));
            } else if (step.has("pair")) {
                PrinterStandIn.pair(step.getString("pair"), step.getString("address"));
                System.out.println("paired " + step.getString("pair") + " at " + step.getString("address"));
            } else if (step.has("grant")) {
                shadowOf(app).grantPermissions(step.getString("grant"));
                System.out.println("granted " + step.getString("grant"));
            } else if (step.has("status")) {
                Object flags = step.get("status");
                PrinterStandIn.answerStatus(flags instanceof Number ? ((Number) flags).intValue() : null);
                System.out.println("printer answers status " + flags);
            } else if (step.has("wait")) {
                // The pause lets the plug-in's background threads finish writing before the
                // received bytes are taken and printed.
                Thread.sleep(step.getLong("wait"));
                System.out.println("printer received: " + show(PrinterStandIn.takeReceived()));
            }
        }
    }

    /**
     * A new Result per call, each prefixing the call's label; error prints code and message but
     * drops details.
     */
    private static MethodChannel.Result printer(String call) {
        return new MethodChannel.Result() {
            @Override public void success(Object result) {
                System.out.println(call + " -> " + result);
            }

            @Override public void error(String code, String message, Object details) {
                System.out.println(call + " -> error " + code + ": " + message);
            }

            @Override public void notImplemented() {
                System.out.println(call + " -> notImplemented");
            }
        };
    }

    /** JSON as the values Flutter's codec hands over: maps, lists, strings and numbers. */
    private static Object toJava(Object json) throws Exception {
        // A LinkedHashMap keeps the keys in the order they appear in the line.
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }

    /** Bytes as text, CR and LF shown, other bytes outside printable ASCII in hex. */
    private static String show(byte[] bytes) {
        if (bytes.length == 0) return "nothing";
        // Starts on a new indented line so the bytes line up under "printer received:".
        StringBuilder text = new StringBuilder("\n  ");
        for (byte b : bytes) {
            // Trace: bytes A, CR, LF become "\n  A\\r\\n\n  ", and the final strip leaves "\n
            // A\\r\\n".
            if (b == '\r') text.append("\\r");
            else if (b == '\n') text.append("\\n\n  ");
            else if (b >= 0x20 && b < 0x7F) text.append((char) b);
            else text.append(String.format("<%02X>", b & 0xFF));
        }
        // Drops the indent left behind after a final LF.
        return text.toString().stripTrailing();
    }
}
