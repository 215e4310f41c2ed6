/*
 * Holds one background choice: a packed ARGB color value and its display label.
 */
package ru.rentelor.buyerscards.ui

data class CardBackgroundOption(val color: Long, val name: String)
