/*
 * Shows one stored buyer card full-screen. It subscribes to the view model's flow for the given
 * id, shows a spinner until a non-null card arrives, then draws the image, store name, optional
 * comment and a brightness notice. While the screen stays in composition, IncreaseWindowBrightness
 * sets the hosting activity's window to full brightness and keeps the display on, restoring the
 * previous values when the screen leaves composition. findActivity unwraps the Compose context to
 * reach that window.
 */
package ru.rentelor.buyerscards.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardDetailsScreen(
    cardId: Long,
    viewModel: BuyerCardsViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit
) {
    // The remember key makes the flow get rebuilt only when cardId changes, not on every
    // recomposition. The null initial value keeps the screen in its loading state until the flow
    // delivers.
    val card by remember(cardId) { viewModel.card(cardId) }.collectAsStateWithLifecycle(initialValue = null)

    // The system back gesture goes to the same callback as the toolbar arrow and a tap on the
    // card.
    BackHandler(onBack = onBack)
    IncreaseWindowBrightness()
    // Keyed on cardId, so markUsed runs once when the screen enters composition and again only if
    // the id changes.
    LaunchedEffect(cardId) {
        viewModel.markUsed(cardId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(card?.storeName ?: "Карта") },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text("←")
                    }
                },
                actions = {
                    TextButton(onClick = onEdit, enabled = card != null) {
                        Text("Ред.")
                    }
                }
            )
        }
    ) { innerPadding ->
        val currentCard = card
        if (currentCard == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Tapping the card image also leaves the screen.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 720.dp),
                    onClick = onBack
                ) {
                    StoredCardImage(
                        path = currentCard.imagePath,
                        contentDescription = "Карта магазина ${currentCard.storeName}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 720.dp)
                            .aspectRatio(CARD_ASPECT_RATIO),
                        contentScale = ContentScale.Crop,
                        maxSizePx = 2_400
                    )
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 720.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = currentCard.storeName,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // A blank or whitespace-only comment is left out entirely rather than drawn as
                    // an empty line.
                    if (currentCard.comment.isNotBlank()) {
                        Text(
                            text = currentCard.comment,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Text(
                        text = "Яркость экрана увеличена",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}

@Composable
private fun IncreaseWindowBrightness() {
    val context = LocalContext.current
    val activity = context.findActivity()

    DisposableEffect(activity) {
        // If no activity can be found, nothing is changed and disposal does nothing.
        val window = activity?.window ?: return@DisposableEffect onDispose {}

        // The prior values are captured before any change so that onDispose can put them back. A
        // brightness override of -1 means the window follows the system setting, so restoring it
        // hands control back to the system.
        val previousBrightness = window.attributes.screenBrightness
        val previousScreenOn = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

        val attributes = window.attributes
        attributes.screenBrightness = 1f
        // Writing the params back through the setter is what applies the change. Mutating the
        // object alone does not update the window.
        window.attributes = attributes
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Restores the original brightness and keep-screen-on state when leaving the screen.
        onDispose {
            val restoredAttributes = window.attributes
            restoredAttributes.screenBrightness = previousBrightness
            window.attributes = restoredAttributes
            // The flag is cleared only if it was not set before this screen opened, so a
            // keep-screen-on flag set elsewhere survives.
            if (!previousScreenOn) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}

/**
 * Walks the wrapper chain through baseContext until it reaches an Activity. It returns null when
 * it reaches a context that is neither an Activity nor a wrapper.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
