package com.lanredor.moneyoceanfx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

// No view-binding generator runs in this build: the bindings here are written by hand in its shape.

internal fun inflateLayout(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View {
    val root = inflater.inflate(layout, parent, false)
    if (attachToParent) parent?.addView(root)
    return root
}
