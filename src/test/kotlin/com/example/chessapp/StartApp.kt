/*
 * Launches MainActivity under Robolectric with native graphics and waits for Compose to go idle.
 * It then prints every text in the first screen's semantics tree and tries to draw the window's
 * root view into a PNG, so the printed texts still describe the screen when drawing fails.
 */
package com.example.chessapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here (not part of the test suite):
 * `./build.sh test -Dtest=StartApp` launches MainActivity, prints the first screen's texts and saves
 * target/start-screen.png where Robolectric's native graphics load.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        // Collects depth-first: a node's own text values come first, then each child's in order,
        // and a node without a Text property adds nothing.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("== First screen ==")
        // The unmerged tree keeps each text on its own node instead of folding it into a clickable
        // parent.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        try {
            val file = File("target/start-screen.png")
            val root = rule.activity.window.decorView.rootView
            // createBitmap throws on a zero width or height, and drawing needs native graphics;
            // both failures land in the catch below.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("No screenshot here (${e.javaClass.simpleName}): the texts above are the screen")
        }
    }
}
