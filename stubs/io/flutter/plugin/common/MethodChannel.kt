// Stand-in for Flutter's method channel (the Flutter engine is a host, not rebuilt).
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /** The reply to one call, given by its caller. */
    interface Result {
        /**
         * Flutter's Result also has error(), which this stub lacks.
         */
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.handlers[name] = handler
    }
}
