package com.lanredor.moneyoceanfx.data.global

/**
 * The kind of an e-Souk row. ESoukAdapter uses the ordinals as view types.
 */
enum class SoukItemType {
    TYPE_HEADER,
    TYPE_CATALOGUE,
    TYPE_CART,
    TYPE_SUMMARY,
    TYPE_EMPTY_ITEM
}
