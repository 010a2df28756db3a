// Part of the printer stand-in (see PrinterStandIn): a shadow of BluetoothDevice that hands out a
// fresh RFCOMM socket for each connect, where Robolectric's own hands out one shared socket.
package printerstub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // The uuid is ignored; Android's own socket connects to the service it names.
        return PrinterStandIn.openSocket();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return PrinterStandIn.openSocket();
    }
}
