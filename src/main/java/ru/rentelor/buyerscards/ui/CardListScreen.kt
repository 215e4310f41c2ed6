/*
 * Shows the user's stored buyer cards as an adaptive grid, or a centred hint when the list is
 * empty, with settings and add buttons floating over the bottom corners. CardListScreen lays out
 * the frame and hands each card to BuyerCardItem. BuyerCardItem shows the stored logo when the
 * card has a logo path, or else the store name sized by AutoSizedStoreName, with the card's
 * comment in a footer below. No state is held here beyond remembered text measurements; all
 * actions go out through the callbacks the caller passes in.
 */
package ru.rentelor.buyerscards.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.rentelor.buyerscards.data.BuyerCard

/**
 * Brand palette: the dark blue is used both in the title and as the icon colour of the floating
 * buttons, the cyan only in the title, and the lighter cyan as the button fill.
 */
private val BrandDarkBlue = Color(0xFF0B2D72)
private val BrandCyan = Color(0xFF06BEEA)
private val BrandButtonCyan = Color(0xFF72E7F4)

/**
 * Width-to-height ratio of the card face, so height = width / 1.586; a 183.5dp-wide grid cell gets
 * a face about 115.7dp tall.
 */
const val CARD_ASPECT_RATIO = 1.586f

/**
 * Stateless screen: it only reads the given list and forwards clicks, passing the clicked card's
 * id to onCardClick, so the caller owns loading, ordering and navigation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardListScreen(
    cards: List<BuyerCard>,
    onAddCard: () -> Unit,
    onSettings: () -> Unit,
    onCardClick: (Long) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { BrandTitle() },
            )
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The empty state takes the Scaffold insets as plain padding, plus 32dp, since there
            // is nothing to scroll.
            if (cards.isEmpty()) {
                EmptyCardsState(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                            .padding(32.dp),
                )
            } else {
                val layoutDirection = LocalLayoutDirection.current
                // Insets go into contentPadding rather than a padding modifier, so items can
                // scroll under the bars while the first and last rows still rest clear of them;
                // the extra 88dp at the bottom lets the last row scroll above the floating
                // buttons.
                val contentPadding =
                    PaddingValues(
                        start = innerPadding.calculateStartPadding(layoutDirection) + 16.dp,
                        top = innerPadding.calculateTopPadding() + 12.dp,
                        end = innerPadding.calculateEndPadding(layoutDirection) + 16.dp,
                        bottom = innerPadding.calculateBottomPadding() + 88.dp,
                    )

                // Column count is (available + 12) / (160 + 12), rounded down and at least 1; on a
                // 411dp-wide screen with no side insets, 379dp is available, giving 2 columns of
                // (379 - 12) / 2 = 183.5dp each.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = contentPadding,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by id keeps each item's state tied to its card when the list changes;
                    // ids must be unique, as the lazy grid rejects a repeated key.
                    items(cards, key = { it.id }) { card ->
                        BuyerCardItem(
                            card = card,
                            onClick = { onCardClick(card.id) },
                        )
                    }
                }
            }

            // Both buttons come after the content inside the Box, so they are drawn over the grid.
            // Their bottom offset adds the Scaffold's bottom inset so they stay above any system
            // bar.
            FloatingActionButton(
                onClick = onSettings,
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 16.dp, bottom = 16.dp + innerPadding.calculateBottomPadding()),
                containerColor = BrandButtonCyan,
                contentColor = BrandDarkBlue,
            ) {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = "Настройки",
                )
            }

            // The add button mirrors the settings button in the opposite corner, with the same
            // colours and offsets.
            FloatingActionButton(
                onClick = onAddCard,
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = 16.dp + innerPadding.calculateBottomPadding()),
                containerColor = BrandButtonCyan,
                contentColor = BrandDarkBlue,
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Добавить карту",
                )
            }
        }
    }
}

/**
 * Builds the title from three spans: two bold parts in contrasting brand colours, then a regular
 * dark-blue tail. It is held to one line and clipped rather than ellipsized, so a narrow bar cuts
 * the tail off.
 */
@Composable
private fun BrandTitle() {
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = BrandDarkBlue, fontWeight = FontWeight.Bold)) {
                append("Ac")
            }
            withStyle(SpanStyle(color = BrandCyan, fontWeight = FontWeight.Bold)) {
                append("me")
            }
            withStyle(SpanStyle(color = BrandDarkBlue)) {
                append(" Buyers Cards")
            }
        },
        fontSize = 22.sp,
        maxLines = 1,
        overflow = TextOverflow.Clip,
    )
}

/**
 * A card with a non-blank logo path shows only the image on white. Otherwise the face is filled
 * with the card's background colour and shows the store name. The comment footer is always added
 * below the face, even when the comment is blank.
 */
@Composable
private fun BuyerCardItem(
    card: BuyerCard,
    onClick: () -> Unit,
) {
    val hasLogo = !card.logoPath.isNullOrBlank()
    val backgroundSurface = if (hasLogo) Color.White else Color(card.backgroundColor)
    // Picks dark text on light faces and white on dark ones; white (luminance 1.0) gets dark text,
    // while pure red (about 0.21) gets white. It only matters in the no-logo branch.
    val contentColor = if (backgroundSurface.luminance() > 0.45f) Color(0xFF171A19) else Color.White

    // The container is transparent so the face and footer backgrounds show through, while the
    // card's shape still rounds their corners.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = Color.Transparent,
            ),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(CARD_ASPECT_RATIO)
                    .background(backgroundSurface),
            contentAlignment = Alignment.Center,
        ) {
            if (hasLogo) {
                // orEmpty only turns the type non-null here; hasLogo has already ruled out null
                // and blank paths.
                StoredCardImage(
                    path = card.logoPath.orEmpty(),
                    contentDescription = "Логотип магазина ${card.storeName}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    maxSizePx = 1200,
                    placeholderColor = Color.Transparent,
                )
            } else {
                AutoSizedStoreName(
                    text = card.storeName,
                    color = contentColor,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                )
            }
        }

        // With a blank comment the footer is an empty 16dp strip, which keeps the faces of cards
        // with and without comments the same size.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(
                        horizontal = 14.dp,
                        vertical = if (card.comment.isBlank()) 8.dp else 9.dp,
                    ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Long comments are cut to three lines with an ellipsis so one card cannot stretch its
            // grid row too far.
            if (card.comment.isNotBlank()) {
                Text(
                    text = card.comment,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Bounds, in sp, of the search AutoSizedStoreName runs from largest to smallest.
 */
private const val MAX_STORE_NAME_SIZE = 40
private const val MIN_STORE_NAME_SIZE = 10

// Uses the largest font size at which the name fits on one line.
@Composable
private fun AutoSizedStoreName(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The width is taken after the caller's 4dp side padding, in pixels, to compare with
        // measured text widths.
        val maxWidthPx = with(density) { maxWidth.roundToPx() }
        val fontScale = density.fontScale
        // Tries 40sp, 39sp and so on down to 10sp, at most 31 measurements, and keeps the first
        // size whose one-line width fits. For a 300px box, a size measuring 310px is skipped and
        // the first size at or under 300px wins. If even 10sp is too wide, it stays at 10sp and
        // the name is clipped. The keys re-run the search when the text, the width or the font
        // scale changes, since the font scale changes how many pixels each sp covers.
        val fontSize =
            remember(text, maxWidthPx, fontScale) {
                (MAX_STORE_NAME_SIZE downTo MIN_STORE_NAME_SIZE)
                    .firstOrNull { candidateSize ->
                        textMeasurer.measure(
                            text = AnnotatedString(text),
                            style =
                                TextStyle(
                                    fontSize = candidateSize.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.sp,
                                ),
                            softWrap = false,
                            maxLines = 1,
                        ).size.width <= maxWidthPx
                    } ?: MIN_STORE_NAME_SIZE
            }

        // The style, single line and no wrapping here must match what was measured above, or the
        // chosen size might not fit.
        Text(
            text = text,
            color = color,
            textAlign = TextAlign.Center,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            style =
                TextStyle(
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                ),
        )
    }
}

/**
 * Shown only when the list is empty: a title and a hint pointing to the add button, centred within
 * the padding the caller provides.
 */
@Composable
private fun EmptyCardsState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Здесь появятся ваши карты",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Нажмите +, сфотографируйте сторону со штрихкодом или выберите изображение.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
