/*
 * Defines the fixed, ordered list of background colors offered for cards, each a packed ARGB value
 * with a Russian label.
 */
package ru.rentelor.buyerscards.ui

/**
 * Every value starts with the FF alpha byte, so all options are fully opaque; the remaining bytes
 * are red, green and blue.
 */
val CardBackgroundOptions = listOf(
    CardBackgroundOption(0xFFE9E2EA, "Лавандовый"),
    CardBackgroundOption(0xFFD8F3E7, "Мятный"),
    CardBackgroundOption(0xFFDCEBFF, "Голубой"),
    CardBackgroundOption(0xFFFFE1D4, "Персиковый"),
    CardBackgroundOption(0xFFFFEDB5, "Жёлтый"),
    CardBackgroundOption(0xFFFFDDE5, "Розовый"),
    CardBackgroundOption(0xFFE5E7EB, "Серый"),
    CardBackgroundOption(0xFF00C853, "Ярко-зелёный"),
    CardBackgroundOption(0xFFD50000, "Красный"),
    CardBackgroundOption(0xFFFF6D00, "Оранжевый"),
    CardBackgroundOption(0xFF31413B, "Тёмно-зелёный"),
    CardBackgroundOption(0xFF294A75, "Тёмно-синий"),
)
