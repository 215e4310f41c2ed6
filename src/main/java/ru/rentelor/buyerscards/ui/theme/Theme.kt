/*
 * Supplies the app's Material 3 theme. Two fixed color schemes are built once at file level, and
 * the composable wrapper picks one from the system dark-mode setting and hands it to MaterialTheme
 * for all nested content.
 */
package ru.rentelor.buyerscards.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors not passed here keep the library's default light-scheme values.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF006B57),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF7CF8D5),
    onPrimaryContainer = Color(0xFF002019),
    secondary = Color(0xFF4B635B),
    secondaryContainer = Color(0xFFCDE9DE),
    background = Color(0xFFF7FBF8),
    surface = Color(0xFFF7FBF8),
    surfaceVariant = Color(0xFFDBE5E0),
)

/**
 * Sets the same nine slots as the light scheme, so switching modes changes only the values, never
 * which slots are customized.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF5DDBB9),
    onPrimary = Color(0xFF00382C),
    primaryContainer = Color(0xFF005141),
    onPrimaryContainer = Color(0xFF7CF8D5),
    secondary = Color(0xFFB1CCC2),
    secondaryContainer = Color(0xFF344B44),
    background = Color(0xFF0F1512),
    surface = Color(0xFF0F1512),
    surfaceVariant = Color(0xFF3F4945),
)

@Composable
fun BuyerCardsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
