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
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import app.linkapp.tv.data.dataStore
import app.linkapp.tv.stubs.StubBackend
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URI
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AppDriver(intent: Intent? = null) : AutoCloseable {
    val stub = StubBackend(URI(BuildConfig.DEFAULT_ENDPOINT).port)

    init {
        // The settings store lives as long as the process, so each run starts from cleared settings.
        runBlocking { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } }
        // Compose's main-thread dispatcher outlives each test, marked as waiting for a message or
        // frame that Robolectric dropped at the reset, so it would never run again; clear that.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        for (flag in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch")) field(flag).setBoolean(main, false)
        (field("toRunTrampolined").get(main) as MutableCollection<*>).clear()
        (field("toRunOnFrame").get(main) as MutableCollection<*>).clear()
    }

    val controller: ActivityController<MainActivity> =
        (if (intent != null) Robolectric.buildActivity(MainActivity::class.java, intent) else Robolectric.buildActivity(MainActivity::class.java)).setup()
    val activity: MainActivity get() = controller.get()

    /** Lets the main looper and background work run for a while. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            // Compose remeasures on draw, which nothing calls here, so lazy lists would not fill.
            Snapshot.sendApplyNotifications()
            root()?.measureAndLayoutForTest()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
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
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ") { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")

    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotEmpty() }

    /** Waits until some text on screen contains [s]. */
    fun waitFor(s: String, ms: Long = 8000): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (texts().any { s in it }) return true; settle(100) }
        return false
    }

    fun shows(s: String) = texts().any { s in it }

    /** The left edge on screen of the first node whose text is [s]. */
    fun left(s: String) = nodes().first { textOf(it) == s }.boundsInRoot.left

    private fun subtreeText(n: SemanticsNode): String =
        (listOf(textOf(n)) + n.children.map(::subtreeText)).filter { it.isNotEmpty() }.joinToString(" ")

    /** The clickable node whose text is [s], or else one whose text contains it; the first one, or the last. */
    private fun clickable(s: String, last: Boolean = false): SemanticsNode {
        check(waitFor(s)) { "No \"$s\" in ${texts()}" }
        val clickable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val found = clickable.filter { subtreeText(it) == s }.ifEmpty { clickable.filter { s in subtreeText(it) } }
        return checkNotNull(if (last) found.lastOrNull() else found.firstOrNull()) { "\"$s\" is not clickable" }
    }

    /** Focuses the clickable item that holds [s], as the remote would, and returns all its text. */
    fun itemText(s: String): String {
        clickable(s).config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        settle()
        return subtreeText(clickable(s))
    }

    fun click(s: String, last: Boolean = false) {
        clickable(s, last).config[SemanticsActions.OnClick].action!!.invoke()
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
