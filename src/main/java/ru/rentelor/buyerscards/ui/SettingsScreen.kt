/*
 * Shows the settings screen: one button opens a document picker for card archives and imports the
 * chosen file through the view model, and another hands off to the export screen. isWorking covers
 * the import. It disables both buttons, the back arrow and system back, and shows a spinner until
 * the success or error callback clears it. Results and errors reach the user through the snackbar
 * driven by message.
 */
package ru.rentelor.buyerscards.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.rentelor.buyerscards.storage.CARD_ARCHIVE_MIME_TYPE

/** Настройки: импорт архива .bnbc и переход к экспорту карт. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: BuyerCardsViewModel, onBack: () -> Unit, onExport: () -> Unit) {
    // Plain remember, so a recreated screen starts with isWorking false.
    var isWorking by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Each message is shown once and cleared after the snackbar goes, so two imports with the same
    // count both show.
    LaunchedEffect(message) { message?.let { snackbarHostState.showSnackbar(it); message = null } }

    // A null uri means the picker was cancelled.
    val openDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Set before the import starts, so a second pick can't be launched until a callback
            // clears it.
            isWorking = true
            viewModel.importCards(uri, { count ->
                isWorking = false
                // count is the value the view model passes to the success callback, for example 2
                // for the two-card archive in the archive test.
                message = "Импортировано карт: $count"
            }, { errorText -> isWorking = false; message = errorText })
        }
    }

    // System back does nothing during an import, matching the disabled back button.
    BackHandler { if (!isWorking) onBack() }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Настройки") }, navigationIcon = { TextButton(onClick = onBack, enabled = !isWorking) { Text("Назад") } }) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Архив карт", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth())
            Text(
                "Файл .bnbc переносит карты вместе с фотографиями и логотипами.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth()
            )
            // The picker is limited to the single archive MIME type, and the archive test checks
            // that array.
            Button(
                onClick = { openDocumentLauncher.launch(arrayOf(CARD_ARCHIVE_MIME_TYPE)) },
                enabled = !isWorking,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Импортировать карты") }
            OutlinedButton(onClick = onExport, enabled = !isWorking, modifier = Modifier.fillMaxWidth()) { Text("Экспортировать карты") }
            if (isWorking) CircularProgressIndicator()
        }
    }
}
