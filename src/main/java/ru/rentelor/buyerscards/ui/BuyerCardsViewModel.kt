/*
 * Connects the card screens to BuyerCardRepository. The repository and its image and archive
 * storages are built from the Application. The card list is exposed as a StateFlow. Each action
 * starts a coroutine in viewModelScope and reports back through the caller's callbacks. A
 * failure's message goes to onError, with a fixed fallback text when the exception has none.
 * Pending work is cancelled when the ViewModel is cleared.
 */
package ru.rentelor.buyerscards.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.rentelor.buyerscards.data.BuyerCard
import ru.rentelor.buyerscards.data.BuyerCardRepository
import ru.rentelor.buyerscards.data.BuyerCardsDatabase
import ru.rentelor.buyerscards.storage.CardArchiveStorage
import ru.rentelor.buyerscards.storage.ImageCropSelection
import ru.rentelor.buyerscards.storage.ImageStorage

class BuyerCardsViewModel(application: Application) : AndroidViewModel(application) {
    private val imageStorage = ImageStorage(application)
    /**
     * The single imageStorage instance is passed both to the repository and to CardArchiveStorage,
     * so both work with the same image storage object.
     */
    private val repository = BuyerCardRepository(
        dao = BuyerCardsDatabase.getInstance(application).buyerCardDao(),
        imageStorage = imageStorage,
        archiveStorage = CardArchiveStorage(application, imageStorage)
    )

    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for 5 seconds after the last
     * collector leaves. A screen that resubscribes within that window, for example after a
     * rotation, reuses it. Until the first emission, collectors see emptyList(), which looks the
     * same as having no cards.
     */
    val cards: StateFlow<List<BuyerCard>> = repository.cards
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList()
        )

    /**
     * Returned as-is without stateIn, so each collector gets its own subscription and nothing is
     * cached here.
     */
    fun card(id: Long): Flow<BuyerCard?> =
        repository.card(id)

    /**
     * Both previous paths go unchanged to repository.save, and onSaved receives the Long that save
     * returns.
     */
    fun save(
        card: BuyerCard,
        previousImagePath: String?,
        previousLogoPath: String?,
        onSaved: (Long) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            // runCatching turns any exception thrown by the repository call into a failure result.
            // Because viewModelScope runs on the main dispatcher, either callback may touch the UI
            // directly.
            runCatching {
                repository.save(card, previousImagePath, previousLogoPath)
            }.onSuccess(onSaved).onFailure { error ->
                onError(error.message ?: "Не удалось сохранить карту")
            }
        }
    }

    fun delete(card: BuyerCard, onDeleted: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                repository.delete(card)
            }.onSuccess { onDeleted() }.onFailure { error ->
                onError(error.message ?: "Не удалось удалить карту")
            }
        }
    }

    /**
     * Fire-and-forget: the caller gets no completion or error callback.
     */
    fun markUsed(id: Long) {
        viewModelScope.launch {
            repository.markUsed(id)
        }
    }

    /**
     * Unlike the other operations, this runs synchronously on the caller's thread and reports an
     * IOException by throwing, not through a callback.
     */
    @Throws(IOException::class)
    fun createCameraFile(): File = repository.createCameraFile()

    fun importImage(uri: Uri, onImported: (String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                repository.importImage(uri)
            }.onSuccess(onImported).onFailure { error ->
                onError(error.message ?: "Не удалось загрузить изображение")
            }
        }
    }

    fun cropLogo(
        sourcePath: String,
        selection: ImageCropSelection,
        onCropped: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                repository.cropLogo(sourcePath, selection)
            }.onSuccess(onCropped).onFailure { error ->
                onError(error.message ?: "Не удалось кадрировать логотип")
            }
        }
    }

    fun cropBarcode(
        sourcePath: String,
        selection: ImageCropSelection,
        onCropped: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                repository.cropBarcode(sourcePath, selection)
            }.onSuccess(onCropped).onFailure { error ->
                onError(error.message ?: "Не удалось кадрировать изображение кода")
            }
        }
    }

    /**
     * The list to export is passed in explicitly, so it can be any subset and need not match the
     * current cards value.
     */
    fun exportCards(cards: List<BuyerCard>, uri: Uri, onExported: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                repository.exportCards(cards, uri)
            }.onSuccess { onExported() }.onFailure { error ->
                onError(error.message ?: "Не удалось экспортировать карты")
            }
        }
    }

    /**
     * onReady receives the File that the repository produced.
     */
    fun createShareArchive(cards: List<BuyerCard>, onReady: (File) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                repository.createShareArchive(cards)
            }.onSuccess(onReady).onFailure { error ->
                onError(error.message ?: "Не удалось подготовить карты для отправки")
            }
        }
    }

    /**
     * onImported receives the Int returned by repository.importCards.
     */
    fun importCards(uri: Uri, onImported: (Int) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                repository.importCards(uri)
            }.onSuccess(onImported).onFailure { error ->
                onError(error.message ?: "Не удалось импортировать карты")
            }
        }
    }

    /**
     * Like markUsed, this launches without any callbacks. Both paths may be null and are forwarded
     * as they are.
     */
    fun discardImage(path: String?, originalPath: String?) {
        viewModelScope.launch {
            repository.discardImage(path, originalPath)
        }
    }
}
