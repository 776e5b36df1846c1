/*
 * Starts MainActivity under Robolectric and talks to it over its binary messenger the way the
 * Flutter side would. call sends a method call and runs the main looper, then returns every answer
 * gathered so far. listen subscribes to the event channel and appends each event, or "error
 * <code>", to events. Each instance builds its own activity.
 */
package com.cylenor.fennetra

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Launches MainActivity as Android does and calls its channels as the Flutter app does. */
class DartSide {
    /**
     * setup takes the activity through its start-up lifecycle, so its Flutter engine and channel
     * handlers exist before any call is made.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    val events = mutableListOf<Any?>()

    /**
     * Records each outcome as one element: the result, "error <code>" or "notImplemented". Tests
     * use single() to check that exactly one answer came back.
     */
    class Reply : MethodChannel.Result {
        val values = mutableListOf<Any?>()
        override fun success(result: Any?) { values += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { values += "error $errorCode" }
        override fun notImplemented() { values += "notImplemented" }
    }

    fun call(method: String, args: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        // The arguments are wrapped under the key "args", so a call with no arguments still sends
        // a map holding an empty map.
        messenger.invokeMethod("samples.flutter.altania/AltaniaServices", method, mapOf("args" to args), reply)
        // Idling the main looper runs the handler work already posted. An answer sent later from
        // another thread is not awaited here.
        ShadowLooper.idleMainLooper()
        return reply
    }

    fun listen(arguments: Any?) {
        messenger.listen("samples.flutter.stream/EventStream", arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += "error $errorCode" }
            override fun endOfStream() {}
        })
        // The looper is idled here too, so events posted during the subscription are already in
        // events when listen returns.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Cancels the event stream subscription on the same channel, passing null as the arguments.
     */
    fun cancel() = messenger.cancel("samples.flutter.stream/EventStream", null)
}
