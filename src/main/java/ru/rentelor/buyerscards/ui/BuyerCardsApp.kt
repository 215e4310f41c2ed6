/*
 * Routes between the list, details, editor, settings and export screens of the buyer-cards app by
 * keeping the current screen, the selected card id and a return flag in saved state. The card list
 * is collected from the view model with lifecycle awareness and passed to the list and export
 * screens, while the other screens take the view model itself. Each screen's callbacks only update
 * this shared state, which picks the next screen.
 */
package ru.rentelor.buyerscards.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun BuyerCardsApp(viewModel: BuyerCardsViewModel = viewModel()) {
    val cards by viewModel.cards.collectAsStateWithLifecycle()
    var screenName by rememberSaveable { mutableStateOf(Screen.LIST.name) }
    // Zero means no card is selected; the editor treats it as a new card.
    var selectedCardId by rememberSaveable { mutableLongStateOf(0L) }
    var returnToDetails by rememberSaveable { mutableStateOf(false) }
    val screen = remember(screenName) { Screen.valueOf(screenName) }
    when (screen) {
        Screen.LIST -> CardListScreen(
            cards = cards,
            onAddCard = { selectedCardId = 0L; returnToDetails = false; screenName = Screen.EDITOR.name },
            onSettings = { screenName = Screen.SETTINGS.name },
            onCardClick = { id -> selectedCardId = id; screenName = Screen.DETAILS.name },
        )
        Screen.DETAILS -> CardDetailsScreen(
            cardId = selectedCardId,
            viewModel = viewModel,
            onBack = { screenName = Screen.LIST.name },
            onEdit = { returnToDetails = true; screenName = Screen.EDITOR.name },
        )
        Screen.EDITOR -> CardEditorScreen(
            cardId = selectedCardId.takeIf { it != 0L },
            viewModel = viewModel,
            onBack = { screenName = if (returnToDetails && selectedCardId != 0L) Screen.DETAILS.name else Screen.LIST.name },
            onSaved = { id -> selectedCardId = id; screenName = Screen.DETAILS.name },
            onDeleted = { screenName = Screen.LIST.name },
        )
        Screen.SETTINGS -> SettingsScreen(
            viewModel = viewModel,
            onBack = { screenName = Screen.LIST.name },
            onExport = { screenName = Screen.EXPORT.name },
        )
        Screen.EXPORT -> ExportCardsScreen(
            cards = cards,
            viewModel = viewModel,
            onBack = { screenName = Screen.SETTINGS.name },
        )
    }
}
