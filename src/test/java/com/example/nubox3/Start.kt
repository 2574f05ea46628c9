/*
 * Holds helpers shared by the tests and a Robolectric entry point that replays a scripted session
 * read from system properties. send pushes one MethodCall through the stub messenger and captures
 * the reply synchronously. install registers a launchable package, and withExtras copies a JSON
 * object into string extras. Start installs the listed apps, launches MainActivity, runs each
 * scripted call, and answers every YippiePOS request the call starts.
 */
package com.example.nubox3

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yippiepos.YippiePos

/** Sends one call from the Dart side over the app's channel; gives the reply as it was when given. */
fun send(activity: MainActivity, method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
    // The stub messenger runs the handler at once, so this holds the answer by the time send
    // returns, or null if the handler has not answered yet.
    var reply: Any? = null
    activity.engine.dartExecutor.binaryMessenger.send("flutter.native/helper", MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) {
            // toMap takes a copy, so a map the activity clears after replying still reads as it
            // was, and any other result is kept as is.
            reply = (result as? Map<*, *>)?.toMap() ?: result
        }

        override fun notImplemented() {
            reply = "not implemented"
        }
    })
    return reply
}

/** Installs a package with a launcher activity on the device. */
fun install(packageName: String) {
    val component = ComponentName(packageName, "$packageName.Launcher")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(component)
    // The MAIN/LAUNCHER filter lets launcher queries for this package resolve to the component.
    packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

fun withExtras(intent: Intent, json: JSONObject): Intent {
    // getString coerces every value to text, so {"n":5} becomes the string extra "5".
    json.keys().forEach { intent.putExtra(it, json.getString(it)) }
    return intent
}

// The README's start: runs MainActivity as the hosts do and plays the Dart side (system properties apps, launch, calls).
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // apps is a comma-separated list of package names, and the blanks around each name are
        // trimmed.
        System.getProperty("apps")?.split(",")?.forEach { install(it.trim()) }
        val launch = Intent(Intent.ACTION_MAIN)
        System.getProperty("launch")?.let { withExtras(launch, JSONObject(it)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        // calls is a semicolon-separated script. Each entry is a method name, optionally followed
        // by a space and a JSON object, such as receiveMessageSale {"amt":"1.00"}. Empty entries
        // are skipped, and an entry without a space gets {}.
        for (line in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(" ")
            val json = JSONObject(line.substringAfter(" ", "{}"))
            println("call: $method $json")
            // newIntent is not a channel method: its JSON becomes extras of an intent delivered to
            // the running activity.
            if (method == "newIntent") {
                controller.newIntent(withExtras(Intent(), json))
            } else {
                // The arguments keep their JSON types, so numbers stay numbers here, unlike in
                // withExtras.
                println("reply: ${send(activity, method, json.keys().asSequence().associateWith { json.get(it) })}")
            }
            // Drains every activity that this step started and answers each YippiePOS request with
            // an approved reply.
            while (true) {
                val started = shadowOf(activity).nextStartedActivityForResult ?: break
                val intent = started.intent
                val extras = intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
                println("started: ${intent.action} ${intent.component?.flattenToShortString()} data=${intent.data} type=${intent.type} requestCode=${started.requestCode} extras=$extras")
                // The == true is there because the action may be null.
                if (intent.action?.startsWith("com.finexuscards.yippiepos.") == true) {
                    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, YippiePos.answer(intent))
                    println("YippiePOS answered")
                }
            }
        }
    }
}
