package de.prilanor.privateapp

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** Knows, from the window events it receives, which app's window is in front. */
class RemoteAccessService : AccessibilityService() {
    private var frontPackage = ""
    private var frontActivity = ""

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            frontPackage = event.packageName?.toString().orEmpty()
            frontActivity = event.className?.toString().orEmpty()
        }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Whether a window of that app is in front; an empty activity matches any of its windows. */
    fun isOnline(packageName: String, activity: String): Boolean =
        frontPackage == packageName && (activity.isEmpty() || frontActivity == activity)

    companion object {
        @Volatile
        var instance: RemoteAccessService? = null
    }
}
