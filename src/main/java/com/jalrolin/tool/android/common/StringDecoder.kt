package com.jalrolin.tool.android.common

/** The app's hidden strings pass through here; nothing is decoded, the first argument comes back. */
object StringDecoder {
    @JvmStatic
    fun decode(a: String, b: String): String = a
}
