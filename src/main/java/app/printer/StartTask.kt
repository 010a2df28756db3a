/*
 * Runs on start's thread. It maps the model string to a link mode and stores it on the plug-in. It
 * then tries to reach the bonded device called name every sleepMs milliseconds while the plug-in's
 * cancelled flag stays false. pending is true for the whole retry loop. connected becomes true
 * only after a successful attempt, which also resets lastMessage to "none". zp mode only checks
 * that the link opens, while the other modes keep it open for printing.
 */
package app.printer

import android.annotation.SuppressLint
import app.printer2.BluetoothPrinter
import app.tsplsdk.ByteSink

/**
 * The body of the thread that `start` runs: the model picks the link mode, then it tries to
 * connect to the paired printer named [name] until it succeeds or `cancel` stops it.
 */
class StartTask(
    private val plugin: BluetoothPrinterPlugin,
    private val name: String,
    private val model: String,
    private val sleepMs: Int,
) : Runnable {

    override fun run() {
        // The first matching branch wins: the two model markers are checked by substring before
        // the exact mode names. Any other model gives "none", and the task returns without trying
        // and with connected left false.
        val mode = when {
            model.contains("CMX8008") -> "zp"
            model.contains("K329") -> "sdk"
            model in listOf("zp", "sdk", "tspl_raw", "cpcl_raw") -> model
            else -> "none"
        }
        plugin.connectionMode = mode
        plugin.connected = false
        if (mode == "none") return
        plugin.pending = true
        // The flag is read once per attempt, so cancel takes effect after the current attempt and
        // its sleep.
        while (!plugin.cancelled.get()) {
            if (tryConnect(mode)) {
                plugin.connected = true
                plugin.pending = false
                plugin.lastMessage = "none"
                return
            }
            Thread.sleep(sleepMs.toLong())
        }
        plugin.pending = false
    }

    @SuppressLint("MissingPermission")
    private fun tryConnect(mode: String): Boolean {
        val device = BluetoothPrinterPlugin.findBondedDeviceByName(name)
        // With no bonded device of that name, the message is set and the attempt fails, so the
        // loop sleeps and retries.
        if (device == null) {
            plugin.lastMessage = "Cannot connect to printer. Check Bluetooth pairing and power."
            return false
        }
        plugin.address = device.address
        if (mode == "zp") {
            // Each printed copy connects again, so this only checks the link and closes it.
            val printer = BluetoothPrinter()
            printer.uuid = plugin.sppUuid
            if (!printer.connect(device.address)) return false
            try { BluetoothPrinter.socket?.close() } catch (_: Exception) {}
            plugin.sdkPrinter = printer
            return true
        }
        if (!plugin.connectDevice(device)) return false
        if (mode == "sdk") {
            // sdk mode wraps the plug-in's output stream in a ByteSink; with no stream the attempt
            // counts as failed.
            val out = plugin.outputStream ?: return false
            plugin.sdkStream = ByteSink { out.write(it) }
        }
        return true
    }
}
