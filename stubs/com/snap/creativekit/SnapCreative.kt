// Stand-in for Snap Creative Kit (not served by any registry reached here), written from this app's calls:
// the media factory wraps the image file, and the API sends the content to Snapchat.
package com.snap.creativekit

import android.content.Context
import com.snap.creativekit.api.SnapCreativeKitApi
import java.io.File

object SnapCreative {
    fun getMediaFactory(context: Context) = SnapMediaFactory()

    fun getApi(context: Context) = SnapCreativeKitApi(context)
}

class SnapMediaFactory internal constructor() {
    fun getSnapPhotoFromFile(file: File) = SnapPhotoFile(file)
}

class SnapPhotoFile internal constructor(val file: File)
