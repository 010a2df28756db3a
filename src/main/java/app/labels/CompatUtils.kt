/*
 * Builds the CPCL command lines of a small label, one command per list entry, for the cpcl_raw
 * link. Every position, font and size comes from LabelFormatter.getOverride with the default
 * shown, so a caller's overrides map can move any element. The price goes through
 * LabelFormatter.formatPrice. The description is cut by BluetoothPrinterPlugin.truncateLabelText
 * before the trimmed SKU is put in front of it.
 */
package app.labels

import app.printer.BluetoothPrinterPlugin
import app.printer.LabelFormatter

object CompatUtils {

    /**
     * The CPCL lines of the small label for cpcl_raw: the layout and override keys of printSmallZp,
     * in the line forms of printCpclBigLabel.
     */
    @JvmStatic
    fun buildCpclSmallLabel(
        barcode: String,
        description: String,
        price: String,
        sku: String,
        copies: String,
        overrides: Map<String, Any?>?,
    ): ArrayList<String> {
        val skuFmt = sku.trim()
        // A non-blank SKU leaves 48 minus its length for the description, but never less than 20.
        // A 4-character SKU allows 44 and a 30-character one 20; with no SKU the limit is 28.
        val maxDescLen = if (!skuFmt.isBlank()) maxOf(20, 48 - skuFmt.length) else 28
        val desc = BluetoothPrinterPlugin.truncateLabelText(description, maxDescLen)
        // Two spaces separate SKU and description, giving for example "SUP1  " followed by the cut
        // description.
        val descCombined = if (!skuFmt.isBlank()) "$skuFmt  $desc" else desc
        // formatPrice strips any leading "$", so it is put back once here: "$ 4.5" becomes
        // "$4.50".
        val priceFmt = "\$" + LabelFormatter.formatPrice(price)

        val o = LabelFormatter
        return arrayListOf(
            "! 0 200 200 " + o.getOverride(overrides, "smallPageHeight", 203) + " " + copies,
            "PAGE-WIDTH " + o.getOverride(overrides, "smallPageWidth", 406),
            "BARCODE 128 1 2 ${o.getOverride(overrides, "smallBarcodeHeight", 50)} ${o.getOverride(overrides, "smallBarcodeX", 60)} ${o.getOverride(overrides, "smallBarcodeY", 12)} $barcode",
            "TEXT ${o.getOverride(overrides, "smallBarcodeTextFont", 2)} 0 ${o.getOverride(overrides, "smallBarcodeTextX", 100)} ${o.getOverride(overrides, "smallBarcodeTextY", 66)} $barcode",
            "TEXT ${o.getOverride(overrides, "smallPriceFont", 4)} 0 ${o.getOverride(overrides, "smallPriceX", 100)} ${o.getOverride(overrides, "smallPriceY", 92)} $priceFmt",
            "TEXT ${o.getOverride(overrides, "smallDescFont", 2)} 0 ${o.getOverride(overrides, "smallDescX", 20)} ${o.getOverride(overrides, "smallDescY", 150)} $descCombined",
            "PRINT",
        )
    }
}
