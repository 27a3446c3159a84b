/*
 * The README's start command: runs MainActivity under Robolectric (the host) with the stub backend
 * on localhost and saves a screenshot of the first screen to target/start.png.
 */
package app.linkapp.tv

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartRunner {
    @Test
    fun start() = AppDriver().use { app ->
        app.settle(3000)
        app.screenshot(File("target/start.png"))
        println("First screen: " + app.texts())
    }
}
