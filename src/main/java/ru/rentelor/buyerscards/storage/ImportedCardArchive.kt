/*
 * Carries the cards built by an import together with the absolute paths of every image file that
 * import wrote.
 */
package ru.rentelor.buyerscards.storage

import ru.rentelor.buyerscards.data.BuyerCard

data class ImportedCardArchive(
    val cards: List<BuyerCard>,
    val imagePaths: List<String>,
)
