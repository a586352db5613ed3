// Stand-in for Play Integrity's IntegrityManager (an attestation service, not rebuilt here): the token is
// the request's nonce and the app's package name as unsigned JSON, and claims no verdict. As the library
// documents, a nonce that is not web-safe base64 fails the request.
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import org.json.JSONObject

object IntegrityManagerFactory {
    fun create(context: Context) = IntegrityManager(context.packageName)
}

class IntegrityManager internal constructor(private val packageName: String) {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        val nonce = request.nonce()
        if (!nonce.matches(Regex("[A-Za-z0-9_-]+=*"))) {
            return Task.forException(IllegalArgumentException("NONCE_IS_NOT_BASE64"))
        }
        val details = JSONObject().put("nonce", nonce).put("requestPackageName", packageName)
        return Task.forResult(IntegrityTokenResponse(JSONObject().put("requestDetails", details).toString()))
    }
}
