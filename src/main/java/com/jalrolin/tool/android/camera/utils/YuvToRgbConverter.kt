/*
 * Converts a YUV_420_888 camera Image into an ARGB Bitmap pixel by pixel. Each plane is read at
 * its own row stride and pixel stride, and one pixel buffer is reused across calls.
 */
package com.jalrolin.tool.android.camera.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image

/** Converts YUV_420_888 camera frames into ARGB bitmaps (BT.601 full range). */
class YuvToRgbConverter(context: Context) {
    private var pixels = IntArray(0)

    fun yuvToRgb(image: Image, output: Bitmap) {
        val width = image.width
        val height = image.height
        // The buffer is reallocated only when the frame size changes, so frames of equal size
        // share it.
        if (pixels.size != width * height) pixels = IntArray(width * height)
        val (yPlane, uPlane, vPlane) = image.planes
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xff
                // Chroma is subsampled 2x2, so the pixel at row 5, column 7 reads U and V at (2,
                // 3). Both values are centred by subtracting 128.
                val u = (uPlane.buffer.get(row / 2 * uPlane.rowStride + col / 2 * uPlane.pixelStride).toInt() and 0xff) - 128
                val v = (vPlane.buffer.get(row / 2 * vPlane.rowStride + col / 2 * vPlane.pixelStride).toInt() and 0xff) - 128
                pixels[row * width + col] = Color.rgb(
                    clamp(y + 1.402f * v),
                    clamp(y - 0.344136f * u - 0.714136f * v),
                    clamp(y + 1.772f * u)
                )
            }
        }
        // output must be mutable and at least width by height, or setPixels throws.
        output.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * The value is truncated toward zero before clamping, so 255.9 gives 255 and -3.2 gives 0.
     */
    private fun clamp(value: Float) = value.toInt().coerceIn(0, 255)
}
