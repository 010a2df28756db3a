// Stand-in for a Bluetooth label printer (a device is not rebuilt here), on Robolectric's
// Bluetooth shadows: the adapter is on and printers are paired by name and address; each connect
// gets a fresh RFCOMM socket (ShadowPrinterDevice, ShadowPrinterSocket); all that any socket receives
// goes into one transcript; the status query 1D 99 00 00 is answered 1D 99 <flags> FF, or not at all
// when told so; the printer can be off (connect fails) or drop the link (writes fail).
package printerstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PrinterStandIn {
    public static final int READY = 0;
    public static final int OUT_OF_PAPER = 1;
    public static final int COVER_OPEN = 2;
    /** The message of a write on a dropped link. */
    public static final String LINK_DROPPED = "Broken pipe";

    public enum Link { ON, OFF, DROPS }

    private static final byte[] STATUS_QUERY = {0x1D, (byte) 0x99, 0x00, 0x00};
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    // The flags of the next status answers; null answers nothing.
    private static volatile Integer statusFlags = READY;
    static volatile Link link = Link.ON;
    private static final List<ShadowPrinterSocket> sockets = new ArrayList<>();

    private PrinterStandIn() {}

    /** Turns the adapter on and pairs a printer with this name and address. */
    public static void pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
    }

    /** Sets the flags of the next status answers; null makes the printer answer nothing. */
    public static void answerStatus(Integer flags) {
        statusFlags = flags;
    }

    /** ON, OFF (connects fail) or DROPS (connects work, writes on their sockets fail). */
    public static void link(Link state) {
        link = state;
    }

    /** How many sockets opened since the last reset are not closed. */
    public static int openSockets() {
        synchronized (sockets) {
            return (int) sockets.stream().filter(socket -> !socket.isClosed()).count();
        }
    }

    /** The bytes received since the last call. */
    public static byte[] takeReceived() {
        synchronized (received) {
            byte[] bytes = received.toByteArray();
            received.reset();
            return bytes;
        }
    }

    /** Forgets what was received and the sockets, turns the printer on and answers ready again. */
    public static void reset() {
        takeReceived();
        statusFlags = READY;
        link = Link.ON;
        synchronized (sockets) {
            sockets.clear();
        }
    }

    /** A new socket to the printer, served by its own thread until it is closed. */
    static BluetoothSocket openSocket() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowPrinterSocket shadow = Shadow.extract(socket);
        synchronized (sockets) {
            sockets.add(shadow);
        }
        Thread thread = new Thread(() -> serve(shadow), "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private static void serve(ShadowPrinterSocket shadow) {
        InputStream in = shadow.getOutputStreamSink();
        int matched = 0;
        try {
            while (true) {
                boolean closed = shadow.isClosed();
                // Only what is there is read: the pipe throws when its writer thread has ended.
                while (in.available() > 0) {
                    int b = in.read();
                    // Every socket writes into this one transcript, so bytes from sockets open at
                    // the same time interleave rather than stay per connection.
                    synchronized (received) {
                        received.write(b);
                    }
                    // Each serving thread tracks its own match, so a status query split across two
                    // sockets is never answered.
                    matched = (byte) b == STATUS_QUERY[matched] ? matched + 1 : (b == 0x1D ? 1 : 0);
                    if (matched == STATUS_QUERY.length) {
                        matched = 0;
                        Integer flags = statusFlags;
                        if (flags != null) {
                            // Only the low eight bits of the flags are sent, so 0x101 answers the
                            // same as OUT_OF_PAPER.
                            shadow.getInputStreamFeeder().write(new byte[] {0x1D, (byte) 0x99, flags.byteValue(), (byte) 0xFF});
                            shadow.getInputStreamFeeder().flush();
                        }
                    }
                }
                // Closed is read before draining, so bytes written just before close still reach
                // the transcript before the thread ends.
                if (closed) return;
                Thread.sleep(2);
            }
        } catch (IOException | InterruptedException e) {
            // The socket's pipes are gone: nothing more to serve.
        }
    }
}
