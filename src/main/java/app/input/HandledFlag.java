/*
 * A mutable holder for a single public boolean, false until something sets it.
 */
package app.input;

public final class HandledFlag {
    public boolean handled;
}
