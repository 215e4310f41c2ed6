/*
 * Decodes the crop preview at a path, turning any thrown failure into an error state whose message
 * falls back to the supplied text.
 */
package ru.rentelor.buyerscards.ui

internal fun loadCropImage(sourcePath: String, loadErrorMessage: String): CropImageState {
    return try {
        CropImageState(bitmap = decodeCropPreview(sourcePath))
    } catch (error: Throwable) {
        CropImageState(error = error.message ?: loadErrorMessage)
    }
}
