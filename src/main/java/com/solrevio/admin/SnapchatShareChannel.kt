/*
 * Lets Dart ask whether story sharing is available and, if it is, open a story holding a
 * caller-supplied image and reply link through the Creative Kit library. status() gates each
 * share, and the share handler then checks the image size, header, dimensions and link, writes the
 * image to a cache file and sends it. The Flutter result is answered once through finishShare, by
 * the library callback or by a 45-second timeout, whichever comes first. The sending flag rejects
 * a second share until the first one has been answered.
 */
package com.solrevio.admin

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.snap.creativekit.SnapCreative
import com.snap.creativekit.api.SnapCreativeKitCompletionCallback
import com.snap.creativekit.api.SnapCreativeKitSendError
import com.snap.creativekit.models.SnapPhotoContent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object SnapchatShareChannel {
    /**
     * Set by the share handler and cleared by finishShare or the catch block, all of which run on
     * the main looper.
     */
    private var sending = false
    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns not_configured unless the package name matches, the client id is 8 to 128 characters
     * of letters, digits, underscore or hyphen, and the approval flag is true. After that,
     * getPackageInfo throws when the target app is missing, which gives not_installed.
     */
    private fun status(activity: Activity): String {
        val id = activity.getString(R.string.gplus_snap_client_id)
        val release = activity.packageName == "com.solrevio.admin"
        if (!release || !id.matches(Regex("[A-Za-z0-9_-]{8,128}")) ||
            !activity.resources.getBoolean(R.bool.gplus_snap_urls_approved)) return "not_configured"
        return try {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo("com.snapchat.android", 0)
            "ready"
        } catch (e: Exception) { "not_installed" }
    }

    fun register(activity: Activity, engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, "gplus/snapchat_share")
            .setMethodCallHandler { call, result ->
                if (call.method == "status") {
                    result.success(status(activity))
                    return@setMethodCallHandler
                }
                if (call.method != "share") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                // Re-checked at share time, with the state string also used as the error code
                // returned to Dart.
                val state = status(activity)
                if (state != "ready") {
                    result.error(state, "Snapchat sharing is unavailable.", null)
                    return@setMethodCallHandler
                }
                if (sending) {
                    result.error("busy", "A story is already opening.", null)
                    return@setMethodCallHandler
                }
                val bytes = call.argument<ByteArray>("image")
                val reply = call.argument<String>("replyLink").orEmpty()
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // The size check runs before any decoding: at least 24 bytes and at most 4,194,304
                // (4 MiB).
                if (bytes == null || bytes.size !in 24..4_194_304) {
                    result.error("invalid_story", "Invalid story image or reply link.", null)
                    return@setMethodCallHandler
                }
                // inJustDecodeBounds reads only the width and height without allocating a bitmap;
                // undecodable data leaves them unusable, which fails the 1080 by 1920 check.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Masking with 0xFF turns signed bytes into 0 to 255 so they compare equal to the
                // positive list.
                val png = bytes.take(8).map { it.toInt() and 0xFF }
                val validPng = png == listOf(137, 80, 78, 71, 13, 10, 26, 10)
                if (!validPng || bounds.outWidth != 1080 || bounds.outHeight != 1920 ||
                    !reply.matches(Regex("https://gplusnightclub\\.com/ask/\\?u=[a-z0-9_]{3,24}"))) {
                    result.error("invalid_story", "Invalid story image or reply link.", null)
                    return@setMethodCallHandler
                }
                val dir = File(activity.cacheDir, "gplus-ask-share").apply { mkdirs() }
                // Deletes cached images last modified more than 300000 ms (5 minutes) ago before
                // writing a new one.
                dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 300_000L }
                    ?.forEach { it.delete() }
                val file = File(dir, UUID.randomUUID().toString() + ".png")
                // Set before the try block, and the catch block resets it if writing or sending
                // throws.
                sending = true
                try {
                    file.writeBytes(bytes)
                    val photo = SnapCreative.getMediaFactory(activity).getSnapPhotoFromFile(file)
                    val content = SnapPhotoContent(photo).apply { setAttachmentUrl(reply) }
                    val done = AtomicBoolean()
                    SnapCreative.getApi(activity).sendWithCompletionHandler(
                        content,
                        object : SnapCreativeKitCompletionCallback {
                            override fun onSendSuccess() { main.post { finishShare(done, result, true) } }
                            override fun onSendFailed(error: SnapCreativeKitSendError) { main.post { finishShare(done, result, false) } }
                        })
                    // If no callback arrives within 45 s, Flutter gets share_failed; a later
                    // callback then finds done already set and does nothing.
                    main.postDelayed({ finishShare(done, result, false) }, 45_000L)
                    // The file stays for 5 minutes after sending; if it survives, the next share's
                    // sweep also removes it.
                    main.postDelayed({ file.delete() }, 300_000L)
                } catch (e: Exception) {
                    sending = false
                    file.delete()
                    result.error("share_failed", "Snapchat could not open this story.", null)
                }
            }
    }

    // Risponde a Flutter una sola volta: callback Snapchat o timeout, il primo che arriva.
    private fun finishShare(done: AtomicBoolean, result: MethodChannel.Result, success: Boolean) {
        // All three callers post to the main handler, so this check and set run one after another:
        // the first caller answers Flutter, and later callers return here.
        if (done.get()) return
        done.set(true)
        sending = false
        if (success) result.success(null)
        else result.error("share_failed", "Snapchat could not open this story.", null)
    }
}
