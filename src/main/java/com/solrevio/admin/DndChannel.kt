/*
 * Lets Dart control Do Not Disturb through NotificationManager: check policy access, silence all
 * interruptions, restore them, or open the system access screen. The manager is looked up again on
 * each call. Changing the filter needs notification policy access, so without it "enable" returns
 * false and "restore" does nothing.
 */
package com.solrevio.admin

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

object DndChannel {

    private const val CHANNEL = "com.solrevio/dnd"

    fun register(engine: FlutterEngine, context: Context) {
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                when (call.method) {
                    "isGranted" -> result.success(nm.isNotificationPolicyAccessGranted)

                    "enable" -> {
                        // Checking access first means a missing grant comes back as false and
                        // setInterruptionFilter is not called without access.
                        if (!nm.isNotificationPolicyAccessGranted) {
                            result.success(false)
                        } else {
                            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
                            result.success(true)
                        }
                    }

                    "restore" -> {
                        if (nm.isNotificationPolicyAccessGranted) {
                            // Restoring always sets ALL; the filter that was active before
                            // "enable" is not stored, so it is not brought back.
                            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                        }
                        result.success(null)
                    }

                    "openSettings" -> {
                        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        // The context passed in from MainActivity is the application context, and
                        // starting an activity from a non-activity context needs NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
    }
}
