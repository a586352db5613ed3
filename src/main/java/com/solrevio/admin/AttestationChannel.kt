/*
 * Lets Dart ask Google Play Integrity for a token bound to a nonce that Dart supplies. register
 * installs a handler whose only method, requestToken, checks the nonce and starts the asynchronous
 * request, and deliverMain hands the outcome back on the main thread. A missing nonce, a thrown
 * exception or a failed task all answer with success(null) instead of an error, so Dart always
 * gets either a token string or null.
 */
package com.solrevio.admin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object AttestationChannel {

    private const val CHANNEL_NAME = "gplus.attestation"

    fun register(flutterEngine: FlutterEngine, context: Context) {
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_NAME,
        )
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "requestToken" -> {
                    // Arguments that are not a map, or a nonce that is not a String, give null
                    // here, and requestToken turns that into a null reply.
                    val nonce = (call.arguments as? Map<*, *>)?.get("nonce") as? String
                    requestToken(context, nonce, result)
                }

                else -> result.notImplemented()
            }
        }
    }

    private fun requestToken(
        context: Context,
        nonce: String?,
        result: MethodChannel.Result,
    ) {
        // A null, empty or whitespace-only nonce such as "  " is answered with null without
        // contacting Play services.
        if (nonce.isNullOrBlank()) {
            deliverMain(result, null)
            return
        }
        // The catch covers only synchronous throws from creating the manager, building the request
        // or starting the call; errors that arrive later go to the failure listener.
        try {
            val integrityManager: IntegrityManager = IntegrityManagerFactory.create(context)
            val request = IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .build()
            integrityManager.requestIntegrityToken(request)
                .addOnSuccessListener { response ->
                    deliverMain(result, response.token())
                }
                .addOnFailureListener {
                    deliverMain(result, null)
                }
        } catch (_: Throwable) {
            deliverMain(result, null)
        }
    }

    private fun deliverMain(result: MethodChannel.Result, token: String?) {
        // Flutter replies must be sent on the platform thread, so this posts to the main looper
        // and makes no assumption about which thread the listeners run on.
        Handler(Looper.getMainLooper()).post { result.success(token) }
    }
}
