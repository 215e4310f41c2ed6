package ru.rentelor.buyerscards.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows an image file of the app's own storage, decoded off the main thread with its larger side
 * capped at maxSizePx. placeholderColor fills the space while it loads or when it can't be read.
 */
@Composable
fun StoredCardImage(
    path: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    maxSizePx: Int,
    placeholderColor: Color = MaterialTheme.colorScheme.surfaceVariant,
) {
    val bitmap by produceState<Bitmap?>(null, path, maxSizePx) {
        value = withContext(Dispatchers.IO) {
            runCatching { decodeCropPreview(path, maxSizePx) }.getOrNull()
        }
    }
    // Keyed on the same bitmap that is drawn, so it is recycled only once it is replaced or gone.
    DisposableEffect(bitmap) { BitmapDisposer(bitmap) }
    val image = remember(bitmap) { bitmap?.asImageBitmap() }
    if (image == null) {
        Box(modifier = modifier.background(placeholderColor))
    } else {
        Image(
            bitmap = image,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    }
}
