package online.elvotro.mapka.preview

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, run as `mvn -B -ntp test -Dtest=StartApp`: the host's part and no more. It installs the key-store
 * stand-in and begins the server stand-in, launches MainActivity (MapkApplication from the manifest), waits for
 * the catalog and the home screen, saves a screenshot of the window and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    init { StandIn.begin() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.awaitMap { rule.activity }
        val file = File(System.getProperty("screenshot.file", "target/screen.png"))
        saveScreenshot(rule.activity, file)
        println("Screenshot: ${file.absolutePath}\nTexts on screen:\n" + rule.screenTexts().joinToString("\n"))
    }
}

/**
 * Waits until the home tabs show, the load status bar is gone and the catalog's style is on the map. The
 * node queries come first: they let the main looper run, which the map's callbacks need.
 */
internal fun ComposeTestRule.awaitMap(activity: () -> MainActivity) = waitUntil("the map and the home screen", 30_000) {
    onAllNodes(hasText("Профиль")).fetchSemanticsNodes().isNotEmpty() &&
        onAllNodes(hasText("карту…", substring = true)).fetchSemanticsNodes().isEmpty() &&
        activity().map?.style != null
}

/** Texts and content descriptions of every node on screen, in tree order. */
internal fun ComposeTestRule.screenTexts(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }) +
            node.children.flatMap(::walk)
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
}

/** The window as drawn (PixelCopy, which native graphics renders), saved as PNG. */
internal fun saveScreenshot(activity: Activity, file: File) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    var copied = -1
    PixelCopy.request(activity.window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(copied == PixelCopy.SUCCESS) { "PixelCopy: $copied" }
    file.absoluteFile.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
