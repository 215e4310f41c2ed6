package ru.rentelor.buyerscards

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its host does (README: `mvn test -Dtest=LaunchApp`): MainActivity under
 * Robolectric. Prints what the first screen shows and saves it as target/app-start.png.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule(order = 0) val database = freshDatabase()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        composeRule.waitForIdle()
        println(composeRule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val window = composeRule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
