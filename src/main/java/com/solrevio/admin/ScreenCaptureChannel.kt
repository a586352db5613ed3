/*
 * Connects Dart to the activity's screen-capture features through two channels. The method channel
 * sets or clears FLAG_SECURE and answers isCaptured with false every time. The event channel
 * streams a screenshot event on Android 14 and later. The callback and event sink live in this
 * singleton: onListen stores the sink and then registers the callback, and onCancel unregisters it
 * before clearing the sink. The callback is only created while none exists, so a repeated onListen
 * does not register a second one.
 */
package com.solrevio.admin

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

object ScreenCaptureChannel {
    private const val METHOD_CHANNEL = "gplus/screen_capture"
    private const val EVENT_CHANNEL = "gplus/screen_capture/events"
    /**
     * Kept so the same instance that was registered can be passed to unregister later.
     */
    private var callback: Activity.ScreenCaptureCallback? = null
    private var eventSink: EventChannel.EventSink? = null

    fun register(activity: Activity, flutterEngine: FlutterEngine) {
        val methods = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
        methods.setMethodCallHandler { call, result ->
            when (call.method) {
                "isCaptured" -> result.success(false)
                "setSecureMode" -> {
                    // If "enabled" is missing or not a Boolean it counts as false, so the call
                    // clears FLAG_SECURE.
                    val enabled = (call.arguments as? Map<*, *>)?.get("enabled") as? Boolean ?: false
                    // Window flags are changed on the UI thread, and the reply is sent only once
                    // the flag has been applied.
                    activity.runOnUiThread {
                        if (enabled) {
                            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        } else {
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        eventSink = events
                        registerScreenshotCallback(activity)
                    }
                    override fun onCancel(arguments: Any?) {
                        unregisterScreenshotCallback(activity)
                        eventSink = null
                    }
                },
            )
    }

    private fun registerScreenshotCallback(activity: Activity) {
        // ScreenCaptureCallback exists only from API 34, so older devices can listen but never get
        // events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && callback == null) {
            callback = Activity.ScreenCaptureCallback {
                // The sink is read when the callback fires, so after onCancel has cleared it, late
                // callbacks are dropped.
                eventSink?.success(mapOf("type" to "screenshot", "captured" to false, "platform" to "android"))
            }
            try {
                activity.registerScreenCaptureCallback(activity.mainExecutor, callback!!)
            } catch (_: Throwable) {
                // If registration throws, the field goes back to null so a later onListen can try
                // again.
                callback = null
            }
        }
    }

    private fun unregisterScreenshotCallback(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && callback != null) {
            try {
                activity.unregisterScreenCaptureCallback(callback!!)
            } catch (_: Throwable) {
            } finally {
                // Cleared in finally so the next registration starts fresh even if unregistering
                // threw.
                callback = null
            }
        }
    }
}
