/*
 * Tests the crop pipeline in ImageStorage and the gesture clamping in updateTransform without any
 * screen. Crops run on generated PNGs placed in the image directory and are decoded back to check
 * their size and pixels. Input checks are exercised with malformed selections and with a source
 * outside that directory. updateTransform is called in sequence on shared state holders, so each
 * step starts from the zoom, rotation and offsets the previous step left.
 */
package ru.rentelor.buyerscards.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rentelor.buyerscards.imageDirectory
import ru.rentelor.buyerscards.storage.ImageCropSelection
import ru.rentelor.buyerscards.storage.ImageStorage
import ru.rentelor.buyerscards.writeImage

@RunWith(RobolectricTestRunner::class)
class CropTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val storage = ImageStorage(context)
    /**
     * Starts at 0,0 with a size of 1 by 1, which these tests use to crop the whole source.
     */
    private val whole = ImageCropSelection(0f, 0f, 1f, 1f)

    private fun decode(path: String): Bitmap = BitmapFactory.decodeFile(path)

    @Test
    fun cropsAreCappedPngsOfTheCardRatioAndCodesGetTheirContrastStretched() {
        // Dark grey against light grey: a washed-out photo of a code.
        val source = writeImage(File(imageDirectory(context), "wide.png"), 2800, 1000, Color.rgb(90, 90, 90), Color.rgb(160, 160, 160))

        // runBlocking is needed because the crop functions suspend. Each returns the path of the
        // crop it wrote.
        val code = decode(runBlocking { storage.cropBarcode(source.path, whole) })
        val logo = decode(runBlocking { storage.cropLogo(source.path, whole) })

        // Both crops have the card ratio of about 1.586 and are scaled down from the 2800 px wide
        // source: codes come out at 2400 by 1513 and logos at 2000 by 1261.
        assertEquals(listOf(2400, 1513), listOf(code.width, code.height))
        assertEquals(listOf(2000, 1261), listOf(logo.width, logo.height))
        // The code crop is contrast-stretched, so grey 90 turns black and grey 160 turns white at
        // the two ends. The logo crop keeps grey 90 unchanged.
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(code.getPixel(10, 10), code.getPixel(2390, 10)))
        assertEquals(Color.rgb(90, 90, 90), logo.getPixel(10, 10))
    }

    @Test
    fun badSelectionsAndSourcesOutsideTheImageFolderAreRefused() {
        val source = writeImage(File(imageDirectory(context), "code.png")).path
        // A NaN coordinate, an infinite rotation and a zero height must each be refused with
        // IllegalArgumentException.
        for (selection in listOf(whole.copy(left = Float.NaN), whole.copy(rotationDegrees = Float.POSITIVE_INFINITY), whole.copy(height = 0f))) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { storage.cropBarcode(source, selection) } }
        }
        // This is the same kind of image, but placed in the cache directory, outside the image
        // directory the crop accepts.
        val outside = writeImage(File(context.cacheDir, "code.png")).path
        val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { storage.cropBarcode(outside, whole) } }
        assertEquals("Файл изображения кода недоступен", error.message)
    }

    @Test
    fun updateTransformKeepsZoomAndRotationInRangeAndTheFrameCovered() {
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        val zoom = mutableFloatStateOf(1f)
        val rotation = mutableFloatStateOf(0f)
        val viewport = mutableStateOf(IntSize(300, 200))
        val offsetX = mutableFloatStateOf(0f)
        val offsetY = mutableFloatStateOf(0f)
        // Binds the fixed bitmap and state holders, so each call passes only the gesture, while
        // the holders keep their values between calls.
        fun update(newZoom: Float, newRotation: Float, panX: Float = 0f, panY: Float = 0f) =
            updateTransform(bitmap, zoom, rotation, viewport, offsetX, offsetY, newZoom, newRotation, panX, panY)

        // Zoom is capped at 6, and rotation is wrapped so that 190 becomes -170.
        update(10f, 190f)
        assertEquals(listOf(6f, -170f), listOf(zoom.floatValue, rotation.floatValue))
        // Zoom below 1 is raised to 1, and 180 wraps to -180, so rotation stays from -180 up to
        // but not including 180.
        update(0.5f, 180f)
        assertEquals(listOf(1f, -180f), listOf(zoom.floatValue, rotation.floatValue))

        // At zoom 2 the 600x400 image may move 150 and 100 px before the 300x200 frame shows an edge.
        update(2f, 0f, panX = 1_000f, panY = -1_000f)
        assertEquals(listOf(150f, -100f), listOf(offsetX.floatValue, offsetY.floatValue))
        // At zoom 1 the image exactly fills the frame, so the offsets of 150 and -100 from the
        // step before are pulled back to 0.
        update(1f, 0f)
        assertEquals(listOf(0f, 0f), listOf(offsetX.floatValue, offsetY.floatValue))
    }
}
