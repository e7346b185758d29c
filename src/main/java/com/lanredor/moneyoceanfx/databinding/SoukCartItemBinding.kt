/*
 * Wraps the inflated cart-line layout and looks each of its views up once, when the binding is
 * built, so code binding the row reaches them through these fields. The cart line carries the
 * catalogue row's view ids, plus a quantity field and a remove button in place of the add button.
 */
package com.lanredor.moneyoceanfx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.lanredor.moneyoceanfx.R

/** Binding of R.layout.souk_cart_item, a cart line. */
class SoukCartItemBinding private constructor(val root: LinearLayout) {
    /**
     * requireViewById throws when the layout lacks the id, so a missing view fails at inflation
     * rather than later, at bind.
     */
    val imgThumb: ImageView = root.requireViewById(R.id.imgThumb)
    val tvName: TextView = root.requireViewById(R.id.tvName)
    val tvCode: TextView = root.requireViewById(R.id.tvCode)
    val tvDesc: TextView = root.requireViewById(R.id.tvDesc)
    val tvMaking: TextView = root.requireViewById(R.id.tvMaking)
    val tvPremium: TextView = root.requireViewById(R.id.tvPremium)
    val tvWeight: TextView = root.requireViewById(R.id.tvWeight)
    val tvVat: TextView = root.requireViewById(R.id.tvVat)
    val tvDelivery: TextView = root.requireViewById(R.id.tvDelivery)
    val tvScript: TextView = root.requireViewById(R.id.tvScript)
    val tvPrice: TextView = root.requireViewById(R.id.tvPrice)
    val spBranch: Spinner = root.requireViewById(R.id.spBranch)
    val etAmount: EditText = root.requireViewById(R.id.etAmount)
    val btnRemove: Button = root.requireViewById(R.id.btnRemove)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            SoukCartItemBinding(inflateLayout(inflater, R.layout.souk_cart_item, parent, attachToParent) as LinearLayout)
    }
}
