package com.lanredor.moneyoceanfx.data.model

import com.lanredor.moneyoceanfx.data.global.SoukItemType

/**
 * One e-Souk row. Catalogue and cart rows are goods; header, empty and summary rows only use
 * itemType, and keep a placeholder currency because ESoukAdapter.update() reads it on every row.
 */
data class SoukItem(
    var itemType: SoukItemType = SoukItemType.TYPE_CATALOGUE,
    var itemCode: String = "",
    var itemName: String = "",
    var itemDescription: String = "",
    var currencyId: Int = 0,
    /** The symbol whose live ask prices one unit of weight. */
    var currency: Symbol = Symbol(),
    var itemWeight: Double = 0.0,
    var itemPremium: Double = 0.0,
    var itemMakingCharges: Double = 0.0,
    /** A percentage of the charges (premium, making, delivery). */
    var itemVAT: Double = 0.0,
    var itemDeliveryCharges: Double = 0.0,
    var itemImageURL: String = "",
    var availableBranchesId: ArrayList<Int> = ArrayList(),
    /** An index into the spinner's list of this item's branches, not a branch id. */
    var selectedBranch: Int = 0,
    /** The quantity of a cart line. */
    var itemCount: Int = 0
)
