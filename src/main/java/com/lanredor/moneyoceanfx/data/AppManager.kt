package com.lanredor.moneyoceanfx.data

import com.lanredor.moneyoceanfx.data.model.NetDeal
import com.lanredor.moneyoceanfx.data.model.Position
import com.lanredor.moneyoceanfx.data.model.SoukItem
import com.lanredor.moneyoceanfx.data.model.Symbol
import java.util.Locale

/**
 * What the app holds of the broker's data: symbols, the e-Souk catalogue and the open positions.
 */
class AppManager private constructor() {

    var symbols: List<Symbol> = emptyList()
    var soukItems: List<SoukItem> = emptyList()
    var positions: List<Position> = emptyList()

    fun formatPrice(price: Double): String = String.format(Locale.US, "%.2f", price)

    /**
     * The open buy positions grouped per symbol, each group in the positions' order.
     */
    fun getBuyNetDeals(): List<NetDeal> = positions.filter { it.buy }.groupBy { it.symbolId }
        .map { (symbolId, sourcePositions) -> NetDeal(symbols.firstOrNull { it.id == symbolId }, sourcePositions) }

    companion object {
        private val instance = AppManager()

        fun sharedInstance() = instance
    }
}
