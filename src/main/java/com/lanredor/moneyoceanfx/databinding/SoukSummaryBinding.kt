/*
 * Wraps the totals row and resolves its nine TextViews at construction. All nine are outputs; the
 * row has no buttons or inputs.
 */
package com.lanredor.moneyoceanfx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lanredor.moneyoceanfx.R

/** Binding of R.layout.souk_summary, the totals row. */
class SoukSummaryBinding private constructor(val root: LinearLayout) {
    /**
     * Free margin and open deals change with the payment choice, while the charge fields depend
     * only on the cart lines.
     */
    val tvFreeMargin: TextView = root.requireViewById(R.id.tvFreeMargin)
    val tvOpenDeals: TextView = root.requireViewById(R.id.tvOpenDeals)
    val tvTotalGoods: TextView = root.requireViewById(R.id.tvTotalGoods)
    val tvPremium: TextView = root.requireViewById(R.id.tvPremium)
    val tvMaking: TextView = root.requireViewById(R.id.tvMaking)
    val tvDelivery: TextView = root.requireViewById(R.id.tvDelivery)
    val tvVat: TextView = root.requireViewById(R.id.tvVat)
    val tvTotalCharges: TextView = root.requireViewById(R.id.tvTotalCharges)
    val tvTotal: TextView = root.requireViewById(R.id.tvTotal)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            SoukSummaryBinding(inflateLayout(inflater, R.layout.souk_summary, parent, attachToParent) as LinearLayout)
    }
}
