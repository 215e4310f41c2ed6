/*
 * Stores card images as files in one directory under the app's private files directory, and hands
 * out their absolute paths as the handles that later calls take back. New files come from
 * temp-file creation for the camera and imports, or from copying a content `Uri`. Deletion and
 * cropping act only on files whose canonical parent is that directory. Cropping decodes, rotates,
 * cuts out a fractional selection, scales it to a fixed aspect ratio, may stretch contrast, and
 * writes a PNG. The suspend methods do their work on `Dispatchers.IO`.
 */
package ru.rentelor.buyerscards.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageStorage(private val context: Context) {

    /**
     * Each access builds a new `File` and calls `mkdirs`, so the directory is recreated if it was
     * removed; a failed `mkdirs` is ignored here.
     */
    private val imageDirectory: File
        get() = File(context.filesDir, DIRECTORY_NAME).apply { mkdirs() }

    /**
     * `createTempFile` picks a unique name starting with "card_" and ending in ".jpg" and creates
     * the empty file, so callers get a file that already exists.
     */
    fun createCameraFile(): File =
        File.createTempFile("card_", ".jpg", imageDirectory)

    fun managedFile(path: String?): File? {
        if (path.isNullOrBlank()) {
            return null
        }
        // `canonicalFile` resolves ".." and symlinks, so a path like "card_images/../x" or a file
        // in a subfolder fails the parent check below and yields null.
        val file = File(path).canonicalFile
        val directory = imageDirectory.canonicalFile
        return file.takeIf { it.parentFile == directory && it.isFile }
    }

    fun createImportedImageFile(extension: String): File {
        // The match is exact and includes the dot, so "jpg" or ".JPG" both become ".img".
        val safeExtension = if (extension in setOf(".jpg", ".jpeg", ".png", ".webp")) extension else ".img"
        return File.createTempFile("import_", safeExtension, imageDirectory)
    }

    suspend fun `import`(uri: Uri): String = withContext(Dispatchers.IO) {
        val mimeType = context.contentResolver.getType(uri)
        // A null or unlisted MIME type falls back to ".jpg", so the extension only names the file
        // and does not prove its format.
        val extension = when (mimeType) {
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            else -> ".jpg"
        }
        val target = File(imageDirectory, "card_${UUID.randomUUID()}$extension")
        try {
            // A null stream from `openInputStream` becomes an `IllegalStateException` through
            // `error`. Any failure, cancellation included, deletes the partly written target and
            // rethrows.
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().buffered().use { output ->
                    input.copyTo(output)
                }
            } ?: error("Не удалось открыть выбранное изображение")
        } catch (throwable: Throwable) {
            target.delete()
            throw throwable
        }
        target.absolutePath
    }

    suspend fun delete(path: String?) = withContext(Dispatchers.IO) {
        if (path.isNullOrBlank()) {
            return@withContext
        }
        // The same canonical-parent check as `managedFile` is used, but without `isFile`. Paths
        // outside the directory are ignored silently, and the result of `delete` is discarded.
        val file = File(path).canonicalFile
        val directory = imageDirectory.canonicalFile
        if (file.parentFile == directory) {
            file.delete()
        }
    }

    /**
     * This and `cropBarcode` differ only in file prefix, width cap (2000 vs 2400) and whether
     * contrast is stretched.
     */
    suspend fun cropLogo(sourcePath: String, selection: ImageCropSelection): String =
        cropImage(
            sourcePath = sourcePath,
            selection = selection,
            outputPrefix = "logo_",
            maxOutputWidth = MAX_LOGO_WIDTH,
            shouldEnhanceContrast = false,
            unavailableMessage = "Файл логотипа недоступен",
            saveErrorMessage = "Не удалось сохранить логотип",
        )

    suspend fun cropBarcode(sourcePath: String, selection: ImageCropSelection): String =
        cropImage(
            sourcePath = sourcePath,
            selection = selection,
            outputPrefix = "code_",
            maxOutputWidth = MAX_BARCODE_WIDTH,
            shouldEnhanceContrast = true,
            unavailableMessage = "Файл изображения кода недоступен",
            saveErrorMessage = "Не удалось сохранить изображение кода",
        )

    private suspend fun cropImage(
        sourcePath: String,
        selection: ImageCropSelection,
        outputPrefix: String,
        maxOutputWidth: Int,
        shouldEnhanceContrast: Boolean,
        unavailableMessage: String,
        saveErrorMessage: String,
    ): String = withContext(Dispatchers.IO) {
        // These checks throw `IllegalArgumentException` for NaN, infinite or non-positive values
        // before any file is decoded.
        require(selection.left.isFinite() && selection.top.isFinite())
        require(selection.width.isFinite() && selection.height.isFinite())
        require(selection.rotationDegrees.isFinite())
        require(selection.width > 0f && selection.height > 0f)
        val source = File(sourcePath).canonicalFile
        val directory = imageDirectory.canonicalFile
        require(source.parentFile == directory && source.isFile) {
            unavailableMessage
        }
        val original = decodeForCrop(source)
        // Selection fractions refer to the rotated bitmap, so after a 90 or 270 degree turn its
        // width and height are swapped.
        val rotated = original.rotateForCrop(selection.rotationDegrees)
        // Selection is given as fractions of the rotated image; keep at least one pixel.
        val left = selection.left.coerceIn(0f, 0.999f)
        val top = selection.top.coerceIn(0f, 0.999f)
        val right = (selection.left + selection.width).coerceIn(left + 0.001f, 1f)
        val bottom = (selection.top + selection.height).coerceIn(top + 0.001f, 1f)
        // `floor` on the start and `ceil` on the end round outward, and the coercion keeps at
        // least one pixel inside the bounds. For example, width 1000, left 0.2 and right 0.7 give
        // pixels 200..700, a 500-pixel-wide crop.
        val pixelLeft = floor(rotated.width * left).toInt().coerceIn(0, rotated.width - 1)
        val pixelTop = floor(rotated.height * top).toInt().coerceIn(0, rotated.height - 1)
        val pixelRight = ceil(rotated.width * right).toInt().coerceIn(pixelLeft + 1, rotated.width)
        val pixelBottom = ceil(rotated.height * bottom).toInt().coerceIn(
            pixelTop + 1,
            rotated.height,
        )
        val cropped = Bitmap.createBitmap(
            rotated,
            pixelLeft,
            pixelTop,
            pixelRight - pixelLeft,
            pixelBottom - pixelTop,
        )
        val normalizedWidth = minOf(cropped.width, maxOutputWidth)
        // Height comes only from the width and the fixed ratio, so a selection with other
        // proportions is stretched. For example, width 500 gives 500/1.586 = 315.26, rounded to
        // 315. A 3000-wide logo crop is capped at 2000 and gets height 1261.
        val normalizedHeight = (normalizedWidth / OUTPUT_ASPECT_RATIO).roundToInt().coerceAtLeast(1)
        val normalized = if (cropped.width == normalizedWidth && cropped.height == normalizedHeight) {
            cropped
        } else {
            Bitmap.createScaledBitmap(cropped, normalizedWidth, normalizedHeight, true)
        }
        // `enhanceContrast` always returns a new bitmap, so when it is enabled, `output` is never
        // `normalized`.
        val output = if (shouldEnhanceContrast) normalized.enhanceContrast() else normalized
        val target = File(directory, "$outputPrefix${UUID.randomUUID()}.png")
        try {
            target.outputStream().buffered().use { stream ->
                check(output.compress(Bitmap.CompressFormat.PNG, 100, stream)) { saveErrorMessage }
            }
        } catch (throwable: Throwable) {
            target.delete()
            throw throwable
        } finally {
            // The identity checks recycle each intermediate once, even when a step returned its
            // input unchanged. This runs after both success and failure.
            if (output !== normalized) {
                output.recycle()
            }
            if (normalized !== cropped) {
                normalized.recycle()
            }
            if (cropped !== rotated) {
                cropped.recycle()
            }
            if (rotated !== original) {
                rotated.recycle()
            }
            original.recycle()
        }
        target.absolutePath
    }

    private fun Bitmap.rotateForCrop(rotationDegrees: Float): Bitmap {
        // This maps any angle into [0, 360). For example, -90 becomes 270 and 450 becomes 90.
        // Angles within 0.01 of 0 or 360 return the same bitmap.
        val rotation = ((rotationDegrees % 360f) + 360f) % 360f
        if (rotation < 0.01f || 360f - rotation < 0.01f) {
            return this
        }
        val matrix = Matrix().apply { postRotate(rotation) }
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }

    // Stretches luminance between the clipped low and high percentiles to the full 0..255 range.
    private fun Bitmap.enhanceContrast(): Bitmap {
        val histogram = IntArray(256)
        val pixels = IntArray(width)
        var samples = 0
        // Sampling keeps the histogram near 1000 points per side. For example, a 2400 by 1513
        // bitmap gives step 2, so every second pixel of every second row is read.
        val step = (maxOf(width, height) / CONTRAST_SAMPLE_SIZE).coerceAtLeast(1)
        for (y in 0 until height step step) {
            getPixels(pixels, 0, width, 0, y, width, 1)
            for (x in 0 until width step step) {
                histogram[pixels[x].luminance()]++
                samples++
            }
        }
        // With 100000 samples, `clipCount` is 1000. The minimum is the first luminance whose
        // running count exceeds 1000, and the maximum is the first whose running count exceeds
        // 98999.
        val clipCount = (samples * CONTRAST_CLIP_FRACTION).roundToInt()
        val minLuminance = histogram.percentile(clipCount)
        val maxLuminance = histogram.percentile(samples - clipCount - 1)
        if (maxLuminance - minLuminance < MIN_CONTRAST_RANGE) {
            // A narrow range returns an unchanged copy, which keeps the result a distinct bitmap
            // that the caller may recycle.
            return copy(Bitmap.Config.ARGB_8888, false)
        }
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val row = IntArray(width)
        for (y in 0 until height) {
            getPixels(row, 0, width, 0, y, width, 1)
            for (index in row.indices) {
                val original = row[index]
                val sourceLuminance = original.luminance()
                // This maps the minimum to 0 and the maximum to 255. For example, with min 40 and
                // max 200, luminance 120 becomes 127.5, rounded to 128. The delta of 8 is added to
                // every channel, with clamping, and alpha is kept.
                val normalized = ((sourceLuminance - minLuminance) * 255f / (maxLuminance - minLuminance))
                    .roundToInt()
                    .coerceIn(0, 255)
                val delta = normalized - sourceLuminance
                val alpha = original ushr 24
                val red = (((original ushr 16) and 0xFF) + delta).coerceIn(0, 255)
                val green = (((original ushr 8) and 0xFF) + delta).coerceIn(0, 255)
                val blue = ((original and 0xFF) + delta).coerceIn(0, 255)
                row[index] = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
            }
            result.setPixels(row, 0, width, 0, y, width, 1)
        }
        return result
    }

    private fun Int.luminance(): Int {
        val red = (this ushr 16) and 0xFF
        val green = (this ushr 8) and 0xFF
        val blue = this and 0xFF
        // The integer weights 299, 587 and 114 sum to 1000, and the +500 rounds the result. Even
        // pure white gives (255000 + 500) / 1000 = 255, so the result always fits the 256-entry
        // histogram.
        return (red * 299 + green * 587 + blue * 114 + 500) / 1000
    }

    private fun IntArray.percentile(count: Int): Int {
        var seen = 0
        for (luminance in indices) {
            seen += this[luminance]
            // This returns the first bin whose running total exceeds `count`. If no bin does,
            // `lastIndex` (255) is returned.
            if (seen > count) {
                return luminance
            }
        }
        return lastIndex
    }

    // Decodes into a software bitmap so pixels can be read, downscaling very large sources.
    private fun decodeForCrop(file: File): Bitmap =
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // For example, a 4000 by 3000 source gets scale 0.75 and decodes at 3000 by 2250.
            // Sources whose longer side is 3000 or less decode at full size.
            val maxSide = maxOf(info.size.width, info.size.height)
            if (maxSide > MAX_CROP_SOURCE_SIZE) {
                val scale = MAX_CROP_SOURCE_SIZE.toFloat() / maxSide
                decoder.setTargetSize(
                    (info.size.width * scale).roundToInt().coerceAtLeast(1),
                    (info.size.height * scale).roundToInt().coerceAtLeast(1),
                )
            }
        }

    companion object {
        private const val DIRECTORY_NAME = "card_images"
        private const val MAX_LOGO_WIDTH = 2000
        private const val MAX_BARCODE_WIDTH = 2400
        /**
         * Used as width divided by height when sizing every crop output.
         */
        private const val OUTPUT_ASPECT_RATIO = 1.586f
        private const val MAX_CROP_SOURCE_SIZE = 3000
        private const val CONTRAST_SAMPLE_SIZE = 1_000
        private const val CONTRAST_CLIP_FRACTION = 0.01f
        /**
         * Measured in luminance levels from 0 to 255; a clipped range below this skips stretching.
         */
        private const val MIN_CONTRAST_RANGE = 24
    }
}
