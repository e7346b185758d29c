package com.lanredor.moneyoceanfx.data.model

import java.util.Locale

/**
 * A traded symbol with its live quote. Quotes change bid and ask on this same object.
 */
class Symbol(val id: Int = 0, val name: String = "", val digits: Int = 2, var bid: Double = 0.0, var ask: Double = 0.0) {
    fun formatPrice(price: Double): String = String.format(Locale.US, "%.${digits}f", price)
}
