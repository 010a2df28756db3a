// Part of the printer stand-in (see PrinterStandIn): a shadow of BluetoothSocket whose connect
// fails while the printer is off, whose writes fail when the link drops, and which knows if it
// was closed.
package printerstub;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowPrinterSocket extends ShadowBluetoothSocket {
    private volatile boolean closed;

    boolean isClosed() {
        return closed;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (PrinterStandIn.link == PrinterStandIn.Link.OFF) throw new IOException("read failed, socket might closed or timeout");
        super.connect();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        if (PrinterStandIn.link != PrinterStandIn.Link.DROPS) return super.getOutputStream();
        // Bytes written while the link drops never reach the sink, so the transcript gets none of
        // them.
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException(PrinterStandIn.LINK_DROPPED);
            }
        };
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        super.close();
    }
}
