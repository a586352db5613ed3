// Stand-in for Flutter's BinaryMessenger (the host, not rebuilt here): the pipe between the Android side,
// whose channels register their handlers by channel name, and the side that plays Dart, which calls them.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Dart side: a call to a channel with no handler is answered as not implemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    /** Dart side: listens to an event channel; false when no such channel is registered. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink): Boolean =
        streamHandlers[channel]?.onListen(arguments, events) != null

    /** Dart side: cancels the stream of an event channel. */
    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
