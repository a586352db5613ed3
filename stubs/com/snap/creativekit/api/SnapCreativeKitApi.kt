// Stand-in for Snap Creative Kit's sending API (not served by any registry reached here): it starts
// Snapchat's activity with the image and the attached link, and reports whether it could be started.
package com.snap.creativekit.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.snap.creativekit.models.SnapPhotoContent

class SnapCreativeKitApi internal constructor(private val context: Context) {
    fun sendWithCompletionHandler(content: SnapPhotoContent, callback: SnapCreativeKitCompletionCallback) {
        val intent = Intent(Intent.ACTION_SEND)
            .setPackage("com.snapchat.android")
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(content.photo.file))
            .putExtra(ATTACHMENT_URL, content.link)
        try {
            context.startActivity(intent)
        } catch (e: RuntimeException) {
            callback.onSendFailed(SnapCreativeKitSendError.ACTIVITY_NOT_STARTED)
            return
        }
        callback.onSendSuccess()
    }

    companion object {
        const val ATTACHMENT_URL = "attachmentUrl"
    }
}

interface SnapCreativeKitCompletionCallback {
    fun onSendSuccess()
    fun onSendFailed(error: SnapCreativeKitSendError)
}

enum class SnapCreativeKitSendError { ACTIVITY_NOT_STARTED }
