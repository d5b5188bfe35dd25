package com.jalrolin.tool.android.common

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An ImageView that shows the app's drawable named by a string, such as a weather code. */
class NamedImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    fun setImageResourceName(name: String?) {
        val id = if (name.isNullOrEmpty()) 0 else resources.getIdentifier(name, "drawable", context.packageName)
        if (id == 0) setImageDrawable(null) else setImageResource(id)
    }
}
