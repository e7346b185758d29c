/*
 * Inflates the empty-cart row, whose whole layout is a single TextView with no child views to look
 * up.
 */
package com.lanredor.moneyoceanfx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanredor.moneyoceanfx.R

/** Binding of R.layout.souk_empty_item. */
class SoukEmptyItemBinding private constructor(val root: TextView) {

    companion object {
        /**
         * The cast fails if the layout's root is not a TextView.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            SoukEmptyItemBinding(inflateLayout(inflater, R.layout.souk_empty_item, parent, attachToParent) as TextView)
    }
}
