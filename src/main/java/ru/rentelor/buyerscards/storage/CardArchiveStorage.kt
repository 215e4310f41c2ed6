package ru.rentelor.buyerscards.storage

/**
 * MIME type for card archives, which are ZIP files.
 */
internal const val CARD_ARCHIVE_MIME_TYPE = "application/zip"
