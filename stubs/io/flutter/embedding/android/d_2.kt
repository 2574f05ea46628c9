// Stand-in for the Flutter activity base (the Flutter engine is a host, not rebuilt): when created it makes
// the engine and hands it to A, where the app registers its method channels, and keeps it for the Dart side.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.a_2

open class d_2 : Activity() {
    lateinit var engine: a_2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = a_2()
        A(engine)
    }

    open fun A(flutterEngine: a_2) {}
}
