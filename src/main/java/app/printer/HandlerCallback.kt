/*
 * The callback for the plug-in's main-thread Handler; returning false leaves every message to the
 * Handler's own handling.
 */
package app.printer

import android.os.Handler
import android.os.Message

/**
 * The callback of the plug-in's main-thread Handler. No message is sent to it yet, so it returns
 * false and leaves each message to the Handler's own handling.
 */
class HandlerCallback(val plugin: BluetoothPrinterPlugin) : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean = false
}
