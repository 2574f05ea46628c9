// Stand-in for the Flutter activity base (the Flutter engine is a host, not rebuilt): when created it makes
// the engine and hands it to configureFlutterEngine, where the app registers its method channels, and keeps it
// for the Dart side.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var engine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine()
        configureFlutterEngine(engine)
    }

    /**
     * Empty here, unlike Flutter's, which registers the app's generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
