/*
 * Inflates a section header row, whose layout is a lone TextView.
 */
package com.lanredor.moneyoceanfx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanredor.moneyoceanfx.R

/** Binding of R.layout.souk_header_item. */
class SoukHeaderItemBinding private constructor(val root: TextView) {
    /**
     * This is the root itself; the layout has no children, so there is nothing to look up.
     */
    val tvHeader: TextView = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            SoukHeaderItemBinding(inflateLayout(inflater, R.layout.souk_header_item, parent, attachToParent) as TextView)
    }
}
