/*
 * A mutable record of one queued text: string, position, font size code and bold flag.
 */
package app.printer2;

public final class TextItem {
    public String text;

    public int posX;

    public int posY;
    public int fontSize;
    public int bold;
}
