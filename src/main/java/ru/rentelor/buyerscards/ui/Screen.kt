/*
 * Names the five top-level screens of the card UI as enum constants.
 */
package ru.rentelor.buyerscards.ui

enum class Screen { LIST, DETAILS, EDITOR, SETTINGS, EXPORT }
