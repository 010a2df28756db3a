/*
 * Builds a text-command label page in a shared static buffer and sends it over a Bluetooth RFCOMM
 * socket. The expected order is: connect opens the socket and streams, beginPage resets the buffer
 * and sets the page size, addText and addBarcode queue items, and print turns the queued items
 * into command lines and writes them. All connection and page state lives in static fields, so
 * every instance and caller shares one connection and one page.
 */
package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

public final class BluetoothPrinter {
    /**
     * The service record UUID passed to createRfcommSocketToServiceRecord in connect; it belongs
     * to each instance, while the socket it produces is stored statically.
     */
    public UUID uuid;
    public static BluetoothDevice device;
    public static BluetoothAdapter adapter;
    public static BluetoothSocket socket;


    public static OutputStream outputStream;

    public static InputStream inputStream;

    /**
     * The single page buffer that every caller shares; its two 200 KiB arrays cap one page's
     * command bytes, and an append past that throws an IndexOutOfBoundsException from
     * System.arraycopy.
     */
    public final static PrintBuffer buffer;

    static {

        buffer = new PrintBuffer();
        buffer.outBuffer = new byte[200 * 1024];
        buffer.outLength =0 ;
        buffer.dataBuffer = new byte[200 * 1024];
        buffer.dataLength = 0;
        buffer.qrCodes = new ArrayList();
        buffer.barcodes = new ArrayList();
        buffer.lines = new ArrayList();
        buffer.images = new ArrayList();
        buffer.rectangles = new ArrayList();
        buffer.texts = new ArrayList();
    }

    /**
     * Only queues the item; nothing is encoded until print, which is where fontSize and bold are
     * interpreted.
     */
    public static void addText(int x, int y, int fontSize, int bold, String text) {
        PrintBuffer printBuffer = buffer;

        TextItem item = new TextItem();
        item.text = text;
        item.posX = x;
        item.posY = y;
        item.fontSize = fontSize;
        item.bold = bold;
        printBuffer.texts.add(item);


    }

    /**
     * Queues a barcode with the symbology fixed to 128; the height and position go unchanged into
     * the BARCODE line at print.
     */
    public static void addBarcode(int x, int y, int height, String data) {
        PrintBuffer printBuffer = buffer;

        BarcodeItem item = new BarcodeItem();
        item.data = data;
        item.symbology = "128";
        item.posX = x;
        item.posY = y;
        item.height = height;
        printBuffer.barcodes.add(item);

    }

    /**
     * Emits all texts, then all barcodes, between a page header and a PRINT footer. Needs connect
     * to have set outputStream first, or write throws NullPointerException; a failed write throws
     * IOException.
     */
    public static void print() throws IOException {
        PrintBuffer printBuffer = buffer;
        int i;
        // Lines, rectangles, images and QR codes have no printable element type; any queued entry fails the cast.
        if (printBuffer.lines.size() > 0) {
            throw new ClassCastException();
        }

        for (i = 0; i < printBuffer.texts.size(); ++i) {
            TextItem item = (TextItem) printBuffer.texts.get(i);

            int x = item.posX;
            int y = item.posY;
            String text = item.text;
            int fontSize = item.fontSize;
            int bold = item.bold;
            // 24 is the fallback font, so any fontSize outside 1 to 7 prints with font 24 and no
            // magnification.
            byte size = 24;

            // 不使用下划线
            String underline = "UNDERLINE OFF\r\n";
            printBuffer.append(underline.getBytes());

            if (fontSize == 1) {
                size = 55;
            }

            if (fontSize == 2) {
                size = 24;
            }

            if (fontSize == 3) {
                size = 56;
            }

            // Sizes 4 to 7 also emit SETMAG; the SETMAG 0 0 appended after each text resets it, so
            // magnification never carries over to the next item.
            if (fontSize == 4) {
                printBuffer.append(String.format("SETMAG %d %d\r\n", 2, 2).getBytes());
                size = 24;
            }

            if (fontSize == 5) {
                printBuffer.append(String.format("SETMAG %d %d\r\n", 2, 2).getBytes());
                size = 56;
            }

            if (fontSize == 6) {
                printBuffer.append(String.format("SETMAG %d %d\r\n", 3, 3).getBytes());
                size = 24;
            }

            if (fontSize == 7) {
                printBuffer.append(String.format("SETMAG %d %d\r\n", 4, 4).getBytes());
                size = 32;
            }

            if (bold == 1) {
                printBuffer.append("SETBOLD 1\r\n".getBytes());
            } else {
                printBuffer.append("SETBOLD 0\r\n".getBytes());
            }

            // Example: fontSize 5, bold 1, x 10, y 20 and text A yield UNDERLINE OFF, SETMAG 2 2,
            // SETBOLD 1, then T 56 0 10 20 A; size is a byte formatted with %s, so it appears as
            // its number.
            String printStr = String.format("%s %s %s %d %d %s\r\n", "T", size, 0, x, y, text);
            byte[] textBytes = null;

            // Only the T line is GBK-encoded, while the other commands use the default charset; if
            // GBK is unavailable the text line is silently skipped but the SETMAG reset is still
            // appended.
            try {
                textBytes = printStr.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
            }

            if (textBytes != null) {
                printBuffer.append(textBytes);
            }
            printBuffer.append("SETMAG 0 0 \r\n".getBytes());
        }

        if (printBuffer.rectangles.size() > 0) {
            throw new ClassCastException();
        }

        if (printBuffer.images.size() > 0) {
            throw new ClassCastException();
        }

        if (printBuffer.barcodes.size() > 0) {
            for (i = 0; i < printBuffer.barcodes.size(); ++i) {
                BarcodeItem item = (BarcodeItem) printBuffer.barcodes.get(i);
                String symbology = item.symbology;
                String data = item.data;
                int x = item.posX;
                int y = item.posY;
                int height = item.height;
                String command;

                command = "BARCODE";
                int ratio = 1;
                int width = 1;

                // Example: height 50, x 10, y 100 and data 123 produce BARCODE 128 1 1 50 10 100
                // 123; width and ratio are always 1.
                String barcodeStr = String.format("%s %s %d %d %d %d %d %s\r\n", command, symbology,  width, ratio, height, x, y, data);
                printBuffer.append(barcodeStr.getBytes());
            }
        }

        if (printBuffer.qrCodes.size() > 0) {
            throw new ClassCastException();
        }

        byte[] out;
        out = printBuffer.outBuffer;
        // The header is built only here, from the size beginPage stored; beginPage(576, 400) gives
        // "! 0 200 200 400 1" then "PAGE-WIDTH 576 ".
        printBuffer.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\n", printBuffer.pageHeight, printBuffer.pageWidth);

        printBuffer.footer = "PRINT\r\n";

        // The lengths come from String.length, which equals the byte count as long as the header
        // and footer stay single-byte ASCII, as these formats are.
        printBuffer.outLength = printBuffer.header.length() + printBuffer.dataLength + printBuffer.footer.length();
        System.arraycopy(printBuffer.header.getBytes(), 0, out, 0, printBuffer.header.length());
        i = printBuffer.header.length();
        System.arraycopy(printBuffer.dataBuffer, 0, out, i, printBuffer.dataLength);
        i += printBuffer.dataLength;
        System.arraycopy(printBuffer.footer.getBytes(), 0, out, i, printBuffer.footer.length());

        // dataLength is reset before the write, so the page bytes are discarded even if write
        // throws; the item lists are not cleared, so a later print without beginPage re-encodes
        // and resends the same items.
        printBuffer.dataLength = 0;
        i = printBuffer.outLength;
        outputStream.write(out, 0, i);

    }

    /**
     * Run this before adding items for a new page: it empties every item list and the data buffer,
     * and the stored size is used only when print builds the header.
     */
    public static void beginPage(int width, int height) {
        PrintBuffer printBuffer = buffer;
        printBuffer.dataLength = 0;
        printBuffer.texts.clear();
        printBuffer.rectangles.clear();
        printBuffer.images.clear();
        printBuffer.barcodes.clear();
        printBuffer.lines.clear();
        printBuffer.qrCodes.clear();
        printBuffer.pageWidth = width;
        printBuffer.pageHeight = height;
    }

    /**
     * Returns false for an empty address, no default adapter, a disabled adapter, or any socket or
     * stream failure; on true, the static socket and both streams refer to the new connection.
     */
    public final boolean connect(String address) {
        if (!"".equals(address)) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }

            device = adapter.getRemoteDevice(address);
            if (device == null) {
                return false;
            }

            Log.e("a", "SPPOpen");
            if (adapter.isEnabled()) {
                // Discovery is cancelled before connecting because an ongoing Android discovery
                // scan slows connection attempts.
                adapter.cancelDiscovery();

                // The previous connection's socket is closed before the static field takes a new one.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }

                try {
                    socket = device.createRfcommSocketToServiceRecord(this.uuid);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                try {
                    socket.connect();
                } catch (IOException e) {
                    // A failed connect closes the socket, but the static field keeps the closed
                    // socket until the next connect replaces it.
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }

                    return false;
                }

                try {
                    outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }

                    return false;
                }

                try {
                    inputStream = socket.getInputStream();
                } catch (IOException e) {
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }

                    return false;
                }

                try {
                    // A short pause before reporting success; an interrupt is swallowed, and
                    // because sleep clears the thread's interrupt flag when it throws, the flag
                    // stays cleared.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }

                Log.e("a", "SPPOpen OK");
                return true;
            }
        }

        return false;
    }
}
