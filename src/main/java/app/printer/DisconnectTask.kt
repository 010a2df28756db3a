/*
 * The body of disconnect's thread. It closes the plug-in's streams and the shared socket, ignoring
 * a failing close, then clears the link objects and flags and sets the mode to none.
 */
package app.printer

import app.printer2.BluetoothPrinter

/**
 * The body of the thread that `disconnect` runs: closes every link and forgets the link mode.
 */
class DisconnectTask(private val plugin: BluetoothPrinterPlugin) : Runnable {

    override fun run() {
        plugin.closeStreams()
        try { BluetoothPrinter.socket?.close() } catch (_: Exception) {}
        plugin.sdkStream = null
        plugin.sdkPrinter = null
        plugin.connected = false
        plugin.pending = false
        plugin.connectionMode = "none"
    }
}
