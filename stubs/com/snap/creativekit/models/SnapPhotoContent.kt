// Stand-in for Snap Creative Kit's photo content (not served by any registry reached here): the photo and
// the link attached to it.
package com.snap.creativekit.models

import com.snap.creativekit.SnapPhotoFile

class SnapPhotoContent(val photo: SnapPhotoFile) {
    var link: String? = null
        private set

    fun setAttachmentUrl(url: String) {
        link = url
    }
}
