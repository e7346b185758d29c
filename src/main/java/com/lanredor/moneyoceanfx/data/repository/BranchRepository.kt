package com.lanredor.moneyoceanfx.data.repository

import com.lanredor.moneyoceanfx.data.model.Branch

/**
 * The delivery branches, in the broker's order.
 */
object BranchRepository {
    var branches: List<Branch> = emptyList()

    fun getBranchList(): List<Branch> = branches
}
