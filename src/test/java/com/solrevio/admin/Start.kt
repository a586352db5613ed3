// The start: launches MainActivity under Robolectric and plays the Dart side for one call given on the
// command line (-Dchannel, -Dmethod, -Dargs, and -Dinstall to install a package on the played device
// first; see the README). It is not part of the test suite, which shares its Dart side.
package com.solrevio.admin

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        System.getProperty("install")?.let(dart::install)
        val channel = System.getProperty("channel")
        if (dart.messenger.listen(channel, null) { println("event: $it") }) {
            dart.screenshot()
            dart.messenger.cancel(channel, null)
        } else {
            println(dart.call(channel, System.getProperty("method"), arguments(System.getProperty("args") ?: "{}")))
        }
    }

    /** A JSON object as a map, where a string "@PATH" stands for that file's bytes. */
    private fun arguments(json: String): Map<String, Any?> = JSONObject(json).let { obj ->
        obj.keys().asSequence().associateWith { key ->
            when (val value = obj.get(key)) {
                JSONObject.NULL -> null
                is String -> if (value.startsWith("@")) File(value.substring(1)).readBytes() else value
                else -> value
            }
        }
    }
}

/** The side that plays Dart, on the messenger of the activity's engine. */
class DartSide(val activity: MainActivity) {
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Sends a method call, runs the main looper and gives the reply as one line. */
    fun call(channel: String, method: String, arguments: Any? = null): String? {
        val reply = Reply()
        messenger.invokeMethod(channel, method, arguments, reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply.line
    }

    /** Installs a package on the played device. */
    fun install(name: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name })

    /** Reports a screenshot as the device would: no shadow does it, so the activity's observer is called. */
    fun screenshot() {
        val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler")
            .apply { isAccessible = true }.get(activity)
        val observer = handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
        observer.javaClass.getMethod("onScreenCaptured").apply { isAccessible = true }.invoke(observer)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

class Reply : MethodChannel.Result {
    var line: String? = null

    override fun success(result: Any?) {
        line = "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        line = "error: $errorCode $errorMessage"
    }

    override fun notImplemented() {
        line = "notImplemented"
    }
}
