package com.lanredor.moneyoceanfx.data.model

/**
 * An open position of the account: amount lots of symbolId, opened at posPrice.
 */
class Position(val symbolId: Int, val buy: Boolean, val amount: Double, val posPrice: Double)

/**
 * The open positions of one symbol, in their order.
 */
class NetDeal(val symbol: Symbol?, val sourcePositions: List<Position>)
