/*
 * Runs as a test to produce a picture rather than to check behaviour: nothing is asserted, and the
 * run fails only if the offline status does not appear in time.
 */
package com.evnotra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity against the backend replacement, a CONNECT to an ID
 * that no host holds, then target/home-screen.png and the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowHomeScreen {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        useBackend()
        rule.onNodeWithText("PC Remote Buddy ID").performTextInput("rb-123-456-789")
        rule.onNodeWithText("CONNECT").performClick()
        // Waits up to 15 s, so the saved screen shows the status that the CONNECT ended with.
        rule.waitUntil(15000) { rule.onAllNodesWithText("Buddy ID is offline or incorrect").fetchSemanticsNodes().isNotEmpty() }
        val view = rule.activity.window.decorView
        // The bitmap has the decor view's laid-out size; drawing into it gives real pixels because
        // the class runs in NATIVE graphics mode.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory; the quality of 100 has no effect, since
        // PNG is lossless.
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/home-screen.png; its texts:")
        // Prints every node that has text, with a node's several texts joined by a slash.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().forEach {
            println("  " + it.config[SemanticsProperties.Text].joinToString(" / "))
        }
    }
}
