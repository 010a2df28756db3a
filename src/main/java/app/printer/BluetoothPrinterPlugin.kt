/*
 * Bridges a Flutter MethodChannel to a Bluetooth Classic label printer. Calls arrive in
 * onMethodCall: connect, disconnect and print work is handed to task objects on new threads, while
 * status queries are answered at once from fields those tasks share (connected, connectionMode,
 * socket, lastMessage). On the socket path, connectDevice opens an RFCOMM socket and the TSPL and
 * CPCL builders stream text commands to outputStream; ensureConnected reconnects by the stored
 * address when that stream is gone. The companion object holds copies of the same layouts written
 * against a ByteSink or the BluetoothPrinter page calls, each copy with its own default
 * coordinates, so changing a layout means changing every copy that should follow.
 */
package app.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.printer2.BluetoothPrinter
import app.tsplsdk.ByteSink
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Label printer over Bluetooth Classic (SPP) for CMX8008 / K329 label printers, printing
 * TSPL or CPCL over the socket, or through a vendor printer SDK.
 *
 * Big label: SIZE 75x25mm
 * Small label: SIZE 43x22mm, barcode top, price below, description last
 */
class BluetoothPrinterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Set on attach and cleared on detach; while null, no Dart calls reach this handler.
     */
    var channel: MethodChannel? = null

    /**
     * Assigned in onAttachedToEngine, so any method that reads it (such as the permission check in
     * pairedDevices) must not run before the plugin is attached.
     */
    lateinit var appContext: Context

    @JvmField
    var pending = false

    /**
     * Set by connectDevice and used by isConnected only for the "sdk" and "zp" modes; the raw
     * socket modes ask the socket directly.
     */
    @JvmField
    var connected = false

    /**
     * Standard Serial Port Profile service UUID, passed when the insecure RFCOMM socket is
     * created.
     */
    val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Atomic so that a cancel set on the platform thread is seen by worker threads without extra
     * locking; the "start" branch clears it before each new start.
     */
    val cancelled = AtomicBoolean(false)

    /**
     * Built on the main looper, so every message sent to it is handled by HandlerCallback on the
     * main thread, whichever worker thread sends it.
     */
    val mainHandler = Handler(Looper.getMainLooper(), HandlerCallback(this))

    /**
     * Non-null only while a socket connection is open; writeTsplLine and writeCpclLines fail fast
     * when it is null.
     */
    var outputStream: OutputStream? = null
    var socket: BluetoothSocket? = null
    /**
     * Selects how isConnected judges the link: "sdk", "zp", "tspl_raw" and "cpcl_raw" are
     * recognised, and any other value, including the initial "none", reports not connected.
     */
    @JvmField
    var connectionMode: String = "none"

    /**
     * MAC address that ensureConnected uses to find the bonded device again; while null,
     * reconnecting is impossible and ensureConnected returns false.
     */
    @JvmField
    var address: String? = null

    /**
     * Sink for the companion's SDK TSPL builders; isConnected needs it non-null in "sdk" mode.
     */
    @JvmField
    var sdkStream: ByteSink? = null
    @JvmField
    var sdkPrinter: BluetoothPrinter? = null

    /**
     * Model and name from the last "start" call, kept for the worker threads to read.
     */
    @JvmField
    var printerModel: String = "(none)"
    @JvmField
    var deviceName: String = "(none)"
    /**
     * Reported to Dart through getLastPrintMessage. connectDevice resets it to "none" on success
     * and stores the exception message on failure.
     */
    @JvmField
    var lastMessage: String = "none"

    /**
     * Registers this object as the handler on CHANNEL; Dart must use the same channel name or its
     * calls are never delivered.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    /**
     * Only detaches the channel; any open socket and the field values are left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    @SuppressLint("MissingPermission")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Runs on the platform thread, so every branch that can block on Bluetooth starts a new
        // Thread and answers success(null) at once. The Dart future therefore completes before the
        // work ends; results have to be read afterwards through isConnected and
        // getLastPrintMessage.
        when (call.method) {

            "start" -> {
                // Missing name or model arguments become empty strings rather than nulls, so the
                // fields below are never null.
                val name = call.argument<String>("name") ?: ""
                val deviceModel = call.argument<String>("model") ?: ""
                // Read as Number because the Flutter codec can deliver a Dart int as either
                // Integer or Long; when the argument is absent the sleep is 250.
                val sleepMs = call.argument<Number>("sleepTime")?.toInt() ?: 250
                printerModel = deviceModel
                deviceName = name
                Log.i(TAG, "start: deviceName=$name model=$deviceModel sleepMs=$sleepMs " +
                    "CMX8008→modelCpcl K329→modelB. build=xamarin-match-v3 " +
                    "order=bar,digits,price,desc+sku page=406x203 bar=(60,12,h=50) digits=(100,66) " +
                    "price=(100,92) desc=(20,150)")
                // Cleared before the worker starts so that a cancel from an earlier run does not
                // apply to this one.
                cancelled.set(false)
                Thread(StartTask(this, name, deviceModel, sleepMs)).start()
                result.success(null)
            }

            "pairedDevices" -> {
                // From Android 12 on, reading bonded devices needs the runtime BLUETOOTH_CONNECT
                // grant, so without it the call fails with PERMISSION_DENIED instead of throwing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        result.error("PERMISSION_DENIED", "BLUETOOTH_CONNECT permission required to list paired printers", null)
                        return
                    }
                }
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // Devices without a name are listed by MAC address. A device without an adapter
                // gives an empty list, not an error.
                val names = adapter?.bondedDevices?.map { it.name ?: it.address } ?: emptyList()
                result.success(names)
            }

            "getLastPrintMessage" -> {
                result.success(lastMessage)
            }

            "disconnect" -> {
                // Disconnecting may block on socket close, so it also runs off the platform
                // thread; success only means the task was started.
                Thread(DisconnectTask(this)).start()
                result.success(null)
            }

            "isConnected" -> {
                result.success(isConnected())
            }

            "cancel" -> {
                // Only raises the shared flag; nothing is stopped here, and any running task has
                // to check cancelled itself.
                cancelled.set(true)
                result.success(null)
            }

            "printLabel" -> {
                // May be null when Dart sends no overrides. The whole MethodCall is handed to the
                // task, which reads the remaining arguments itself.
                val layoutOverrides = call.argument<Map<String, Any?>>("layoutOverrides")
                Thread(PrintLabelTask(this, call, layoutOverrides)).start()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Tries an insecure SPP socket first. If its connect throws IOException, it tries the
     * reflective channel socket from createFallbackSocket. On either success it stores the socket
     * and stream, sets connected, clears pending and resets lastMessage, then returns true. If the
     * fallback cannot be created, the first error's message is kept; if the fallback's own connect
     * throws, the outer catch stores that message instead. Blocks for the length of the connect,
     * so it should be called only from worker threads.
     */
    @SuppressLint("MissingPermission")
    fun connectDevice(device: BluetoothDevice): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter?.cancelDiscovery()
        // Drops any earlier connection first, which also leaves socket null, so the finally block
        // below closes every socket created here unless one was just stored.
        closeStreams()
        // Tracks every socket created in this call so the finally block can close the ones that
        // did not become the active connection.
        val sockets = mutableListOf<BluetoothSocket>()
        try {
            val insecureSocket = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
            sockets.add(insecureSocket)
            try {
                insecureSocket.connect()
                socket = insecureSocket
                outputStream = insecureSocket.outputStream
                connected = true
                pending = false
                lastMessage = "none"
                Log.i(TAG, "TSPL connected via SPP to ${device.name}")
                return true
            } catch (e: IOException) {
                // The failed socket is closed before the fallback connects, and close errors are
                // ignored so they cannot hide the connect error kept below.
                try { insecureSocket.close() } catch (_: Exception) {}
                // createFallbackSocket returns null instead of throwing when the reflective call
                // is unavailable, which sends control to the failure branch below.
                val fallback = createFallbackSocket(device)
                if (fallback != null) {
                    sockets.add(fallback)
                    // An IOException thrown here escapes this catch block and is handled by the
                    // outer catch, which records its message and returns false.
                    fallback.connect()
                    socket = fallback
                    outputStream = fallback.outputStream
                    connected = true
                    pending = false
                    lastMessage = "none"
                    Log.i(TAG, "TSPL connected via RFCOMM fallback to ${device.name}")
                    return true
                }
                lastMessage = e.message ?: "Bluetooth connect failed"
                connected = false
                return false
            }
        } catch (e: Exception) {
            lastMessage = e.message ?: "Bluetooth connect failed"
            connected = false
            return false
        } finally {
            // Runs on every exit path, including the success returns, and closes only sockets that
            // are not the stored connection. When connecting fails, socket is still null, so every
            // socket created here is closed.
            sockets.filter { it != socket }.forEach {
                try { it.close() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Returns true when the current socket still reports isConnected and a stream is present.
     * Otherwise it looks up the stored address among bonded devices and reconnects through
     * connectDevice. It returns false when no address is stored, no adapter exists or the device
     * is no longer bonded.
     */
    @SuppressLint("MissingPermission")
    fun ensureConnected(): Boolean {
        val out = outputStream
        val sock = socket
        if (sock != null && sock.isConnected && out != null) return true

        val macAddress = address ?: return false
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        val device = adapter.bondedDevices.find { it.address == macAddress } ?: return false
        return connectDevice(device)
    }

    /**
     * Closes the stream and then the socket, ignoring close errors so that both get a chance to
     * close, then nulls both fields. The connected flag is left as it is.
     */
    fun closeStreams() {
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        outputStream = null
        socket = null
    }

    /**
     * For the raw socket modes only the live socket is checked, so a dropped socket reads as
     * disconnected even while the connected flag is still true.
     */
    fun isConnected(): Boolean {
        return when (connectionMode) {
            "sdk" -> connected && sdkStream != null
            "zp" -> connected && sdkPrinter != null
            // Socket-based modes
            "tspl_raw", "cpcl_raw" -> {
                val sock = socket
                sock != null && sock.isConnected
            }
            else -> false
        }
    }

    /**
     * Throws IllegalStateException through error() when no stream is open, in addition to the
     * declared IOException from the write. Each command is followed by CR LF and flushed on its
     * own, so a label is sent line by line.
     */
    @Throws(IOException::class)
    fun writeTsplLine(command: String) {
        val out = outputStream ?: error("TSPL stream not open")
        val line = command.toByteArray(Charsets.UTF_8)
        out.write(line)
        // CR LF line terminator (ASCII 13, 10) after every command.
        out.write(byteArrayOf(13, 10))
        out.flush()
    }

    /**
     * Sends the whole block in one write and one flush. Example: ["A","B"] becomes "A\r\nB\r\n",
     * so the last line is terminated too.
     */
    @Throws(IOException::class)
    fun writeCpclLines(lines: List<String>) {
        val out = outputStream ?: error("CPCL stream not open")
        // The trailing terminator makes sure the final PRINT line is ended.
        val text = lines.joinToString("\r\n") + "\r\n"
        out.write(text.toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /**
     * Builds a CPCL page with the description at the top, the barcode and its digits below it, a
     * bold dollar sign and price, and an optional SKU, then ends with PRINT. Each position and
     * font is looked up from layoutOverrides by key, with the default written beside it.
     */
    @Throws(IOException::class)
    fun printCpclBigLabel(
        barcode: String,
        description: String,
        price: String,
        skuId: String,
        printCount: String,
        layoutOverrides: Map<String, Any?>?,
    ) {
        // The description is cut to 24 characters. Example: "Organic whole milk 2 litre bottle"
        // (33 chars) becomes the first 23 upper-cased characters plus ".".
        val truncatedDesc = truncateLabelText(description, 24)
        // The price is trimmed both before and after formatting, so stray spaces do not shift it
        // on the page.
        val priceFmt = LabelFormatter.formatPrice(price.trim()).trim()
        val skuFmt = skuId.trim()

        val o = LabelFormatter
        // The header reads "! 0 200 200 <height> <count>": offset 0, 200 by 200 resolution, the
        // page height, and printCount as the quantity. With the defaults and a count of "1" it is
        // "! 0 200 200 240 1".
        val lines = arrayListOf(
            "! 0 200 200 " + o.getOverride(layoutOverrides, "bigPageHeight", 240) + " " + printCount,
            "PAGE-WIDTH " + o.getOverride(layoutOverrides, "bigPageWidth", 750),
            "TEXT ${o.getOverride(layoutOverrides, "bigDescFont", 3)} 0 ${o.getOverride(layoutOverrides, "bigDescX", 10)} ${o.getOverride(layoutOverrides, "bigDescY", 20)} $truncatedDesc",
            "BARCODE 128 1 2 ${o.getOverride(layoutOverrides, "bigBarcodeHeight", 80)} ${o.getOverride(layoutOverrides, "bigBarcodeX", 10)} ${o.getOverride(layoutOverrides, "bigBarcodeY", 75)} $barcode",
            "TEXT ${o.getOverride(layoutOverrides, "bigBarcodeTextFont", 3)} 0 ${o.getOverride(layoutOverrides, "bigBarcodeTextX", 10)} ${o.getOverride(layoutOverrides, "bigBarcodeTextY", 165)} $barcode",
            "SETBOLD 1",
            "TEXT ${o.getOverride(layoutOverrides, "bigDollarFont", 6)} 0 ${o.getOverride(layoutOverrides, "bigDollarX", 280)} ${o.getOverride(layoutOverrides, "bigDollarY", 95)} \$",
            "TEXT ${o.getOverride(layoutOverrides, "bigPriceFont", 7)} 0 ${o.getOverride(layoutOverrides, "bigPriceX", 310)} ${o.getOverride(layoutOverrides, "bigPriceY", 75)} $priceFmt",
            "SETBOLD 0",
        )
        // The SKU line is added only for a non-blank SKU and has to come before PRINT, because the
        // printer ignores anything after it.
        if (!skuFmt.isBlank()) {
            lines.add(
                "TEXT ${o.getOverride(layoutOverrides, "bigSkuFont", 3)} 0 ${o.getOverride(layoutOverrides, "bigSkuX", 10)} ${o.getOverride(layoutOverrides, "bigSkuY", 210)} $skuFmt",
            )
        }
        // PRINT must be the last line of a CPCL page.
        lines.add("PRINT")
        writeCpclLines(lines)
    }

    /**
     * Sets up a 75 by 25 mm TSPL job and streams each command as it is built. Every element uses
     * rotation 180. In the slot keyed bigBarcodeText it prints the description rather than the
     * barcode digits.
     */
    @Throws(IOException::class)
    fun printTsplBigLabel(
        barcode: String,
        description: String,
        price: String,
        skuId: String,
        printCount: String,
        layoutOverrides: Map<String, Any?>?,
    ) {
        val skuFmt = skuId.trim()

        val o = LabelFormatter
        // The setup commands come before CLS, and CLS clears the image buffer before anything is
        // drawn, so nothing left from an earlier label appears.
        writeTsplLine("SIZE 75 mm,25 mm")
        writeTsplLine("DIRECTION 0,0")
        writeTsplLine("REFERENCE 0,0")
        writeTsplLine("OFFSET 0 mm")
        writeTsplLine("SET PEEL OFF")
        writeTsplLine("SET CUTTER OFF")
        writeTsplLine("SET PARTIAL_CUTTER OFF")
        writeTsplLine("SET TEAR ON")
        writeTsplLine("CLS")
        // BARCODE takes x, y, the symbology "128", the height, 0 for no human-readable line,
        // rotation 180, and narrow and wide bar widths of 2.
        writeTsplLine(
            "BARCODE ${o.getOverride(layoutOverrides, "bigBarcodeX", 570)},${o.getOverride(layoutOverrides, "bigBarcodeY", 125)},\"128\",${o.getOverride(layoutOverrides, "bigBarcodeHeight", 100)}" +
                ",0,180,2,2,\"" + "$barcode\"",
        )
        // TEXT takes x, y, the font, the rotation, then the x and y multipliers, so the font
        // override here sets the horizontal scale, with a vertical scale of 2. Double quotes in
        // the description become apostrophes so that they cannot close the TSPL string early.
        writeTsplLine(
            "TEXT ${o.getOverride(layoutOverrides, "bigBarcodeTextX", 570)},${o.getOverride(layoutOverrides, "bigBarcodeTextY", 165)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "bigBarcodeTextFont", 1)},2,\"${description.replace("\"", "'")}\"",
        )
        // The dollar sign is drawn on its own, with a vertical scale of 6 to match the price.
        writeTsplLine(
            "TEXT ${o.getOverride(layoutOverrides, "bigDollarX", 280)},${o.getOverride(layoutOverrides, "bigDollarY", 75)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "bigDollarFont", 3)}" + ",6,\"\$\"",
        )
        writeTsplLine(
            "TEXT ${o.getOverride(layoutOverrides, "bigPriceX", 240)},${o.getOverride(layoutOverrides, "bigPriceY", 125)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "bigPriceFont", 3)},6,\"$price\"",
        )
        if (!skuFmt.isBlank()) {
            writeTsplLine(
                "TEXT ${o.getOverride(layoutOverrides, "bigSkuX", 280)},${o.getOverride(layoutOverrides, "bigSkuY", 185)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "bigSkuFont", 1)},1,\"$skuFmt\"",
            )
        }

        // PRINT 1,n prints one set with printCount copies. printCount is inserted as text, so it
        // has to be a number string.
        writeTsplLine("PRINT 1,$printCount")
    }

    /**
     * Small 43 by 22 mm TSPL label: barcode, digits, price, then SKU and description together on
     * one line.
     */
    @Throws(IOException::class)
    fun printTsplSmallLabel(
        barcode: String,
        description: String,
        price: String,
        skuId: String,
        printCount: String,
        layoutOverrides: Map<String, Any?>?,
    ) {
        val skuFmt = skuId.trim()
        // Keeps the description short when a SKU shares the line, but never below 20 characters.
        // Example: a SKU of 7 characters gives 41; a SKU of 30 characters gives 18, which is
        // raised to 20; with no SKU the limit is 28.
        val maxDescLen = if (!skuFmt.isBlank()) maxOf(20, 48 - skuFmt.length) else 28
        val desc = truncateLabelText(description, maxDescLen)
        // The SKU itself is not shortened, so the combined line can run to the SKU length plus 2
        // plus maxDescLen, for example 7 + 2 + 41 = 50.
        val descCombined = if (!skuFmt.isBlank()) "$skuFmt  $desc" else desc

        val o = LabelFormatter
        writeTsplLine("SIZE 43 mm,22 mm")
        writeTsplLine("DIRECTION 0,0")
        writeTsplLine("REFERENCE 0,0")
        writeTsplLine("OFFSET 0 mm")
        writeTsplLine("SET PEEL OFF")
        writeTsplLine("SET CUTTER OFF")
        writeTsplLine("SET PARTIAL_CUTTER OFF")
        writeTsplLine("SET TEAR ON")
        writeTsplLine("CLS")
        // The barcode default sits at y 8, followed by the digits, the price and the description
        // further down the page; all of them use rotation 180 like the big layout.
        writeTsplLine(
            "BARCODE ${o.getOverride(layoutOverrides, "smallBarcodeX", 395)},${o.getOverride(layoutOverrides, "smallBarcodeY", 8)},\"128\",${o.getOverride(layoutOverrides, "smallBarcodeHeight", 38)}" +
                ",0,180,2,2,\"" + "$barcode\"",
        )
        writeTsplLine(
            "TEXT ${o.getOverride(layoutOverrides, "smallBarcodeTextX", 245)},${o.getOverride(layoutOverrides, "smallBarcodeTextY", 76)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "smallBarcodeTextFont", 2)}" + ",2,\"$barcode\"",
        )
        // The price is printed as passed in, without LabelFormatter.formatPrice, and is scaled 4
        // vertically.
        writeTsplLine(
            "TEXT ${o.getOverride(layoutOverrides, "smallPriceX", 195)},${o.getOverride(layoutOverrides, "smallPriceY", 132)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "smallPriceFont", 2)},4,\"$price\"",
        )
        // Only the combined SKU and description text has its quotes replaced; the barcode and
        // price strings are inserted unchanged.
        writeTsplLine(
            "TEXT ${o.getOverride(layoutOverrides, "smallDescX", 395)},${o.getOverride(layoutOverrides, "smallDescY", 180)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "smallDescFont", 1)},1,\"${descCombined.replace("\"", "'")}\"",
        )

        // Same PRINT form as the big label: one set, printCount copies.
        writeTsplLine("PRINT 1,$printCount")
    }

    companion object {
        private const val TAG = "DemoLabelPrinter"
        /**
         * Method channel name; the Dart side must use exactly this string.
         */
        const val CHANNEL = "bluetooth_printer"

        /**
         * Trims, upper-cases and caps the text at maxLen characters. A cut result ends in "." and
         * is exactly maxLen long. Example: " coffee beans dark roast 1kg" with maxLen 10 gives
         * "COFFEE BE.". Callers pass limits of 20 or more; a maxLen of 0 would make substring
         * throw.
         */
        fun truncateLabelText(text: String, maxLen: Int): String {
            val upper = text.trim().uppercase()
            if (upper.isEmpty()) return upper
            // Length is checked after upper-casing, which can change length for some characters,
            // so the cut uses the upper-cased text.
            if (upper.length <= maxLen) return upper
            return upper.substring(0, maxLen - 1) + "."
        }

        /**
         * Returns null when there is no adapter or Bluetooth is off. Otherwise it returns the
         * first bonded device whose name contains printerName, ignoring case. Devices without a
         * name are compared as empty names.
         */
        @SuppressLint("MissingPermission")
        fun findBondedDeviceByName(printerName: String): BluetoothDevice? {
            @Suppress("DEPRECATION")
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return null
            if (!adapter.isEnabled) return null
            val search = printerName.uppercase()
            // When several bonded devices match, the one returned depends on the iteration order
            // of the bonded set.
            return adapter.bondedDevices.firstOrNull { device ->
                val name = device.name ?: ""
                name.uppercase().contains(search)
            }
        }

        /**
         * Calls the hidden createRfcommSocket(int) through reflection on RFCOMM channel 1. Any
         * failure, including a missing method, gives null instead of an exception.
         */
        fun createFallbackSocket(device: BluetoothDevice): BluetoothSocket? {
            return try {
                val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                method.invoke(device, 1) as BluetoothSocket
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Same framing as writeTsplLine (the command followed by CR LF) but written to the
         * ByteSink and without a flush.
         */
        fun writeSdkTsplLine(printer: ByteSink, command: String) {
            printer.write(command.toByteArray(Charsets.UTF_8))
            printer.write(byteArrayOf(13, 10))
        }

        /**
         * Sends the same command sequence and defaults as printTsplBigLabel through a ByteSink; a
         * layout change in one needs the same change in the other to keep the two paths printing
         * alike.
         */
        fun printSdkTsplBigLabel(
            printer: ByteSink,
            barcode: String,
            description: String,
            price: String,
            skuId: String,
            printCount: String,
            layoutOverrides: Map<String, Any?>?,
        ) {
            val skuFmt = skuId.trim()

            val o = LabelFormatter
            writeSdkTsplLine(printer, "SIZE 75 mm,25 mm")
            writeSdkTsplLine(printer, "DIRECTION 0,0")
            writeSdkTsplLine(printer, "REFERENCE 0,0")
            writeSdkTsplLine(printer, "OFFSET 0 mm")
            writeSdkTsplLine(printer, "SET PEEL OFF")
            writeSdkTsplLine(printer, "SET CUTTER OFF")
            writeSdkTsplLine(printer, "SET PARTIAL_CUTTER OFF")
            writeSdkTsplLine(printer, "SET TEAR ON")
            writeSdkTsplLine(printer, "CLS")
            writeSdkTsplLine(
                printer,
                "BARCODE ${o.getOverride(layoutOverrides, "bigBarcodeX", 570)},${o.getOverride(layoutOverrides, "bigBarcodeY", 125)},\"128\",${o.getOverride(layoutOverrides, "bigBarcodeHeight", 100)}" +
                    ",0,180,2,2,\"" + "$barcode\"",
            )
            writeSdkTsplLine(
                printer,
                "TEXT ${o.getOverride(layoutOverrides, "bigBarcodeTextX", 570)},${o.getOverride(layoutOverrides, "bigBarcodeTextY", 165)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "bigBarcodeTextFont", 1)},2,\"${description.replace("\"", "'")}\"",
            )
            writeSdkTsplLine(
                printer,
                "TEXT ${o.getOverride(layoutOverrides, "bigDollarX", 280)},${o.getOverride(layoutOverrides, "bigDollarY", 75)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "bigDollarFont", 3)}" + ",6,\"\$\"",
            )
            writeSdkTsplLine(
                printer,
                "TEXT ${o.getOverride(layoutOverrides, "bigPriceX", 240)},${o.getOverride(layoutOverrides, "bigPriceY", 125)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "bigPriceFont", 3)},6,\"$price\"",
            )
            if (!skuFmt.isBlank()) {
                writeSdkTsplLine(
                    printer,
                    "TEXT ${o.getOverride(layoutOverrides, "bigSkuX", 280)},${o.getOverride(layoutOverrides, "bigSkuY", 185)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "bigSkuFont", 1)},1,\"$skuFmt\"",
                )
            }

            writeSdkTsplLine(printer, "PRINT 1,$printCount")
        }

        /**
         * Mirror of printTsplSmallLabel for a ByteSink, with the same SKU-dependent description
         * limit and quote replacement.
         */
        fun printSdkTsplSmallLabel(
            printer: ByteSink,
            barcode: String,
            description: String,
            price: String,
            skuId: String,
            printCount: String,
            layoutOverrides: Map<String, Any?>?,
        ) {
            val skuFmt = skuId.trim()
            // Example: a SKU of "AB-1234" gives max(20, 41) = 41 characters for the description.
            val maxDescLen = if (!skuFmt.isBlank()) maxOf(20, 48 - skuFmt.length) else 28
            val desc = truncateLabelText(description, maxDescLen)
            val descCombined = if (!skuFmt.isBlank()) "$skuFmt  $desc" else desc

            val o = LabelFormatter
            writeSdkTsplLine(printer, "SIZE 43 mm,22 mm")
            writeSdkTsplLine(printer, "DIRECTION 0,0")
            writeSdkTsplLine(printer, "REFERENCE 0,0")
            writeSdkTsplLine(printer, "OFFSET 0 mm")
            writeSdkTsplLine(printer, "SET PEEL OFF")
            writeSdkTsplLine(printer, "SET CUTTER OFF")
            writeSdkTsplLine(printer, "SET PARTIAL_CUTTER OFF")
            writeSdkTsplLine(printer, "SET TEAR ON")
            writeSdkTsplLine(printer, "CLS")
            writeSdkTsplLine(
                printer,
                "BARCODE ${o.getOverride(layoutOverrides, "smallBarcodeX", 395)},${o.getOverride(layoutOverrides, "smallBarcodeY", 8)},\"128\",${o.getOverride(layoutOverrides, "smallBarcodeHeight", 38)}" +
                    ",0,180,2,2,\"" + "$barcode\"",
            )
            writeSdkTsplLine(
                printer,
                "TEXT ${o.getOverride(layoutOverrides, "smallBarcodeTextX", 245)},${o.getOverride(layoutOverrides, "smallBarcodeTextY", 76)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "smallBarcodeTextFont", 2)}" + ",2,\"$barcode\"",
            )
            writeSdkTsplLine(
                printer,
                "TEXT ${o.getOverride(layoutOverrides, "smallPriceX", 195)},${o.getOverride(layoutOverrides, "smallPriceY", 132)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "smallPriceFont", 2)},4,\"$price\"",
            )
            writeSdkTsplLine(
                printer,
                "TEXT ${o.getOverride(layoutOverrides, "smallDescX", 395)},${o.getOverride(layoutOverrides, "smallDescY", 180)},\"ROMAN.TTF\",180,${o.getOverride(layoutOverrides, "smallDescFont", 1)},1,\"${descCombined.replace("\"", "'")}\"",
            )

            writeSdkTsplLine(printer, "PRINT 1,$printCount")
        }

        /**
         * Builds the big label through the BluetoothPrinter page calls, using the same keys and
         * defaults as the CPCL big layout (page 750 by 240, description at 10,20, barcode at
         * 10,75). The price is formatted but not trimmed here.
         */
        fun printBigZp(
            printer: BluetoothPrinter,
            barcode: String,
            description: String,
            price: String,
            skuId: String,
            layoutOverrides: Map<String, Any?>?,
        ) {
            val truncatedDesc = truncateLabelText(description, 24)
            val priceFmt = LabelFormatter.formatPrice(price)
            val skuFmt = skuId.trim()

            val o = LabelFormatter
            // Page size comes from the same override keys as the CPCL header, so a single override
            // moves both paths.
            val pageWidth = o.getOverride(layoutOverrides, "bigPageWidth", 750)
            val pageHeight = o.getOverride(layoutOverrides, "bigPageHeight", 240)
            // beginPage is called on the BluetoothPrinter class, not on the printer parameter, and
            // must come first so that the elements below are added to the new page.
            BluetoothPrinter.beginPage(pageWidth, pageHeight)
            BluetoothPrinter.addText(
                o.getOverride(layoutOverrides, "bigDescX", 10),
                o.getOverride(layoutOverrides, "bigDescY", 20),
                o.getOverride(layoutOverrides, "bigDescFont", 3),
                1,
                truncatedDesc,
            )
            BluetoothPrinter.addBarcode(
                o.getOverride(layoutOverrides, "bigBarcodeX", 10),
                o.getOverride(layoutOverrides, "bigBarcodeY", 75),
                o.getOverride(layoutOverrides, "bigBarcodeHeight", 80),
                barcode,
            )
            BluetoothPrinter.addText(
                o.getOverride(layoutOverrides, "bigBarcodeTextX", 10),
                o.getOverride(layoutOverrides, "bigBarcodeTextY", 165),
                o.getOverride(layoutOverrides, "bigBarcodeTextFont", 3),
                1,
                barcode,
            )
            // The dollar sign is passed 0 as the fourth argument, while every other element here
            // passes 1.
            BluetoothPrinter.addText(
                o.getOverride(layoutOverrides, "bigDollarX", 280),
                o.getOverride(layoutOverrides, "bigDollarY", 95),
                o.getOverride(layoutOverrides, "bigDollarFont", 6),
                0,
                "\$",
            )
            BluetoothPrinter.addText(
                o.getOverride(layoutOverrides, "bigPriceX", 310),
                o.getOverride(layoutOverrides, "bigPriceY", 75),
                o.getOverride(layoutOverrides, "bigPriceFont", 7),
                1,
                priceFmt,
            )
            if (!skuFmt.isBlank()) {
                BluetoothPrinter.addText(
                    o.getOverride(layoutOverrides, "bigSkuX", 10),
                    o.getOverride(layoutOverrides, "bigSkuY", 210),
                    o.getOverride(layoutOverrides, "bigSkuFont", 3),
                    1,
                    skuFmt,
                )
            }
        }

        /**
         * Small-label layout for the BluetoothPrinter page calls on a 406 by 203 page, in the
         * order barcode, digits, price, then SKU and description together. Its defaults differ
         * from the TSPL small label (for example the barcode at 60,12 here against 395,8 there),
         * so the two paths are tuned separately.
         */
        fun printSmallZp(
            printer: BluetoothPrinter,
            barcode: String,
            description: String,
            price: String,
            skuId: String,
            layoutOverrides: Map<String, Any?>?,
        ) {
            val skuFmt = skuId.trim()
            val maxDescLen = if (!skuFmt.isBlank()) maxOf(20, 48 - skuFmt.length) else 28
            val desc = truncateLabelText(description, maxDescLen)
            val descCombined = if (!skuFmt.isBlank()) "$skuFmt  $desc" else desc
            // Unlike the TSPL small label, the price is formatted and given a leading "$" inside
            // the text, because no separate dollar element is drawn.
            val priceFmt = "\$" + LabelFormatter.formatPrice(price)

            val o = LabelFormatter
            Log.i(
                TAG,
                "printSmallZp build=xamarin-match-v3 order=bar,digits,price,desc+sku page=406x203 bar=(60,12,h=50) digits=(100,66) price=(100,92) desc=(20,150) barcode=" +
                    barcode + " overrides=" + (layoutOverrides?.size ?: 0),
            )
            // Separate smallPage keys, so overriding the big page size has no effect here.
            val pageWidth = o.getOverride(layoutOverrides, "smallPageWidth", 406)
            val pageHeight = o.getOverride(layoutOverrides, "smallPageHeight", 203)
            BluetoothPrinter.beginPage(pageWidth, pageHeight)
            BluetoothPrinter.addBarcode(
                o.getOverride(layoutOverrides, "smallBarcodeX", 60),
                o.getOverride(layoutOverrides, "smallBarcodeY", 12),
                o.getOverride(layoutOverrides, "smallBarcodeHeight", 50),
                barcode,
            )
            BluetoothPrinter.addText(
                o.getOverride(layoutOverrides, "smallBarcodeTextX", 100),
                o.getOverride(layoutOverrides, "smallBarcodeTextY", 66),
                o.getOverride(layoutOverrides, "smallBarcodeTextFont", 2),
                1,
                barcode,
            )
            BluetoothPrinter.addText(
                o.getOverride(layoutOverrides, "smallPriceX", 100),
                o.getOverride(layoutOverrides, "smallPriceY", 92),
                o.getOverride(layoutOverrides, "smallPriceFont", 4),
                1,
                priceFmt,
            )
            BluetoothPrinter.addText(
                o.getOverride(layoutOverrides, "smallDescX", 20),
                o.getOverride(layoutOverrides, "smallDescY", 150),
                o.getOverride(layoutOverrides, "smallDescFont", 2),
                1,
                descCombined,
            )
            // The log repeats the same getOverride lookups and defaults as the calls above;
            // changing a default in one place without the other makes the log disagree with what
            // was laid out.
            Log.i(
                TAG,
                "printSmallZp text: bar align=1 @${o.getOverride(layoutOverrides, "smallBarcodeTextX", 100)},${o.getOverride(layoutOverrides, "smallBarcodeTextY", 66)}" +
                    " price align=1 @${o.getOverride(layoutOverrides, "smallPriceX", 100)},${o.getOverride(layoutOverrides, "smallPriceY", 92)}" +
                    " desc align=1 @${o.getOverride(layoutOverrides, "smallDescX", 20)},${o.getOverride(layoutOverrides, "smallDescY", 150)}",
            )
        }
    }
}
