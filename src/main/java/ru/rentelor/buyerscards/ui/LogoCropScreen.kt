/*
 * Shows a crop screen where the user zooms, pans and rotates an image behind a fixed card-shaped
 * frame, then confirms the framed area. Two public entry points pass screen-specific texts to one
 * shared private screen. That screen keeps the zoom, the offsets, the rotation and the viewport
 * size as state keyed on sourcePath. Sliders and rotate buttons send changes through
 * updateTransform, which clamps them against the viewport. The canvas draws the bitmap at
 * coverScale times zoom, rotated around a pivot moved by the offset. On Done, currentSelection
 * turns the same state into fractions of the rotated image's bounding box plus the angle, and
 * decodeCropPreview decodes a downscaled software bitmap.
 */
package ru.rentelor.buyerscards.ui

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rentelor.buyerscards.storage.ImageCropSelection

/**
 * Logo variant of the crop screen: it only supplies the logo title, instruction and load-error
 * text, and passes state and callbacks through unchanged.
 */
@Composable
fun LogoCropScreen(
    sourcePath: String,
    isSaving: Boolean,
    snackbarHostState: SnackbarHostState,
    onCancel: () -> Unit,
    onConfirm: (ImageCropSelection) -> Unit
) = ImageCropScreen(
    sourcePath = sourcePath,
    title = "Кадрирование логотипа",
    instruction = "Раздвигайте двумя пальцами для масштаба и перемещайте изображение внутри рамки.",
    loadErrorMessage = "Не удалось открыть логотип",
    isSaving = isSaving,
    snackbarHostState = snackbarHostState,
    onCancel = onCancel,
    onConfirm = onConfirm
)

/**
 * Barcode variant of the crop screen: it differs from the logo variant only in the texts it
 * passes, so both share the same transform and selection logic.
 */
@Composable
fun BarcodeCropScreen(
    sourcePath: String,
    isSaving: Boolean,
    snackbarHostState: SnackbarHostState,
    onCancel: () -> Unit,
    onConfirm: (ImageCropSelection) -> Unit
) = ImageCropScreen(
    sourcePath = sourcePath,
    title = "Кадрирование кода",
    instruction = "Поместите штрихкод или QR-код внутри рамки. Масштабируйте двумя пальцами и перемещайте изображение. После сохранения контраст усилится автоматически.",
    loadErrorMessage = "Не удалось открыть изображение кода",
    isSaving = isSaving,
    snackbarHostState = snackbarHostState,
    onCancel = onCancel,
    onConfirm = onConfirm
)

/**
 * Builds the crop UI around a square of shared state, and the Done action is enabled only once a
 * bitmap is loaded, the viewport has been measured and no save is in progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ImageCropScreen(
    sourcePath: String,
    title: String,
    instruction: String,
    loadErrorMessage: String,
    isSaving: Boolean,
    snackbarHostState: SnackbarHostState,
    onCancel: () -> Unit,
    onConfirm: (ImageCropSelection) -> Unit
) {
    // Decoding runs on the IO dispatcher and restarts when sourcePath changes.
    val imageState by produceState(CropImageState(), sourcePath) {
        // Until the load returns, imageState holds the default CropImageState(), and the Box below
        // shows its progress branch while neither a bitmap nor an error is present.
        value = withContext(Dispatchers.IO) { loadCropImage(sourcePath, loadErrorMessage) }
    }
    val bitmap = imageState.bitmap
    // Wraps the bitmap once per bitmap instance so the canvas does not rewrap it on every redraw.
    val previewImage = remember(bitmap) { bitmap?.asImageBitmap() }
    // All transform states are keyed on sourcePath, so opening another image starts from zoom 1,
    // no offset and no rotation. They are kept as State objects because updateTransform and the
    // gesture handler write them directly.
    val viewportSizeState = remember(sourcePath) { mutableStateOf(IntSize.Zero) }
    // At MIN_ZOOM, which is 1, the image is drawn at exactly coverScale, the smallest size that
    // still fills the frame.
    val zoomState = remember(sourcePath) { mutableFloatStateOf(MIN_ZOOM) }
    val offsetXState = remember(sourcePath) { mutableFloatStateOf(0f) }
    val offsetYState = remember(sourcePath) { mutableFloatStateOf(0f) }
    // Angle in degrees. When it changes through updateTransform it stays within [-180, 180).
    val rotationState = remember(sourcePath) { mutableFloatStateOf(0f) }
    var viewportSize by viewportSizeState
    var zoom by zoomState
    var offsetX by offsetXState
    var offsetY by offsetYState
    var rotationDegrees by rotationState

    // The local overload fills in the current zoom and angle as defaults, and pan defaults to
    // zero. A slider move therefore re-clamps the existing offset against the new zoom or angle
    // without shifting it.
    fun updateTransform(
        newZoom: Float = zoom,
        newRotation: Float = rotationDegrees,
        panX: Float = 0f,
        panY: Float = 0f
    ): Unit = updateTransform(
        bitmap, zoomState, rotationState, viewportSizeState, offsetXState, offsetYState,
        newZoom, newRotation, panX, panY
    )

    // Keyed on bitmap, so the effect is disposed when the decoded bitmap is replaced or the screen
    // leaves composition.
    DisposableEffect(bitmap) { BitmapDisposer(bitmap) }

    // While saving, back presses are consumed and ignored. Otherwise they act like the Cancel
    // button.
    BackHandler { if (!isSaving) onCancel() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    TextButton(onClick = onCancel, enabled = !isSaving) {
                        Text(CROP_CANCEL)
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            currentSelection(
                                bitmap = bitmap,
                                viewportSize = viewportSize,
                                zoom = zoom,
                                offsetX = offsetX,
                                offsetY = offsetY,
                                rotationDegrees = rotationDegrees
                            )?.let(onConfirm)
                        },
                        enabled = bitmap != null && viewportSize != IntSize.Zero && !isSaving
                    ) {
                        Text(CROP_DONE)
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = instruction,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Frame that acts as the viewport. Its measured size feeds every clamp and selection
            // calculation, and before the first layout it is IntSize.Zero, so updateTransform
            // ignores input until then.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(CARD_ASPECT_RATIO)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp))
                    .onSizeChanged { viewportSize = it },
                contentAlignment = Alignment.Center
            ) {
                if (previewImage != null && bitmap != null) {
                    // The handler is rebuilt when the bitmap changes. pointerInput restarts its
                    // block when the source, the bitmap or the viewport size changes.
                    val gestureHandler = remember(bitmap, zoomState) {
                        CropGestureHandler(zoomState, rotationState, bitmap, viewportSizeState, offsetXState, offsetYState)
                    }
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(sourcePath, bitmap, viewportSize, block = gestureHandler)
                    ) {
                        // Recomputed for the current angle so that zoom 1 fills the canvas at any
                        // rotation.
                        val baseScale = coverScale(
                            viewportWidth = size.width,
                            viewportHeight = size.height,
                            imageWidth = bitmap.width.toFloat(),
                            imageHeight = bitmap.height.toFloat(),
                            rotationDegrees = rotationDegrees
                        )
                        val scale = baseScale * zoom
                        val imageWidth = bitmap.width * scale
                        val imageHeight = bitmap.height * scale
                        // The image is centred on this pivot and rotated around it, so offsetX and
                        // offsetY are the screen displacement of the image centre from the frame
                        // centre.
                        val pivotX = size.width / 2f + offsetX
                        val pivotY = size.height / 2f + offsetY
                        withTransform({
                            rotate(rotationDegrees, Offset(pivotX, pivotY))
                        }) {
                            // Destination size is rounded and kept at least 1 pixel on each side.
                            drawImage(
                                image = previewImage,
                                dstOffset = IntOffset(
                                    x = (pivotX - imageWidth / 2f).roundToInt(),
                                    y = (pivotY - imageHeight / 2f).roundToInt()
                                ),
                                dstSize = IntSize(
                                    width = imageWidth.roundToInt().coerceAtLeast(1),
                                    height = imageHeight.roundToInt().coerceAtLeast(1)
                                ),
                                filterQuality = FilterQuality.High
                            )
                        }
                    }
                } else if (imageState.error != null) {
                    // Reached only when no bitmap is available and the load reported an error.
                    Text(
                        text = imageState.error.orEmpty(),
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.error
                    )
                } else {
                    CircularProgressIndicator()
                }
            }

            // The zoom and rotation controls appear only after a bitmap is available.
            if (bitmap != null) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows zoom as a percentage, e.g. 2.5 becomes 250%.
                        Text(
                            text = "Масштаб ${(zoom * 100f).roundToInt()}%",
                            fontWeight = FontWeight.SemiBold
                        )
                        // Reset writes the state directly instead of calling updateTransform. At
                        // zoom 1, angle 0 and offset 0 the centred image already covers the frame,
                        // so no clamping is needed.
                        TextButton(
                            onClick = {
                                zoom = MIN_ZOOM
                                offsetX = 0f
                                offsetY = 0f
                                rotationDegrees = 0f
                            },
                            enabled = !isSaving
                        ) {
                            Text(CROP_RESET_ZOOM)
                        }
                    }
                    // The slider range matches the clamp in updateTransform, which keeps offsets
                    // inside bounds as the zoom drops.
                    Slider(
                        value = zoom,
                        onValueChange = { newZoom ->
                            updateTransform(newZoom = newZoom)
                        },
                        valueRange = MIN_ZOOM..MAX_ZOOM,
                        enabled = !isSaving
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Поворот ${rotationDegrees.roundToInt()}°",
                            fontWeight = FontWeight.SemiBold
                        )
                        Row {
                            // Steps of 90° wrap through normalizeRotation, e.g. -135 - 90 = -225
                            // becomes 135.
                            TextButton(
                                onClick = {
                                    updateTransform(newRotation = rotationDegrees - 90f)
                                },
                                enabled = !isSaving
                            ) {
                                Text(CROP_ROTATE_LEFT)
                            }
                            TextButton(
                                onClick = {
                                    updateTransform(newRotation = rotationDegrees + 90f)
                                },
                                enabled = !isSaving
                            ) {
                                Text(CROP_ROTATE_RIGHT)
                            }
                        }
                    }
                    // Dragging to 180 is normalized to -180, so the thumb jumps to the opposite
                    // end.
                    Slider(
                        value = rotationDegrees,
                        onValueChange = { newRotation ->
                            updateTransform(newRotation = newRotation)
                        },
                        valueRange = -180f..180f,
                        enabled = !isSaving
                    )
                }
            }

            // Extra progress indicator below the controls for the duration of the save.
            if (isSaving) {
                CircularProgressIndicator()
            }
        }
    }
}

// Ограничивает масштаб и сдвиг так, чтобы изображение всегда покрывало рамку.
internal fun updateTransform(
    bitmap: Bitmap?,
    zoomState: MutableFloatState,
    rotationState: MutableFloatState,
    viewportSizeState: MutableState<IntSize>,
    offsetXState: MutableFloatState,
    offsetYState: MutableFloatState,
    newZoom: Float,
    newRotation: Float,
    panX: Float,
    panY: Float
) {
    // Without a bitmap or a measured viewport the call changes nothing, so input that arrives
    // before the first layout is dropped.
    val safeBitmap = bitmap ?: return
    val viewportSize = viewportSizeState.value
    if (viewportSize == IntSize.Zero) return
    // The zoom is clamped to 1..6 and the angle is wrapped before the cover scale is computed, so
    // all later math uses the stored values.
    val clampedZoom = newZoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
    val normalizedRotation = normalizeRotation(newRotation)
    // The base scale depends on the angle, because a rotated frame needs a larger image to stay
    // covered.
    val baseScale = coverScale(
        viewportWidth = viewportSize.width.toFloat(),
        viewportHeight = viewportSize.height.toFloat(),
        imageWidth = safeBitmap.width.toFloat(),
        imageHeight = safeBitmap.height.toFloat(),
        rotationDegrees = normalizedRotation
    )
    // Image size along its own rotated axes, in screen pixels.
    val scaledWidth = safeBitmap.width * baseScale * clampedZoom
    val scaledHeight = safeBitmap.height * baseScale * clampedZoom
    val radians = Math.toRadians(normalizedRotation.toDouble())
    val cosine = cos(radians).toFloat()
    val sine = sin(radians).toFloat()
    // Половины огибающего прямоугольника viewport в системе координат повернутого изображения.
    val rotatedViewportHalfWidth = (
        viewportSize.width * abs(cosine) + viewportSize.height * abs(sine)
    ) / 2f
    val rotatedViewportHalfHeight = (
        viewportSize.width * abs(sine) + viewportSize.height * abs(cosine)
    ) / 2f
    // How far the image centre may move along each of its own axes before an edge enters the
    // frame, floored at zero. Example: viewport 300x200, angle 0, bitmap 600x400 gives base 0.5.
    // At zoom 2 the scaled size is 600x400, so the limits are 300-150=150 and 200-100=100.
    val maxOffsetXInRotatedImage = (scaledWidth / 2f - rotatedViewportHalfWidth).coerceAtLeast(0f)
    val maxOffsetYInRotatedImage = (scaledHeight / 2f - rotatedViewportHalfHeight).coerceAtLeast(0f)
    // Pan is added to the current screen offset before clamping, so gestures pass deltas.
    val translatedOffsetX = offsetXState.floatValue + panX
    val translatedOffsetY = offsetYState.floatValue + panY
    // Ограничения считаем в локальной системе повернутого изображения, а потом возвращаем во внешние
    // экранные координаты.
    val localOffsetX = (
        translatedOffsetX * cosine + translatedOffsetY * sine
    ).coerceIn(-maxOffsetXInRotatedImage, maxOffsetXInRotatedImage)
    // Same projection as localOffsetX, onto the image's y axis.
    val localOffsetY = (
        -translatedOffsetX * sine + translatedOffsetY * cosine
    ).coerceIn(-maxOffsetYInRotatedImage, maxOffsetYInRotatedImage)
    // All four states are written only at the end, so an early return leaves the previous
    // transform intact.
    zoomState.floatValue = clampedZoom
    rotationState.floatValue = normalizedRotation
    // Rotates the clamped local offset back by the angle into screen coordinates, matching how the
    // canvas rotates around the pivot.
    offsetXState.floatValue = localOffsetX * cosine - localOffsetY * sine
    offsetYState.floatValue = localOffsetX * sine + localOffsetY * cosine
}

/**
 * Maps the on-screen transform to a crop rectangle in fractions of the rotated image's bounding
 * box. It uses the same coverScale and centring as the canvas, so the result matches the preview.
 */
private fun currentSelection(
    bitmap: Bitmap?,
    viewportSize: IntSize,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
    rotationDegrees: Float
): ImageCropSelection? {
    val safeBitmap = bitmap ?: return null
    if (viewportSize == IntSize.Zero) return null

    // Axis-aligned bounding box of the bitmap turned by the angle, in bitmap pixels.
    val rotatedSize = rotatedImageSize(
        bitmapWidth = safeBitmap.width.toFloat(),
        bitmapHeight = safeBitmap.height.toFloat(),
        rotationDegrees = rotationDegrees
    )
    val baseScale = coverScale(
        viewportWidth = viewportSize.width.toFloat(),
        viewportHeight = viewportSize.height.toFloat(),
        imageWidth = safeBitmap.width.toFloat(),
        imageHeight = safeBitmap.height.toFloat(),
        rotationDegrees = rotationDegrees
    )
    val scale = baseScale * zoom
    val scaledWidth = rotatedSize.width * scale
    val scaledHeight = rotatedSize.height * scale
    // Screen position of the bounding box's top-left corner relative to the viewport, with the
    // offset applied as in drawing.
    val imageLeft = (viewportSize.width - scaledWidth) / 2f + offsetX
    val imageTop = (viewportSize.height - scaledHeight) / 2f + offsetY
    // Viewport origin in bounding-box pixels, clamped into the box. Example: viewport 300x200,
    // bitmap 600x400, angle 0, zoom 2 (scale 1), offsetX 150, offsetY 0. imageLeft is 0 and
    // imageTop is -100, so left is 0 and top is 100.
    val left = (-imageLeft / scale).coerceIn(0f, rotatedSize.width)
    val top = (-imageTop / scale).coerceIn(0f, rotatedSize.height)
    // Width and height are capped so the rectangle never runs past the box edge. In the example
    // above they stay 300x200, giving fractions 0, 0.25, 0.5 and 0.5.
    val width = (viewportSize.width / scale).coerceAtMost(rotatedSize.width - left)
    val height = (viewportSize.height / scale).coerceAtMost(rotatedSize.height - top)

    // The first four values are in 0..1 relative to the rotated box, and the angle is passed
    // through unchanged.
    return ImageCropSelection(
        left / rotatedSize.width,
        top / rotatedSize.height,
        width / rotatedSize.width,
        height / rotatedSize.height,
        rotationDegrees
    )
}

private data class RotatedImageSize(
    val width: Float,
    val height: Float
)

/**
 * Uses w|cos|+h|sin| by w|sin|+h|cos|, e.g. 400x200 at 90° gives about 200x400, and at 45° about
 * 424x424.
 */
private fun rotatedImageSize(
    bitmapWidth: Float,
    bitmapHeight: Float,
    rotationDegrees: Float
): RotatedImageSize {
    val radians = Math.toRadians(rotationDegrees.toDouble())
    val cosine = abs(cos(radians)).toFloat()
    val sine = abs(sin(radians)).toFloat()
    return RotatedImageSize(
        width = bitmapWidth * cosine + bitmapHeight * sine,
        height = bitmapWidth * sine + bitmapHeight * cosine
    )
}

/**
 * Returns the smallest scale at which the image, turned by the angle, contains the viewport's
 * bounding box measured along the image axes. Example: viewport 300x200, image 600x400 gives
 * max(0.5, 0.5) = 0.5 at 0°, and at 90° it gives max(200/600, 300/400) = 0.75.
 */
private fun coverScale(
    viewportWidth: Float,
    viewportHeight: Float,
    imageWidth: Float,
    imageHeight: Float,
    rotationDegrees: Float
): Float {
    val radians = Math.toRadians(rotationDegrees.toDouble())
    val cosine = abs(cos(radians)).toFloat()
    val sine = abs(sin(radians)).toFloat()
    return maxOf(
        (viewportWidth * cosine + viewportHeight * sine) / imageWidth,
        (viewportWidth * sine + viewportHeight * cosine) / imageHeight
    )
}

/**
 * Wraps any angle into [-180, 180). Kotlin's % keeps the dividend's sign, so negative remainders
 * get +360, e.g. -270 gives -90, then 270, then 90.
 */
private fun normalizeRotation(rotationDegrees: Float): Float {
    val normalized = (rotationDegrees + 180f) % 360f
    val positive = if (normalized < 0f) normalized + 360f else normalized
    return positive - 180f
}

/**
 * Декодирует превью, уменьшая большую сторону до [maxSize] пикселей.
 */
@Throws(IOException::class)
internal fun decodeCropPreview(path: String, maxSize: Int = MAX_PREVIEW_SIZE): Bitmap {
    // The decode reads the file given by path. Unreadable or undecodable files surface as the
    // declared IOException.
    val source = ImageDecoder.createSource(File(path))
    return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        val originalWidth = info.size.width
        val originalHeight = info.size.height
        val largestSide = maxOf(originalWidth, originalHeight)
        // Images whose longer side already fits are decoded at full size.
        if (largestSide <= maxSize) return@decodeBitmap

        // Both sides get the same factor, which preserves the aspect ratio, e.g. 6000x4000 with
        // maxSize 3000 becomes 3000x2000. The floor of 1 stops a very thin image from getting a
        // zero side.
        val scale = maxSize.toFloat() / largestSide.toFloat()
        decoder.setTargetSize(
            (originalWidth * scale).roundToInt().coerceAtLeast(1),
            (originalHeight * scale).roundToInt().coerceAtLeast(1)
        )
    }
}

/**
 * Zoom multiplies coverScale: 1 just fills the frame, 6 is six times that.
 */
private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 6f

/**
 * Default limit, in pixels, for the longer side of the decoded preview.
 */
private const val MAX_PREVIEW_SIZE = 3_000

/**
 * Button labels for the app bar and the transform controls.
 */
private const val CROP_CANCEL = "Отмена"
private const val CROP_DONE = "Готово"
private const val CROP_RESET_ZOOM = "Сбросить"
private const val CROP_ROTATE_LEFT = "Влево"
private const val CROP_ROTATE_RIGHT = "Вправо"
