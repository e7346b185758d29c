package com.lanredor.moneyoceanfx.interfaces

/**
 * Told by ESoukAdapter when a row's add or remove button is pressed; position is the row's index.
 */
interface SoukCartChangeListener {
    fun onAddItem(position: Int)
    fun onRemoveItem(position: Int)
}
