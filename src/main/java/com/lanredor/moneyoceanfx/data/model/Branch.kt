package com.lanredor.moneyoceanfx.data.model

/**
 * A branch where e-Souk items can be delivered.
 */
class Branch(val id: Int, val name: String)
