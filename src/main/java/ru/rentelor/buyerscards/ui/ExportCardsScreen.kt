/*
 * Lets the user pick buyer cards, then either save them as an archive to a document they choose or
 * hand a generated archive file to the Android share menu. The selection is kept as a saveable
 * list of card ids. It is reconciled with the incoming card list whenever the ids change, and the
 * chosen cards are recomputed from it on each composition. Both actions pass the work to the view
 * model with a success callback and an error callback. While a call is pending, an isWorking flag
 * disables the controls and back navigation, and each result is shown once as a snackbar through
 * the message state.
 */
package ru.rentelor.buyerscards.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.time.LocalDate
import ru.rentelor.buyerscards.data.BuyerCard
import ru.rentelor.buyerscards.storage.CARD_ARCHIVE_MIME_TYPE

/** Экран выбора карт, сохранения .bnbc и общего перехода в меню отправки Android. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportCardsScreen(cards: List<BuyerCard>, viewModel: BuyerCardsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Storing ids rather than cards lets the selection survive recreation through
    // rememberSaveable; selectionInitialized makes the select-all default apply only on the first
    // list.
    var selectedIds by rememberSaveable { mutableStateOf<List<Long>>(emptyList()) }
    var selectionInitialized by rememberSaveable { mutableStateOf(false) }
    // Unlike the selection and the message, isWorking uses plain remember and is not kept across
    // activity recreation.
    var isWorking by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    val currentIds = cards.map { it.id }
    // The effect reruns only when the id list changes. The first run selects every card; later
    // runs drop ids that have gone, so selected [1,2,3] with cards now [1,3,4] becomes [1,3], and
    // the new card 4 stays unselected.
    LaunchedEffect(currentIds) {
        if (!selectionInitialized) {
            selectionInitialized = true
            selectedIds = currentIds
        } else {
            selectedIds = selectedIds.filter(currentIds::contains)
        }
    }
    // showSnackbar suspends until dismissal, and message is cleared afterwards so the same text
    // can show again later; a new message meanwhile restarts the effect and cancels the current
    // snackbar.
    LaunchedEffect(message) { message?.let { snackbarHostState.showSnackbar(it); message = null } }

    // Filtering cards rather than mapping ids keeps the list's display order and ignores ids with
    // no matching card.
    val selectedCards = cards.filter { it.id in selectedIds }
    val createDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(CARD_ARCHIVE_MIME_TYPE)) { uri ->
        if (uri != null) {
            isWorking = true
            viewModel.exportCards(selectedCards, uri, {
                isWorking = false
                message = "Архив карт сохранён"
            }, { errorText -> isWorking = false; message = errorText })
        }
    }

    // While work runs, back presses are dropped rather than deferred, matching the disabled Назад
    // button in the top bar.
    BackHandler { if (!isWorking) onBack() }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Экспорт карт") }, navigationIcon = { TextButton(onClick = onBack, enabled = !isWorking) { Text("Назад") } }) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Выбрано: ${selectedCards.size}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                TextButton(
                    enabled = cards.isNotEmpty() && !isWorking,
                    onClick = { selectedIds = if (selectedCards.size == cards.size) emptyList() else cards.map { it.id } }
                ) { Text(if (selectedCards.size == cards.size) "Снять выбор" else "Выбрать все") }
            }
            if (cards.isEmpty()) {
                // weight(1f) gives the placeholder, or the list, the space left between the header
                // row and the buttons, which keeps the buttons at the bottom.
                Column(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Пока нет карт для экспорта")
                }
            } else {
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by id keeps each row tied to its card when the list changes;
                    // distinct on check stops an id that is already present from being added
                    // twice.
                    items(cards, key = { it.id }) { card ->
                        ExportCardChoice(
                            card = card,
                            checked = card.id in selectedIds,
                            enabled = !isWorking,
                            onCheckedChange = { checked ->
                                selectedIds = if (checked) (selectedIds + card.id).distinct() else selectedIds - card.id
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (isWorking) CircularProgressIndicator(modifier = Modifier.size(32.dp))
                // The suggested name ends with today's local date in year-month-day form and the
                // .bnbc extension; the user can still rename it in the picker.
                OutlinedButton(
                    onClick = { createDocumentLauncher.launch("RenteLor_Buyers_Cards_${LocalDate.now()}.bnbc") },
                    enabled = selectedCards.isNotEmpty() && !isWorking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Сохранить в файл") }
                Button(
                    onClick = {
                        isWorking = true
                        viewModel.createShareArchive(selectedCards, { file ->
                            // Список приложений для отправки архива формирует системное меню Android.
                            isWorking = false
                            // If building the uri or starting the chooser fails, a snackbar
                            // message is shown instead of the app crashing, with a fixed text when
                            // the exception carries no message.
                            try {
                                // The authority is the package name plus ".fileprovider", and it
                                // has to match a registered FileProvider whose paths cover the
                                // file; otherwise getUriForFile throws.
                                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = CARD_ARCHIVE_MIME_TYPE
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    // The read grant lets the receiving app open the content uri
                                    // without any storage permission of its own.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                // Wrapping the intent in a chooser shows the system app list every
                                // time instead of a remembered default.
                                context.startActivity(Intent.createChooser(send, "Поделиться картами"))
                            } catch (error: Throwable) {
                                message = error.message ?: "Не удалось открыть меню отправки"
                            }
                        }, { errorText -> isWorking = false; message = errorText })
                    },
                    enabled = selectedCards.isNotEmpty() && !isWorking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Поделиться") }
            }
        }
    }
}

/**
 * Draws one selectable card row where the whole Row, with checkbox semantics, is the toggle
 * target.
 */
@Composable
private fun ExportCardChoice(
    card: BuyerCard,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole row toggles, so the store name is as good a target as the box itself.
    Row(
        modifier = modifier.toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onCheckedChange makes the Checkbox purely visual, so taps go to the row's
        // toggleable and are not handled twice; enabled still greys it out.
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(card.storeName, modifier = Modifier.padding(start = 8.dp))
    }
}
