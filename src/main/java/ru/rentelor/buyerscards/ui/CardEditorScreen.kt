/*
 * Composes the editor for a new or stored buyer card and, while a picked or photographed image
 * waits, a crop screen in its place. A stored card's row is copied into the saveable form fields
 * once; after that the fields belong to the user. An image goes from camera or picker to
 * barcodeSource or logoSource, then through a crop, then into imagePath or logoPath. At each step
 * the earlier file goes to viewModel.discardImage together with the stored card's path for that
 * slot. Save and delete call the view model with success and error callbacks; isSaving disables
 * the controls until one of them runs, and message feeds the snackbar.
 */
package ru.rentelor.buyerscards.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.IOException
import kotlinx.coroutines.flow.flowOf
import ru.rentelor.buyerscards.data.BuyerCard
import ru.rentelor.buyerscards.data.DEFAULT_CARD_BACKGROUND_COLOR
import ru.rentelor.buyerscards.storage.ImageCropSelection

/**
 * Создание (cardId = null) и редактирование карты. Новые изображения лежат в card_images, пока карта
 * не сохранена: выход без сохранения удаляет те из них, которых нет у сохранённой карты.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CardEditorScreen(
    cardId: Long?,
    viewModel: BuyerCardsViewModel,
    onBack: () -> Unit,
    onSaved: (Long) -> Unit,
    onDeleted: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on cardId, so the flow is built once per card and not on every recomposition. A new
    // card gets a one-value null flow, which keeps storedCard null and hides the delete button.
    val storedCard by remember(cardId) { cardId?.let(viewModel::card) ?: flowOf(null) }
        .collectAsStateWithLifecycle(initialValue = null)
    // A new card is ready at once; a stored one once its row has filled the fields.
    var loaded by rememberSaveable(cardId) { mutableStateOf(cardId == null) }
    // These saveable fields start empty for a new card and are overwritten once by the stored row
    // in the effect below.
    var storeName by rememberSaveable { mutableStateOf("") }
    var comment by rememberSaveable { mutableStateOf("") }
    var imagePath by rememberSaveable { mutableStateOf<String?>(null) }
    var logoPath by rememberSaveable { mutableStateOf<String?>(null) }
    var backgroundColor by rememberSaveable { mutableLongStateOf(DEFAULT_CARD_BACKGROUND_COLOR) }
    // Uncropped files waiting in a crop screen, and the file the camera writes into.
    var barcodeSource by rememberSaveable { mutableStateOf<String?>(null) }
    var logoSource by rememberSaveable { mutableStateOf<String?>(null) }
    var cameraPath by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: after the activity is recreated, isSaving starts false again.
    var isSaving by remember { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Runs again on every emission of the card's flow, but only the first non-null one fills the
    // fields, because loaded then turns true. Since loaded is saveable, a recreated screen also
    // keeps the user's edits instead of reloading the row.
    LaunchedEffect(storedCard) {
        val card = storedCard
        if (!loaded && card != null) {
            storeName = card.storeName
            comment = card.comment
            imagePath = card.imagePath
            logoPath = card.logoPath
            backgroundColor = card.backgroundColor
            loaded = true
        }
    }
    // showSnackbar suspends until the snackbar goes; clearing message afterwards lets the same
    // text show again on the next error.
    LaunchedEffect(message) { message?.let { snackbarHostState.showSnackbar(it); message = null } }

    // Shared by import, crop, save and delete, so every failure both re-enables the controls and
    // shows its text.
    val onError: (String) -> Unit = { errorText -> isSaving = false; message = errorText }
    // A cancelled or failed shot leaves an empty camera file, which goes at once.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val path = cameraPath
        // Cleared first so the path is handed on once: to barcodeSource on success, otherwise to
        // discardImage with null as the stored path.
        cameraPath = null
        if (taken && path != null) barcodeSource = path else viewModel.discardImage(path, null)
    }
    // A null uri, from a closed picker, does nothing. On success the imported path becomes
    // barcodeSource, which swaps the editor for the crop screen on the next composition.
    val barcodePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.importImage(uri, { path -> barcodeSource = path }, onError)
    }
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.importImage(uri, { path -> logoSource = path }, onError)
    }

    // The path is stored before the launch because the result callback reads it back from
    // cameraPath. The camera writes through a content uri from the FileProvider whose authority is
    // the package name plus ".fileprovider". Only an IOException from creating the file becomes a
    // message.
    fun takePhoto() {
        try {
            val file = viewModel.createCameraFile()
            cameraPath = file.absolutePath
            cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
        } catch (error: IOException) {
            message = error.message ?: "Не удалось создать файл для фотографии"
        }
    }

    // Hands the current image and logo to discardImage with the stored card's paths, which are
    // both null for a new card. Used when leaving without saving and after a delete.
    fun discardNewImages() {
        viewModel.discardImage(imagePath, storedCard?.imagePath)
        viewModel.discardImage(logoPath, storedCard?.logoPath)
    }

    // The checks stop at the first failure, so a name of only spaces reports the name even when
    // the photo is missing too. A stored card is copied and keeps its id, timestamps and barcode
    // fields; a new one gets createdAt and lastUsedAt set to the same now. The stored image and
    // logo paths go to viewModel.save alongside the card.
    fun save() {
        val name = storeName.trim()
        val path = imagePath
        if (name.isEmpty()) {
            message = "Введите название магазина"
            return
        }
        if (path == null) {
            message = "Добавьте фотографию карты"
            return
        }
        val stored = storedCard
        val now = System.currentTimeMillis()
        // barcodeValue and barcodeFormat have no input here: a stored card keeps its own.
        val card = stored?.copy(
            storeName = name,
            comment = comment,
            imagePath = path,
            logoPath = logoPath,
            backgroundColor = backgroundColor
        ) ?: BuyerCard(
            storeName = name,
            comment = comment,
            imagePath = path,
            createdAt = now,
            lastUsedAt = now,
            logoPath = logoPath,
            backgroundColor = backgroundColor
        )
        // Set before the call so the buttons stay disabled until the success callback or onError
        // clears it.
        isSaving = true
        viewModel.save(card, stored?.imagePath, stored?.logoPath, { id -> isSaving = false; onSaved(id) }, onError)
    }

    // A source waiting for its crop goes once it is cropped or the crop is cancelled; an earlier
    // unsaved crop goes when the new one replaces it.
    val pendingBarcode = barcodeSource
    // A waiting barcode source is served before a waiting logo source.
    val pendingSource = pendingBarcode ?: logoSource
    if (pendingSource != null) {
        val isBarcode = pendingBarcode != null
        // The stored card's file for the slot being cropped; discardImage gets it alongside each
        // path of that slot.
        val originalPath = if (isBarcode) storedCard?.imagePath else storedCard?.logoPath
        // Serves both cancel and a finished crop: clearing both sources brings the editor back,
        // and the uncropped file goes to discardImage.
        val close = { barcodeSource = null; logoSource = null; viewModel.discardImage(pendingSource, originalPath) }
        // Both references take the source path, a selection and two callbacks, so one onConfirm
        // serves either slot.
        val crop = if (isBarcode) viewModel::cropBarcode else viewModel::cropLogo
        val onConfirm: (ImageCropSelection) -> Unit = { selection ->
            isSaving = true
            crop(pendingSource, selection, { path ->
                isSaving = false
                // The slot's previous path, which may be an earlier unsaved crop or the stored
                // card's own file, goes to discardImage before the new crop takes its place.
                viewModel.discardImage(if (isBarcode) imagePath else logoPath, originalPath)
                if (isBarcode) imagePath = path else logoPath = path
                close()
            }, onError)
        }
        if (isBarcode) {
            BarcodeCropScreen(pendingSource, isSaving, snackbarHostState, onCancel = close, onConfirm = onConfirm)
        } else {
            LogoCropScreen(pendingSource, isSaving, snackbarHostState, onCancel = close, onConfirm = onConfirm)
        }
        // While a crop is pending, the editor, its BackHandler and its Scaffold are not composed
        // at all.
        return
    }

    val leave = { discardNewImages(); onBack() }
    // Back is ignored while a call runs; otherwise it discards new images just like the arrow
    // button.
    BackHandler { if (!isSaving) leave() }
    // Save stays disabled until loaded, so a stored card can't be saved with the empty fields it
    // starts with.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (cardId == null) "Новая карта" else "Редактирование") },
                navigationIcon = { TextButton(onClick = leave, enabled = !isSaving) { Text("←") } },
                actions = {
                    TextButton(onClick = ::save, enabled = loaded && !isSaving) { Text("Сохранить") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            EditorImage(imagePath, "Фотография карты", "Сфотографируйте сторону со штрихкодом или выберите изображение")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = ::takePhoto, enabled = !isSaving) { Text("Сфотографировать") }
                OutlinedButton(onClick = { barcodePicker.launch("image/*") }, enabled = !isSaving) { Text("Выбрать изображение") }
            }
            OutlinedTextField(
                value = storeName,
                onValueChange = { storeName = it },
                label = { Text("Название магазина") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it },
                label = { Text("Комментарий") },
                modifier = Modifier.fillMaxWidth()
            )

            Text("Логотип", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The logo area appears only once a logo exists, so its empty text is never shown.
            logoPath?.let { EditorImage(it, "Логотип", "") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { logoPicker.launch("image/*") }, enabled = !isSaving) { Text("Выбрать логотип") }
                if (logoPath != null) {
                    // Discards the current logo with the stored logo path as the second argument,
                    // then clears the field, so a later save stores logoPath as null.
                    TextButton(
                        onClick = { viewModel.discardImage(logoPath, storedCard?.logoPath); logoPath = null },
                        enabled = !isSaving
                    ) { Text("Убрать логотип") }
                }
            }

            // The colour shows on cards without a logo.
            Text("Цвет фона", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip counts as selected only when its colour equals backgroundColor exactly,
                // so a stored colour outside CardBackgroundOptions leaves every chip unselected.
                CardBackgroundOptions.forEach { option ->
                    FilterChip(
                        selected = option.color == backgroundColor,
                        onClick = { backgroundColor = option.color },
                        label = { Text(option.name) },
                        leadingIcon = { Box(Modifier.size(18.dp).background(Color(option.color), CircleShape)) },
                        enabled = !isSaving
                    )
                }
            }

            val stored = storedCard
            // Delete appears only for a stored card whose row has arrived. After the view model
            // deletes it, the screen discards the images made here and leaves.
            if (cardId != null && stored != null) {
                OutlinedButton(
                    onClick = {
                        isSaving = true
                        viewModel.delete(stored, { discardNewImages(); onDeleted() }, onError)
                    },
                    enabled = !isSaving,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Удалить карту") }
            }
            // Shown while a save or delete runs; the crop screens get isSaving through their own
            // parameter.
            if (isSaving) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/**
 * Fills the width at CARD_ASPECT_RATIO with rounded corners. A null path shows emptyText;
 * otherwise the file is drawn cropped to fill, decoded with its larger side capped at 1 200 px.
 */
@Composable
private fun EditorImage(path: String?, contentDescription: String, emptyText: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(CARD_ASPECT_RATIO)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        if (path == null) {
            Text(emptyText, modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            StoredCardImage(
                path = path,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                maxSizePx = 1_200
            )
        }
    }
}
