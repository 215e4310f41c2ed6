/*
 * Carries the outcome of loading a crop image: a decoded bitmap or an error message.
 */
package ru.rentelor.buyerscards.ui

import android.graphics.Bitmap

internal data class CropImageState(
    val bitmap: Bitmap? = null,
    val error: String? = null,
)
