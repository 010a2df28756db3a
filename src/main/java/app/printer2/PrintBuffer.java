/*
 * Holds one page: raw ArrayList item queues, a data buffer that append fills with command bytes,
 * and an out buffer where print joins the header, data and footer.
 */
package app.printer2;

import java.util.ArrayList;

public final class PrintBuffer {
    public byte[] dataBuffer;

    public int dataLength;

    public byte[] outBuffer;

    public int outLength;

    public int pageWidth;

    public int pageHeight;

    public ArrayList texts;
    public ArrayList rectangles;
    public ArrayList images;
    public ArrayList lines;
    public ArrayList barcodes;
    public ArrayList qrCodes;

    static private final ArrayList emptyArrayList = new ArrayList();

    public String header;
    public String footer;

    /**
     * Copies data at dataLength and advances it by data.length; null data throws
     * NullPointerException.
     */
    public final void append(byte[] data) {
        System.arraycopy(data, 0, dataBuffer, dataLength, data.length);
        dataLength += data.length;
    }
}
