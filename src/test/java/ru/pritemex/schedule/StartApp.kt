/*
 * Not a check but a runner. It starts StubServer, waits up to 10 seconds for the login button, and
 * fills the address field with the server's base URL. After letting Compose settle, it renders the
 * activity's decor view into a bitmap. The server is stopped in finally even when a step throws.
 */
package ru.pritemex.schedule

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

// The README's start command: runs the app against the stand-in server, saves a screenshot and
// prints the screen's texts.
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The port defaults to 0, so the system picks a free one and baseUrl reports it.
        val server = StubServer().start()
        try {
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty()
            }
            composeRule.onNodeWithText("Адрес сервера").performTextReplacement(server.baseUrl)
            // Lets the text change recompose before the view is drawn.
            composeRule.waitForIdle()

            val view = composeRule.activity.window.decorView
            // The bitmap matches the decor view's size. The NATIVE graphics mode on the class is
            // what lets the drawing produce real pixels under Robolectric.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // A relative path, so the PNG lands in a target folder under the working directory.
            val file = File("target/start-screen.png")
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
            println(composeRule.onRoot().printToString())
        } finally {
            server.stop()
        }
    }
}
