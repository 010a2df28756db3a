/*
 * getOverride truncates numbers (150.7 gives 150) and uses the default for non-numbers.
 * formatPrice rounds half up to two decimals and returns non-numbers stripped, so "$Free" gives
 * "Free".
 */
package app.printer

import java.math.RoundingMode

/**
 * Layout overrides and price text shared by the label routines.
 */
object LabelFormatter {

    /** The override under key as an Int when it is a number, else the default. */
    fun getOverride(overrides: Map<String, Any?>?, key: String, default: Int): Int =
        (overrides?.get(key) as? Number)?.toInt() ?: default

    /** Drops a leading "$" and surrounding spaces; a number gets two decimals ("4.5" -> "4.50"). */
    fun formatPrice(price: String): String {
        val text = price.trim().removePrefix("$").trim()
        return text.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: text
    }
}
