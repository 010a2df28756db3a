/*
 * A mutable record of one queued barcode: data, symbology, position and height.
 */
package app.printer2;

public final class BarcodeItem {
    public String data;
    public String symbology;
    public int posX;
    public int posY;
    public int height;
}
