/*
 * Drives the app under Robolectric from a JSON script of steps and prints everything that comes
 * back. Each step either invokes a method on the AltaniaServices method channel, listens to or
 * cancels the EventStream channel, or acts on the screen the app opened: it taps a view found by
 * id name, types into the focused field, picks a list row or presses back. After each step the
 * main looper is idled and new toasts are printed. Then, if a screen was open when the step began,
 * it is saved as a PNG or, once finished, its result is handed back to MainActivity; otherwise the
 * next activity started for result is launched. `screen` holds at most one such activity at a
 * time, and `shots` and `toasts` carry counts across steps.
 */
package com.cylenor.fennetra

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The README's start command, not a test: Android launches MainActivity here, and the Dart side is
 * played from the JSON steps in the file that -Dcalls names. Everything that comes back is printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunCalls {
    /**
     * Screenshots are written here, and the printer directory defaults to a folder inside it.
     */
    private val out = File("target/run").absoluteFile
    private lateinit var main: MainActivity
    private var screen: ActivityController<out Activity>? = null
    private var shots = 0
    private var toasts = 0

    @Test
    fun run() {
        // The file must hold a JSON array of objects; without -Dcalls the run stops with the
        // message before MainActivity is launched.
        val steps = JsonParser.parseString(File(System.getProperty("calls") ?: error("give the file of calls with -Dcalls=FILE")).readText()).asJsonArray
        // Set only when absent, so a termica.dir given on the command line wins; the last line
        // prints whichever is in effect.
        if (System.getProperty("termica.dir") == null) System.setProperty("termica.dir", File(out, "printer").path)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = main.flutterEngine.dartExecutor.binaryMessenger
        for (element in steps) {
            val step = element.asJsonObject
            println("> $step")
            // Taken before the step runs, so a step that starts an activity leaves this null and
            // the step ends in open(), while a step on an open screen ends in settle().
            val view = screen?.get()
            when {
                step.has("call") -> {
                    val method = step["call"].asString
                    // Arguments are wrapped under the key "args", e.g. {"call":"x","args":5} sends
                    // {args=5}; a step without "args" sends null.
                    val arguments = step["args"]?.let { mapOf("args" to value(it)) }
                    messenger.invokeMethod("samples.flutter.altania/AltaniaServices", method, arguments, Reply(method))
                }
                step.has("listen") -> messenger.listen("samples.flutter.stream/EventStream", value(step["listen"]), Events)
                step.has("cancel") -> messenger.cancel("samples.flutter.stream/EventStream", null)
                // Channel steps are matched first, so they work with or without a screen; screen
                // steps with nothing open are only reported.
                view == null -> println("no screen is open")
                // The tap target is an id resource name, looked up in the open activity's package.
                step.has("tap") -> view.findViewById<View>(view.resources.getIdentifier(step["tap"].asString, "id", view.packageName)).performClick()
                // Characters go in one at a time so text watchers see each keystroke; with no
                // focused EditText, first() throws NoSuchElementException.
                step.has("type") -> views(view.window.decorView).filterIsInstance<EditText>().first { it.isFocused }.let { field -> step["type"].asString.forEach { field.text.append(it) } }
                step.has("choose") -> choose(view, step["choose"].asInt)
                step.has("back") -> view.onBackPressed()
            }
            // Runs work posted to the main thread, such as channel replies and handler posts,
            // before toasts are read and the screen is saved.
            ShadowLooper.idleMainLooper()
            printToasts()
            if (view != null) settle() else open()
        }
        println("printed: ${File(System.getProperty("termica.dir")).absolutePath}")
    }

    private fun open() {
        // Takes the next intent started for result from MainActivity; if there is none, no screen
        // opens.
        val next = shadowOf(main).nextStartedActivityForResult ?: return
        @Suppress("UNCHECKED_CAST")
        screen = Robolectric.buildActivity(Class.forName(next.intent.component!!.className) as Class<Activity>, next.intent).setup()
        ShadowLooper.idleMainLooper()
        println("opened ${next.intent.component!!.shortClassName}")
        // Saves the first frame at once, or returns the result if the activity finished during
        // setup.
        settle()
    }

    /** Saves the open screen, or hands the result of a finished one back to MainActivity. */
    private fun settle() {
        val view = screen!!.get()
        // A finishing activity is torn down and its result given to MainActivity with the intent
        // it was started with.
        if (view.isFinishing) {
            val result = shadowOf(view)
            println("${view.localClassName} finished with ${result.resultCode}")
            screen!!.pause().stop().destroy()
            // Cleared first, so the next step sees no screen and an activity started while
            // handling the result is picked up by open().
            screen = null
            shadowOf(main).receiveResult(view.intent, result.resultCode, result.resultIntent)
            ShadowLooper.idleMainLooper()
            printToasts()
            return
        }
        // The decor needs a width and height above zero for createBitmap, which layout() gives it.
        val decor = layout(view)
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Pre-increment, so the first file is screen-1.png.
        val file = File(out, "screen-${++shots}.png")
        out.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }

    /**
     * Measures and lays out the decor at exactly the display size, so views have sizes and
     * positions for drawing and for RecyclerView rows.
     */
    private fun layout(view: Activity): View {
        val decor = view.window.decorView
        val metrics = view.resources.displayMetrics
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        return decor
    }

    private fun choose(view: Activity, row: Int) {
        // Takes the first shown RecyclerView in tree order.
        val list = views(layout(view)).filterIsInstance<RecyclerView>().first { it.isShown }
        // Rows are counted from 1: choose 3 scrolls to adapter position 2, lays out again so that
        // holder is bound, then clicks it; a row past the end fails on !!.
        list.scrollToPosition(row - 1)
        layout(view)
        list.findViewHolderForAdapterPosition(row - 1)!!.itemView.performClick()
    }

    /**
     * Depth-first, parent before children, root included.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun printToasts() {
        val shown = shadowOf(main.application).shownToasts
        // Skips toasts already printed; the text is read from the shadow's field by reflection.
        for (toast in shown.drop(toasts)) println("toast: ${ReflectionHelpers.getField<String>(shadowOf(toast), "text")}")
        // Remembers how many were printed, so each toast is printed once.
        toasts = shown.size
    }

    /** A JSON value as Flutter's codec delivers it. */
    private fun value(json: JsonElement): Any? = when {
        json.isJsonNull -> null
        json is JsonObject -> json.entrySet().associate { it.key to value(it.value) }
        json is JsonArray -> json.map { value(it) }
        // Text with '.', 'e' or 'E' becomes a Double; other numbers are a Long narrowed to Int
        // when it fits, e.g. 5 gives Int 5, 3000000000 stays Long and 2.0 gives Double 2.0.
        json.asJsonPrimitive.isNumber -> json.asString.let { n ->
            if (n.any { it in ".eE" }) n.toDouble() else n.toLong().let { if (it.toInt().toLong() == it) it.toInt() else it }
        }
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        else -> json.asString
    }

    /**
     * Prints each outcome of a method call, tagged with the method name.
     */
    private class Reply(val method: String) : MethodChannel.Result {
        override fun success(result: Any?) = println("reply $method: success $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("reply $method: error $errorCode $errorMessage")
        override fun notImplemented() = println("reply $method: notImplemented")
    }

    /**
     * One sink for every listen step; it prints events, errors and end of stream.
     */
    private object Events : EventChannel.EventSink {
        override fun success(event: Any?) = println("event: $event")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("error event: $errorCode $errorMessage")
        override fun endOfStream() = println("end of stream")
    }
}
