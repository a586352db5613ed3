// Stand-in for the Flutter engine's DartExecutor (the host, not rebuilt here): it holds the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
