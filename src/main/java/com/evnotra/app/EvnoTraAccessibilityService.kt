package com.evnotra.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

/**
 * Performs the host's remote taps and swipes as gestures. It works only while the user has
 * enabled it in the accessibility settings and the system has connected it.
 */
class EvnoTraAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        connectedService = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connectedService = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    companion object {
        @Volatile
        private var connectedService: EvnoTraAccessibilityService? = null

        /**
         * A tap is a stroke of 50 ms that stays on one point.
         */
        fun performTap(x: Float, y: Float): Boolean =
            performSwipe(x, y, x, y, 50)

        /**
         * Returns whether the gesture was dispatched; false while no service is connected.
         */
        fun performSwipe(
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float,
            durationMs: Long
        ): Boolean {
            val service = connectedService ?: return false

            val path = Path().apply {
                moveTo(startX, startY)
                lineTo(endX, endY)
            }

            val gesture = GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
                .build()

            return service.dispatchGesture(gesture, null, null)
        }
    }
}
