/*
 * Registers five platform channels when the Flutter engine is configured, after super has done its
 * own setup. Attestation and DND get the application context, and the last two get the activity
 * itself.
 */
package com.solrevio.admin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ShazamChannel.register(flutterEngine)
        AttestationChannel.register(flutterEngine, applicationContext)
        DndChannel.register(flutterEngine, applicationContext)
        ScreenCaptureChannel.register(this, flutterEngine)
        SnapchatShareChannel.register(this, flutterEngine)
    }
}
