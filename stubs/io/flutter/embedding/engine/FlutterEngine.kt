// Stand-in for the Flutter engine (a host, not rebuilt): dartExecutor.binaryMessenger is the messenger that
// method channels register on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's engine constructor needs a Context, but this one takes none.
 */
class FlutterEngine {
    /** The Dart executor: in this stand-in, the engine itself. */
    val dartExecutor get() = this

    val binaryMessenger = BinaryMessenger()
}
