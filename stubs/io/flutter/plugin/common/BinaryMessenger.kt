// Stand-in for Flutter's messenger (the Flutter engine is a host, not rebuilt): it hands each call from the
// Dart side, already decoded, to the handler under its channel's name.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /**
     * A channel without a handler throws here, whereas Flutter replies with null.
     */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) = handlers.getValue(channel)(call, reply)
}
