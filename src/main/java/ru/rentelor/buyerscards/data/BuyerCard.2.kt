package ru.rentelor.buyerscards.data

/**
 * The L suffix makes this a Long to match backgroundColor, which is bound with bindLong and read
 * with getLong.
 */
const val DEFAULT_CARD_BACKGROUND_COLOR = 0xFFE9E2EAL
