/*
 * Recycles the held bitmap, if one was given, when the Compose disposable effect that returned
 * this is disposed.
 */
package ru.rentelor.buyerscards.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

class BitmapDisposer(
    private val bitmap: Bitmap?,
) : DisposableEffectResult {
    override fun dispose() {
        bitmap?.recycle()
    }
}
