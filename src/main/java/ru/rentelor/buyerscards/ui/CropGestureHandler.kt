/*
 * Turns multi-touch pan, pinch and rotate gestures into updates of crop transform state shared
 * with the composable. Compose runs invoke in a pointer input scope, where detectTransformGestures
 * reports per-event deltas. Each event is handed to updateTransform together with the bitmap,
 * viewport size and every state holder, so that function can write the new zoom, rotation and
 * offsets.
 */
package ru.rentelor.buyerscards.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class CropGestureHandler(
    private val zoom: MutableFloatState,
    private val rotationDegrees: MutableFloatState,
    private val bitmap: Bitmap,
    private val viewportSize: MutableState<IntSize>,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Zoom arrives as a multiplier and rotation as a delta in degrees: a pinch of 1.5 at zoom
        // 2 asks for 3, and 10 degrees at 30 asks for 40.
        detectTransformGestures { _, pan, gestureZoom, gestureRotation ->
            // Passes the resulting zoom and rotation, plus the pan delta
            updateTransform(
                bitmap,
                zoom,
                rotationDegrees,
                viewportSize,
                offsetX,
                offsetY,
                zoom.floatValue * gestureZoom,
                rotationDegrees.floatValue + gestureRotation,
                pan.x,
                pan.y,
            )
        }
    }
}
