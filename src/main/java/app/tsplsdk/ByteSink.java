/*
 * Receives a label's command bytes; a write may throw IOException.
 */
package app.tsplsdk;

import java.io.IOException;

/**
 * Where the TSPL SDK routines send a label's command bytes.
 */
public interface ByteSink {
    void write(byte[] data) throws IOException;
}
