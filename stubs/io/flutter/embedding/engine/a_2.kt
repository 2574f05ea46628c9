// Stand-in for the Flutter engine (a host, not rebuilt): j().k() gives the messenger that method channels
// register on, and the messenger hands each call from the Dart side to the handler under its channel's name.
package io.flutter.embedding.engine

import x6.j_2
import x6.k_2

class a_2 {
    class Messenger {
        val handlers = HashMap<String, (j_2, k_2.d_2) -> Unit>()

        fun send(channel: String, call: j_2, reply: k_2.d_2) = handlers.getValue(channel)(call, reply)
    }

    private val messenger = Messenger()

    /** The Dart executor. */
    fun j() = this

    /** Its messenger. */
    fun k() = messenger
}
