/*
 * Holds a crop rectangle as left, top, width and height, plus a rotation in degrees that defaults
 * to zero.
 */
package ru.rentelor.buyerscards.storage

data class ImageCropSelection(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val rotationDegrees: Float = 0f,
)
