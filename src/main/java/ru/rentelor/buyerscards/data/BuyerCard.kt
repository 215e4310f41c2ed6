/*
 * Room entity storing one buyer card in the buyer_cards table. An id left at 0 is generated on
 * insert, and lastUsedAt with createdAt set the order the DAO lists cards in.
 */
package ru.rentelor.buyerscards.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "buyer_cards")
data class BuyerCard(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val storeName: String,
    val comment: String = "",
    val imagePath: String,
    val createdAt: Long,
    val lastUsedAt: Long,
    val barcodeValue: String? = null,
    val barcodeFormat: String? = null,
    val logoPath: String? = null,
    val backgroundColor: Long = DEFAULT_CARD_BACKGROUND_COLOR,
)

/**
 * Default for backgroundColor, kept as a Long so it matches that column's type.
 */
const val DEFAULT_CARD_BACKGROUND_COLOR = 0xFFE9E2EAL
