/*
 * Passes every touch event on the preview to a ScaleGestureDetector and also reports when the
 * first finger goes down and the last one lifts. Pinch steps update a running scale factor, which
 * is reported once at the end of each pinch. Only one listener is held, and nothing is reported
 * before one is set.
 */
package com.jalrolin.tool.android.camera.view

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/** Turns touches and pinches on the camera preview into [GestureListener] calls. */
class CameraXPreviewViewTouchListener(context: Context) : View.OnTouchListener {
    interface GestureListener {
        fun onTouchDown(x: Float, y: Float)
        fun onScale(scaleFactor: Float, span: Float)
        fun onScaleChanged(scale: Float)
        fun onTouchUp(x: Float, y: Float)
    }

    private var gestureListener: GestureListener? = null
    /**
     * This is the product of all pinch factors since creation and is never reset or bounded. For
     * example, pinches of 2.0 then 0.75 report 1.5.
     */
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale *= detector.scaleFactor
            gestureListener?.onScale(detector.scaleFactor, detector.currentSpan)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            gestureListener?.onScaleChanged(scale)
        }
    })

    fun setGestureListener(listener: GestureListener) {
        gestureListener = listener
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            // ACTION_DOWN is the first finger down and ACTION_UP the last finger up, so a pinch
            // also produces one down call and one up call around its scale calls.
            MotionEvent.ACTION_DOWN -> gestureListener?.onTouchDown(event.x, event.y)
            MotionEvent.ACTION_UP -> gestureListener?.onTouchUp(event.x, event.y)
        }
        // Returning true consumes every event, so the view's own onTouchEvent is not called for
        // them.
        return true
    }
}
