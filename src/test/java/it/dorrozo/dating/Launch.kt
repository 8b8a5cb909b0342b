/*
 * Launches the app with no stored session, waits until navigation leaves the splash screen, and
 * prints the destination's label and every visible non-blank text. It then draws the window into a
 * bitmap and saves it as a PNG; native graphics mode is what makes that drawing real.
 */
package it.dorrozo.dating

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: opens the app as a user would, against the backend stand-in, waits for the screen
 * the splash routes to, prints its texts and writes a picture of it to app/target/launch.png.
 * Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AppTestBase() {

    @Test
    fun openApp() {
        launch()
        waitUntil { destination != com.selneria.app.R.id.splashScreenFragment }
        val root = activity.window.decorView
        println("Screen: " + activity.findNavControllerLabel())
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + File("target/launch.png").absolutePath)
    }

    private fun MainActivity.findNavControllerLabel() =
        androidx.navigation.Navigation.findNavController(this, com.selneria.app.R.id.navHostMain).currentDestination?.label

    /**
     * Walks the views depth first in child order; a hidden group hides all the texts inside it.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
