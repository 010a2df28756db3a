/*
 * Runs one label print request from a Flutter method call against the shared plugin object, and
 * reports the outcome only by setting the plugin's lastMessage. It reads barcode, description,
 * price, copy count, ticket type and supplier code from the call, then picks a path by the
 * plugin's connectionMode. The paths are a byte sink for "sdk", a connect, draw, print and status
 * check for each copy for "zp", and the plugin's own TSPL or CPCL writers for the two raw modes.
 * While the plugin's pending flag is set it only posts a waiting message. The overrides map is
 * passed unchanged to every label builder.
 */
package app.printer;

import android.util.Log;

import app.labels.CompatUtils;
import app.printer2.BluetoothPrinter;
import app.tsplsdk.ByteSink;
import io.flutter.plugin.common.MethodCall;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import kotlin.text.StringsKt;

public final class PrintLabelTask implements Runnable {
   /**
    * Shared plugin state read and written by run: connection mode, streams, address, flags and the
    * result text in lastMessage.
    */
   public final BluetoothPrinterPlugin printer;
   public final MethodCall params;
   /**
    * Passed through to each label builder; may be null, which the log line reports as 0 entries.
    */
   public final Map overrides;

   public PrintLabelTask(BluetoothPrinterPlugin printer, MethodCall params, Map overrides) {
      this.printer = printer;
      this.params = params;
      this.overrides = overrides;
   }

   /**
    * Reports its result only by setting p.lastMessage, so callers must read that field after the
    * task ends.
    */
   @Override
   public final void run() {
   BluetoothPrinterPlugin p = printer;
        // Read each argument; missing ones fall back to their defaults.
        String barcode     = stringArg(params, "barcode");
        String description = stringArg(params, "description");
        String price       = stringArg(params, "price");
        // Kept as a string here; the sdk path passes it on raw, while the other paths parse it
        // themselves.
        String printCountS = params.argument("printCount"); if (printCountS == null) printCountS = "1";
        String type        = params.argument("ticketType"); if (type == null) type = "small";
        String sku         = stringArg(params, "supplierCode");

        // Returns before any logging or drawing, so a request made during a connect attempt prints
        // nothing.
        if (p.pending) { p.lastMessage = "Connecting please wait"; return; }

        // A price with a leading "$" goes through the price helper; others are used as-is.
        if (price.startsWith("$")) {
            price = LabelFormatter.INSTANCE.formatPrice(price);
        }
        // Any type other than "small" in any letter case, such as "big" or "medium", takes the
        // big-label path.
        boolean isSmall = type.equalsIgnoreCase("small");

        // Route name for the log, chosen by link mode and label size.
        final String route = switch (p.connectionMode) {
            // Used only in the log line; the actual dispatch is the second switch inside the try.
            case "sdk"       -> isSmall ? "printSmallTsplSdk"    : "printBigTsplSdk";
            case "zp"        -> isSmall ? "printSmallZp"         : "printBigZp";
            case "tspl_raw"  -> isSmall ? "printSmallTsplCommands" : "printBigTsplCommands";
            case "cpcl_raw"  -> isSmall ? "printSmallCpclCommands" : "printBigCpclCommands";
            default          -> "NONE";
        };
        // The fixed layout text at the end is only logged and is not read by any drawing call
        // here.
        Log.i("AriaLabelPrinter", "printLabel: ticketType=" + type + " isSmall=" + isSmall
            + " linkMode=" + p.connectionMode + " route=" + route
            + " lastConnectModel=" + p.printerModel
            + " device=" + p.deviceName
            + " ble=" + p.address
            + " barcode=" + barcode
            + " sku=" + sku
            + " overrides=" + (overrides == null ? 0 : overrides.size())
            + " build=xamarin-match-v3 order=bar,digits,price,desc+sku page=406x203 bar=(60,12,h=50) digits=(100,66) price=(100,92) desc=(20,150)");
        // Any exception thrown by the drawing, write or connect calls is caught below. The method
        // then still returns, with the exception message, or "Print failed" when it has
        // none, in lastMessage.
        try {
            switch (p.connectionMode) {
                case "sdk" -> {
                    // Read once into a local so the null check and the later writes use the same
                    // sink.
                    ByteSink st = p.sdkStream;
                    if (st != null && p.connected) {
                        if (isSmall) BluetoothPrinterPlugin.Companion.printSdkTsplSmallLabel(st, barcode, description, price, sku, printCountS, overrides);
                        else         BluetoothPrinterPlugin.Companion.printSdkTsplBigLabel(st, barcode, description, price, sku, printCountS, overrides);
                        // Trailing GS V B 0 command; a failure here is ignored.
                        try { st.write(new byte[]{29, 86, 66, 0}); } catch (Exception ignored) {}
                        p.lastMessage = "Done!";
                    } else { p.lastMessage = "Printer not connected"; }
                }
                case "zp" -> {
                    final BluetoothPrinter zp = p.sdkPrinter;
                    if (zp == null) {
                        android.util.Log.e("AriaLabelPrinter", "printLabel: linkMode=zp but zpSDK is null");
                        p.lastMessage = "Printer not connected";
                    } else {
                        // Each copy connects, draws, prints and checks the printer status.
                        Integer parsedCount = StringsKt.toIntOrNull(printCountS);
                        // A count such as "abc" gives null and falls back to 1, while "3" gives
                        // three passes; "0" or a negative number runs no pass and leaves
                        // lastMessage unchanged.
                        int copies = parsedCount != null ? parsedCount : 1;
                        for (; copies > 0; copies--) {
                            // A null address is sent to connect as an empty string.
                            String addrStr = p.address != null ? p.address : "";
                            if (!zp.connect(addrStr)) {
                                android.util.Log.w("AriaLabelPrinter",
                                    "printLabel: zp.connect failed addr=" + p.address + " ticketType=" + type);
                                p.lastMessage = "Cannot connect to printer";
                                // Copies already printed in earlier passes stay printed; only the
                                // remaining ones are skipped.
                                break;
                            } else {
                                if (isSmall) {
                                    android.util.Log.i("AriaLabelPrinter", "ZP calling printSmallZp \u2014 " + "build=xamarin-match-v3 order=bar,digits,price,desc+sku page=406x203 bar=(60,12,h=50) digits=(100,66) price=(100,92) desc=(20,150)");
                                    BluetoothPrinterPlugin.Companion.printSmallZp(zp, barcode, description, price, sku, overrides);
                                } else {
                                    android.util.Log.i("AriaLabelPrinter", "ZP calling printBigZp");
                                    BluetoothPrinterPlugin.Companion.printBigZp(zp, barcode, description, price, sku, overrides);
                                }
                                // Printing, and the status write and read that follow, go through
                                // static members of BluetoothPrinter rather than the zp instance.
                                BluetoothPrinter.print();
                                // Status query; a valid reply is 0x1D 0x99 <flags> 0xFF.
                                byte[] statusReq = new byte[]{0x1D, (byte)0x99, (byte)0x00, (byte)0x00};
                                // A failed write is ignored, and the poll below then decides the
                                // state.
                                try { BluetoothPrinter.outputStream.write(statusReq, 0, 4); }
                                catch (IOException ignored) {}
                                // Poll for response (up to 8s, 5ms intervals)
                                byte[] resp = new byte[4];
                                int state = -1; // 0=ok, 1=out_of_paper, 2=cover_open, -1=no valid reply
                                for (int i = 0; i < 1600; i++) {
                                    try {
                                        // Reads only once four bytes are waiting, so a short reply
                                        // keeps polling until 1600 tries have passed.
                                        if (BluetoothPrinter.inputStream.available() >= 4) {
                                            BluetoothPrinter.inputStream.read(resp, 0, 4);
                                            // Any four bytes that fail this pattern still end the
                                            // poll, and state stays -1.
                                            if (resp[0] == 0x1D && resp[1] == (byte)0x99 && resp[3] == (byte)0xFF) {
                                                state = 0;
                                                if ((resp[2] & 0x01) != 0) state = 1;
                                                // Bit 0x02 is checked last, so flags 0x03 give state
                                                // 2 and the message "Please close printer cover",
                                                // not the paper message.
                                                if ((resp[2] & 0x02) != 0) state = 2;
                                            }
                                            break;
                                        } else {
                                            // An interrupt ends polling early with state -1.
                                            try { Thread.sleep(5); } catch (InterruptedException ignored) { break; }
                                        }
                                    } catch (IOException ignored) { break; }
                                }
                                // Every outcome closes the socket, so the next copy's connect call
                                // opens a new link.
                                switch (state) {
                                    case 0 -> {
                                        p.lastMessage = "Done!";
                                        try { BluetoothPrinter.socket.close(); } catch (IOException ignored) {}
                                    }
                                    case 1 -> {
                                        p.lastMessage = "Printer out of paper";
                                        try { BluetoothPrinter.socket.close(); } catch (IOException ignored) {}
                                    }
                                    case 2 -> {
                                        p.lastMessage = "Please close printer cover";
                                        try { BluetoothPrinter.socket.close(); } catch (IOException ignored) {}
                                    }
                                    default -> {
                                        p.lastMessage = "Something wrong with printer try reboot";
                                        try { BluetoothPrinter.socket.close(); } catch (IOException ignored) {}
                                    }
                                }
                                // Any printer error stops the remaining copies.
                                if (state != 0) break;
                            }
                        }
                    }
                }
                case "tspl_raw" ->
                    {
                        // This return inside the try leaves the failure message in place and skips
                        // the log and "Done!" below.
                        if (!p.ensureConnected()) { p.lastMessage = "Cannot connect to printer. Check Bluetooth pairing and power."; return; }
                        Integer parsedCount = StringsKt.toIntOrNull(printCountS);
                        // The parsed count goes back out as a string, so "abc" reaches the TSPL
                        // builder as "1".
                        int copies = parsedCount != null ? parsedCount : 1;
                        if (isSmall) p.printTsplSmallLabel(barcode, description, price, sku, String.valueOf(copies), overrides);
                        else         p.printTsplBigLabel(barcode, description, price, sku, String.valueOf(copies), overrides);
                        android.util.Log.i("AriaLabelPrinter", "TSPL print OK (" + type + ") barcode=" + barcode);
                        p.lastMessage = "Done!";
                    }
                case "cpcl_raw" ->
                    {
                        if (!p.ensureConnected()) { p.lastMessage = "Cannot connect to printer. Check Bluetooth pairing and power."; return; }
                        Integer parsedCount = StringsKt.toIntOrNull(printCountS);
                        int copies = parsedCount != null ? parsedCount : 1;
                        if (isSmall) {
                            // The small label is built as a list of CPCL command lines, logged
                            // joined by newlines, and then written by the plugin.
                            ArrayList cpclSmall = CompatUtils.buildCpclSmallLabel(barcode, description, price, sku, String.valueOf(copies), overrides);
                            android.util.Log.i("AriaLabelPrinter", "CPCL small job:\n" + String.join("\n", cpclSmall));
                            p.writeCpclLines(cpclSmall);
                        } else {
                            // In cpcl_raw mode only small labels are built as CPCL lines; big
                            // labels go through printCpclBigLabel.
                            p.printCpclBigLabel(barcode, description, price, sku, String.valueOf(copies), overrides);
                        }
                        android.util.Log.i("AriaLabelPrinter", "CPCL print OK (" + type + ") barcode=" + barcode);
                        p.lastMessage = "Done!";
                    }
                // Reached when connectionMode matches none of the four modes, the same case the
                // route log shows as "NONE".
                default -> {
                    android.util.Log.e("AriaLabelPrinter", "printLabel: no linkMode (connect in Settings). lastModel=".concat(p.printerModel));
                    p.lastMessage = "No printer driver active. Connect in Settings first.";
                }
            }
        } catch (Exception e) {
            // A zp copy whose drawing or printing throws after connect still closes its socket.
            if ("zp".equals(p.connectionMode) && BluetoothPrinter.socket != null) {
                // Close errors are ignored so that the original exception's message is still what
                // gets reported.
                try { BluetoothPrinter.socket.close(); } catch (IOException ignored) {}
            }
            android.util.Log.e("AriaLabelPrinter", "printLabel failed: " + e.getMessage(), e);
            p.lastMessage = e.getMessage() != null ? e.getMessage() : "Print failed";
        }
   }

   /**
    * A missing or null argument comes back as "", so later calls such as price.startsWith never
    * see null.
    */
   private static String stringArg(MethodCall call, String key) {
        String v = call.argument(key);
        return v != null ? v : "";
   }
}
