/*
 * Test helper: runs MainActivity under Robolectric against the stub backend on localhost and drives
 * it through Compose semantics (find by text, click, type), waiting for the app's coroutines.
 */
package app.linkapp.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.linkapp.tv.stubs.StubBackend
import java.io.File
import java.net.URI
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AppDriver(intent: Intent? = null) : AutoCloseable {
    val stub = StubBackend(URI(BuildConfig.DEFAULT_ENDPOINT).port)
    val controller: ActivityController<MainActivity> =
        (if (intent != null) Robolectric.buildActivity(MainActivity::class.java, intent) else Robolectric.buildActivity(MainActivity::class.java)).setup()
    val activity: MainActivity get() = controller.get()

    /** Lets the main looper and background work run for a while. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(10) } while (System.currentTimeMillis() < end)
    }

    private fun root(v: View = activity.window.decorView): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        root()?.semanticsOwner?.unmergedRootSemanticsNode?.let(::walk)
        return out
    }

    private fun textOf(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ") { it.text }

    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotEmpty() }

    /** Waits until some text on screen contains [s]. */
    fun waitFor(s: String, ms: Long = 8000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (texts().any { s in it }) return true; settle(100) }
        return false
    }

    fun shows(s: String) = texts().any { s in it }

    /** Clicks the nearest clickable node at or above the first text containing [s]. */
    fun click(s: String) {
        check(waitFor(s)) { "No \"$s\" in ${texts()}" }
        var n: SemanticsNode? = nodes().first { s in textOf(it) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "\"$s\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the first editable field. */
    fun type(value: String) {
        val n = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    fun screenshot(file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() { controller.pause().stop().destroy(); stub.stop() }
}
