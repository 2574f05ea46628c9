// Stand-in for Flutter's method channel (the Flutter engine is a host, not rebuilt).
package x6

import io.flutter.embedding.engine.a_2

class k_2(private val messenger: a_2.Messenger, private val name: String) {
    /** The reply to one call, given by its caller. */
    interface d_2 {
        fun success(result: Any?)
        fun notImplemented()
    }

    /** Registers the handler of this channel's calls. */
    fun e(handler: (j_2, d_2) -> Unit) {
        messenger.handlers[name] = handler
    }
}
