/*
 * Wraps an item_forecase24h LinearLayout row and looks up its hour icon, hour text and temperature
 * views once, when the binding is made. inflate builds a new row, and bind wraps an existing one.
 */
package com.jalrolin.tool.android.common.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.jalrolin.tool.android.common.NamedImageView
import com.jalrolin.tool.android.common.R

/** View binding of layout item_forecase24h, in the form that the view binding generator writes. */
class ItemForecase24hBinding private constructor(val root: LinearLayout) {
    val ivHourStatus: NamedImageView = root.findViewById(R.id.iv_hour_status)
    val tvHour: TextView = root.findViewById(R.id.tv_hour)
    val tvTemp: TextView = root.findViewById(R.id.tv_temp)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.item_forecase24h, parent, false).also { if (attachToParent) parent?.addView(it) })

        @JvmStatic
        fun bind(rootView: android.view.View) = ItemForecase24hBinding(rootView as LinearLayout)
    }
}
