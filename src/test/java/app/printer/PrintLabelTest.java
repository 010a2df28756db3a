package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.regex.Pattern;

import printerstub.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrintLabelTest {
    /**
     * The setup lines that follow SIZE in every TSPL label these tests expect, in this order.
     */
    private static final String TSPL_SETUP = "DIRECTION 0,0\r\nREFERENCE 0,0\r\nOFFSET 0 mm\r\nSET PEEL OFF\r\n"
        + "SET CUTTER OFF\r\nSET PARTIAL_CUTTER OFF\r\nSET TEAR ON\r\nCLS\r\n";
    /**
     * The bytes zp mode sends after each page; counting them counts the pages sent.
     */
    private static final String STATUS_QUERY = "\u001D\u0099\0\0";

    private final PluginHarness host = new PluginHarness();

    private String print(String type, String price, String copies, Map<String, Object> overrides) {
        return host.print("barcode", "123456", "description", "Green \"apples\"", "price", price, "printCount", copies,
            "ticketType", type, "supplierCode", " SUP1 ", "layoutOverrides", overrides);
    }

    private static int occurrences(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts. "abab" split on "b" gives three pieces, which is 2 matches. Pattern.quote makes
        // the part literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void tsplRawSmallLabel() {
        host.start("Shop", "tspl_raw");
        // "$4.5" prints as "4.50". smallPriceY 100 moves only the price line, the SKU comes out
        // trimmed, and copies "2" ends the label with PRINT 1,2.
        assertEquals("Done!", print("small", "$4.5", "2", Map.of("smallPriceY", 100)));
        assertEquals("SIZE 43 mm,22 mm\r\n" + TSPL_SETUP
            + "BARCODE 395,8,\"128\",38,0,180,2,2,\"123456\"\r\n"
            + "TEXT 245,76,\"ROMAN.TTF\",180,2,2,\"123456\"\r\n"
            + "TEXT 195,100,\"ROMAN.TTF\",180,2,4,\"4.50\"\r\n"
            + "TEXT 395,180,\"ROMAN.TTF\",180,1,1,\"SUP1  GREEN 'APPLES'\"\r\n"
            + "PRINT 1,2\r\n", host.received("PRINT 1,2\r\n"));
    }

    @Test
    public void tsplRawBigLabel() {
        host.start("Shop", "tspl_raw");
        // "BIG" is matched regardless of case. Copies "x" gives PRINT 1,1. The description keeps
        // its case with double quotes turned to single, and the price prints as a "$" text and an
        // unpadded "7".
        assertEquals("Done!", print("BIG", "7", "x", Map.of("bigPriceX", 200, "bigSkuY", 150)));
        assertEquals("SIZE 75 mm,25 mm\r\n" + TSPL_SETUP
            + "BARCODE 570,125,\"128\",100,0,180,2,2,\"123456\"\r\n"
            + "TEXT 570,165,\"ROMAN.TTF\",180,1,2,\"Green 'apples'\"\r\n"
            + "TEXT 280,75,\"ROMAN.TTF\",180,3,6,\"$\"\r\n"
            + "TEXT 200,125,\"ROMAN.TTF\",180,3,6,\"7\"\r\n"
            + "TEXT 280,150,\"ROMAN.TTF\",180,1,1,\"SUP1\"\r\n"
            + "PRINT 1,1\r\n", host.received("PRINT 1,1\r\n"));
    }

    @Test
    public void sdkSmallLabel() {
        host.start("Back", "K329");
        assertEquals("Done!", print("small", "3", "2", null));
        // In sdk mode more bytes follow PRINT, so the wait needs the full ending before it checks
        // the prefix.
        String out = host.received("PRINT 1,2\r\n\u001DVB\0");
        assertTrue(out.startsWith("SIZE 43 mm,22 mm\r\n" + TSPL_SETUP + "BARCODE 395,8,\"128\",38,0,180,2,2,\"123456\"\r\n"));
    }

    @Test
    public void sdkBigLabel() {
        host.start("Back", "K329");
        assertEquals("Done!", print("big", "3", "4", null));
        String out = host.received("PRINT 1,4\r\n\u001DVB\0");
        assertTrue(out.startsWith("SIZE 75 mm,25 mm\r\n" + TSPL_SETUP));
        // Without a bigSkuY override, the SKU line sits at y 185.
        assertTrue(out.contains("TEXT 280,185,\"ROMAN.TTF\",180,1,1,\"SUP1\"\r\n"));
    }

    @Test
    public void cpclRawSmallLabel() {
        host.start("Back", "cpcl_raw");
        // "$ 4.5" loses the "$" and then the inner space, giving $4.50. smallDescX 30 moves only
        // the description, which is upper-cased with its double quotes kept.
        assertEquals("Done!", print("small", "$ 4.5", "2", Map.of("smallDescX", 30)));
        assertEquals("! 0 200 200 203 2\r\nPAGE-WIDTH 406\r\nBARCODE 128 1 2 50 60 12 123456\r\n"
            + "TEXT 2 0 100 66 123456\r\nTEXT 4 0 100 92 $4.50\r\nTEXT 2 0 30 150 SUP1  GREEN \"APPLES\"\r\nPRINT\r\n",
            host.received("PRINT\r\n"));
    }

    @Test
    public void cpclRawBigLabel() {
        host.start("Back", "cpcl_raw");
        // bigDescY moves only the description line and bigSkuFont only the SKU's font. The price
        // "12" prints as 12.00 between SETBOLD lines.
        assertEquals("Done!", print("big", "12", "1", Map.of("bigDescY", 25, "bigSkuFont", 2)));
        assertEquals("! 0 200 200 240 1\r\nPAGE-WIDTH 750\r\nTEXT 3 0 10 25 GREEN \"APPLES\"\r\n"
            + "BARCODE 128 1 2 80 10 75 123456\r\nTEXT 3 0 10 165 123456\r\nSETBOLD 1\r\nTEXT 6 0 280 95 $\r\n"
            + "TEXT 7 0 310 75 12.00\r\nSETBOLD 0\r\nTEXT 2 0 10 210 SUP1\r\nPRINT\r\n", host.received("PRINT\r\n"));
    }

    @Test
    public void zpSmallLabelPrintsOnePagePerCopy() {
        host.start("Shop", "CMX8008");
        assertEquals("Done!", print("small", "4.5", "2", null));
        // Two copies give two status queries. Each copy is a page with its own one-copy header,
        // which is why the header is counted twice.
        PluginHarness.await(() -> occurrences(host.received(""), STATUS_QUERY) == 2);
        String out = host.received("");
        assertEquals(2, occurrences(out, "! 0 200 200 203 1\r\nPAGE-WIDTH 406 \r\n"));
        assertTrue(out.contains("T 24 0 100 92 $4.50\r\n"));
    }

    @Test
    public void zpBigLabel() {
        host.start("Shop", "CMX8008");
        assertEquals("Done!", print("big", "4.5", "1", Map.of("bigPriceY", 80)));
        String out = host.received("PRINT\r\n" + STATUS_QUERY);
        assertTrue(out.startsWith("! 0 200 200 240 1\r\nPAGE-WIDTH 750 \r\n"));
        assertTrue(out.contains("SETMAG 4 4\r\nSETBOLD 1\r\nT 32 0 310 80 4.50\r\n"));
        assertTrue(out.contains("BARCODE 128 1 1 80 10 75 123456\r\n"));
    }

    @Test
    public void zpReportsThePrinterStatusAndStopsOnAnError() throws Exception {
        host.start("Shop", "CMX8008");
        PrinterStandIn.answerStatus(PrinterStandIn.OUT_OF_PAPER);
        // Out of paper stops after the first of three copies, so after a pause only one status
        // query has been sent.
        assertEquals("Printer out of paper", print("small", "1", "3", null));
        Thread.sleep(500);
        assertEquals(1, occurrences(host.received(STATUS_QUERY), STATUS_QUERY));
        // With both flags set, the cover message wins over out of paper.
        PrinterStandIn.answerStatus(PrinterStandIn.COVER_OPEN | PrinterStandIn.OUT_OF_PAPER);
        assertEquals("Please close printer cover", print("small", "1", "1", null));
        // A status answer of null gives the reboot message.
        PrinterStandIn.answerStatus(null);
        assertEquals("Something wrong with printer try reboot", print("small", "1", "1", null));
    }

    @Test
    public void zpReportsALostLinkAndClosesItsSocket() {
        host.start("Shop", "CMX8008");
        // OFF makes the connect fail and DROPS breaks the link mid-print; either way the message
        // is returned and no socket is left open.
        PrinterStandIn.link(PrinterStandIn.Link.OFF);
        assertEquals("Cannot connect to printer", print("small", "1", "1", null));
        assertEquals(0, PrinterStandIn.openSockets());
        PrinterStandIn.link(PrinterStandIn.Link.DROPS);
        assertEquals(PrinterStandIn.LINK_DROPPED, print("small", "1", "1", null));
        assertEquals(0, PrinterStandIn.openSockets());
    }

    @Test
    public void priceAndOverrideRules() {
        host.start("Shop", "tspl_raw");
        // 150.7 is cut to x 150. "high" is not a number, so the default y 132 applies. "$Free" is
        // not a number either and prints as "Free".
        print("small", "$Free", "1", Map.of("smallPriceX", 150.7, "smallPriceY", "high"));
        assertTrue(host.received("PRINT 1,1\r\n").contains("TEXT 150,132,\"ROMAN.TTF\",180,2,4,\"Free\"\r\n"));
    }

    @Test
    public void messagesWithoutALink() {
        // Before any start, no mode is active, so the driver message comes back.
        assertEquals("No printer driver active. Connect in Settings first.", print("small", "1", "1", null));
        // The long sleep keeps the retry loop between attempts, so the next print sees the connect
        // still pending.
        host.call("start", "name", "Nobody", "model", "K329", "sleepTime", 5000);
        PluginHarness.await(() -> PluginHarness.NOT_FOUND.equals(host.call("getLastPrintMessage")));
        assertEquals("Connecting please wait", print("small", "1", "1", null));
        host.call("cancel");
        // The name never paired, so connected stayed false through cancel.
        assertFalse(host.plugin.connected);
    }
}
