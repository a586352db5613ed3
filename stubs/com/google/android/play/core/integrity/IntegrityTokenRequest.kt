// Stand-in for Play Integrity's token request and response (an attestation service, not rebuilt here).
package com.google.android.play.core.integrity

class IntegrityTokenRequest private constructor(private val nonce: String) {
    fun nonce() = nonce

    class Builder internal constructor() {
        private var nonce = ""

        fun setNonce(nonce: String) = apply { this.nonce = nonce }

        fun build() = IntegrityTokenRequest(nonce)
    }

    companion object {
        fun builder() = Builder()
    }
}

class IntegrityTokenResponse internal constructor(private val token: String) {
    fun token() = token
}
