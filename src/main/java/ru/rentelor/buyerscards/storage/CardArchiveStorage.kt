/*
 * Exports buyer cards to a ZIP archive and imports them back. Export resolves each card's photo
 * and optional logo through `ImageStorage`, writes `manifest.json` describing the cards with entry
 * names under `images/`, then writes the image files. Import reads the manifest in a first pass
 * and checks its format, version, card count and entry names. A second pass copies only the
 * referenced entries into new `ImageStorage` files, under a per-entry cap and a total cap.
 * Imported cards get id 0 and point at the copied files; on any failure every file written so far
 * is deleted. All public methods run on `Dispatchers.IO`.
 */
package ru.rentelor.buyerscards.storage

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.rentelor.buyerscards.data.BuyerCard
import ru.rentelor.buyerscards.data.DEFAULT_CARD_BACKGROUND_COLOR

internal const val CARD_ARCHIVE_MIME_TYPE = "application/zip"

class CardArchiveStorage(
    private val context: Context,
    private val imageStorage: ImageStorage,
) {
    /**
     * Mode `"wt"` truncates existing content at the target. A null stream from the resolver
     * becomes an `IllegalStateException`.
     */
    suspend fun exportToUri(cards: List<BuyerCard>, uri: Uri) = withContext(Dispatchers.IO) {
        require(cards.isNotEmpty()) { "Выберите хотя бы одну карту" }
        context.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
            writeArchive(cards, stream)
        } ?: error("Не удалось открыть файл для экспорта")
    }

    suspend fun exportToShareFile(cards: List<BuyerCard>): File = withContext(Dispatchers.IO) {
        require(cards.isNotEmpty()) { "Выберите хотя бы одну карту" }
        val directory = File(context.cacheDir, SHARE_DIRECTORY).apply { mkdirs() }
        // Removes earlier archives, so the share directory only ever holds the newest export.
        directory.listFiles()?.forEach { file -> file.delete() }
        val outputFile = File(directory, "RenteLor_Buyers_Cards.bnbc")
        outputFile.outputStream().buffered().use { stream -> writeArchive(cards, stream) }
        outputFile
    }

    suspend fun importFromUri(uri: Uri): ImportedCardArchive = withContext(Dispatchers.IO) {
        // The URI is opened twice, once here and once for the images. Because `ZipInputStream`
        // reads forward only, this works wherever the manifest sits in the archive.
        val manifest = readManifest(uri)
        require(manifest.getString("format") == ARCHIVE_FORMAT) {
            "Это не архив RenteLor Buyers Cards"
        }
        // Older archives are accepted. With `ARCHIVE_VERSION` at 1, a manifest with version 2 is
        // rejected.
        require(manifest.getInt("version") <= ARCHIVE_VERSION) {
            "Архив создан более новой версией приложения"
        }

        val cardObjects = manifest.getJSONArray("cards")
        // Rejects an empty list as well as more than 10,000 cards.
        require(cardObjects.length() in 1..MAX_CARD_COUNT) {
            "В архиве нет карт или их слишком много"
        }
        // Every entry name referenced by any card. Duplicates collapse, so two cards naming the
        // same entry share one imported file.
        val requiredEntries = buildSet {
            for (index in 0 until cardObjects.length()) {
                val cardObject = cardObjects.getJSONObject(index)
                add(cardObject.getString("imageEntry").validatedEntryName())
                cardObject.nullableString("logoEntry")?.let { logoEntry ->
                    add(logoEntry.validatedEntryName())
                }
            }
        }

        val entryFiles = mutableMapOf<String, File>()
        var totalImageBytes = 0L
        try {
            openInput(uri).use { stream ->
                ZipInputStream(stream).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        val entryName = entry.name
                        // Unreferenced entries, including the manifest itself, are skipped without
                        // being read.
                        if (!entry.isDirectory && entryName in requiredEntries) {
                            // A repeated entry name aborts the import rather than overwriting the
                            // first copy.
                            check(entryName !in entryFiles) { "В архиве повторяется файл $entryName" }
                            val targetFile = imageStorage.createImportedImageFile(entryName.extensionFor())
                            // Recorded before copying, so the catch block also deletes a partly
                            // written file.
                            entryFiles[entryName] = targetFile
                            targetFile.outputStream().buffered().use { output ->
                                totalImageBytes += copyLimited(zip, output, MAX_IMAGE_BYTES)
                                check(totalImageBytes <= MAX_TOTAL_IMAGE_BYTES) {
                                    "Архив изображений слишком большой"
                                }
                            }
                        }
                        zip.closeEntry()
                    }
                }
            }
            // Every referenced entry must have been present. After this passes, `getValue` below
            // cannot miss.
            check(entryFiles.keys.containsAll(requiredEntries)) {
                "В архиве отсутствуют изображения карт"
            }

            // A single timestamp is used as the fallback for both missing `createdAt` and missing
            // `lastUsedAt`.
            val now = System.currentTimeMillis()
            val importedCards = buildList(cardObjects.length()) {
                for (index in 0 until cardObjects.length()) {
                    val cardObject = cardObjects.getJSONObject(index)
                    // Trimmed before the emptiness check, so a name of only spaces is rejected.
                    val storeName = cardObject.getString("storeName").trim()
                    require(storeName.isNotEmpty()) { "У карты отсутствует название магазина" }
                    val imageEntry = cardObject.getString("imageEntry").validatedEntryName()
                    val logoEntry = cardObject.nullableString("logoEntry")?.validatedEntryName()
                    add(
                        BuyerCard(
                            id = 0L,
                            storeName = storeName,
                            comment = cardObject.optString("comment"),
                            imagePath = entryFiles.getValue(imageEntry).absolutePath,
                            createdAt = cardObject.optLong("createdAt", now),
                            lastUsedAt = cardObject.optLong("lastUsedAt", now),
                            barcodeValue = cardObject.nullableString("barcodeValue"),
                            barcodeFormat = cardObject.nullableString("barcodeFormat"),
                            logoPath = logoEntry?.let { entryFiles.getValue(it).absolutePath },
                            backgroundColor = cardObject.optLong("backgroundColor", DEFAULT_CARD_BACKGROUND_COLOR),
                        ),
                    )
                }
            }
            // `imagePaths` lists each copied file once, even when several cards reference it.
            ImportedCardArchive(importedCards, entryFiles.values.map { file -> file.absolutePath })
        } catch (throwable: Throwable) {
            entryFiles.values.forEach { file -> file.delete() }
            throw throwable
        }
    }

    private fun writeArchive(cards: List<BuyerCard>, output: OutputStream) {
        // Entry names come from the card's position, so they are unique within one archive. For
        // example, the third card with a PNG photo gets `images/2_code.png`.
        val entries = cards.mapIndexed { index, card ->
            val imageFile = imageStorage.managedFile(card.imagePath)
                ?: error("Фотография карты ${card.storeName} недоступна")
            val logoFile = card.logoPath?.let { logoPath ->
                imageStorage.managedFile(logoPath)
                    ?: error("Логотип карты ${card.storeName} недоступен")
            }
            ExportCardEntry(
                card = card,
                imageFile = imageFile,
                imageEntry = "images/${index}_code.${imageFile.archiveExtension()}",
                logoFile = logoFile,
                logoEntry = logoFile?.let { file -> "images/${index}_logo.${file.archiveExtension()}" },
            )
        }
        val manifest = JSONObject().apply {
            put("format", ARCHIVE_FORMAT)
            put("version", ARCHIVE_VERSION)
            put("cards", JSONArray().apply {
                entries.forEach { entry ->
                    put(
                        JSONObject().apply {
                            put("storeName", entry.card.storeName)
                            put("comment", entry.card.comment)
                            put("createdAt", entry.card.createdAt)
                            put("lastUsedAt", entry.card.lastUsedAt)
                            // Written as an explicit JSON null, which `nullableString` reads back
                            // as Kotlin null.
                            put("barcodeValue", entry.card.barcodeValue ?: JSONObject.NULL)
                            put("barcodeFormat", entry.card.barcodeFormat ?: JSONObject.NULL)
                            put("backgroundColor", entry.card.backgroundColor)
                            put("imageEntry", entry.imageEntry)
                            put("logoEntry", entry.logoEntry ?: JSONObject.NULL)
                        },
                    )
                }
            })
        }

        ZipOutputStream(output.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(MANIFEST_ENTRY))
            zip.write(manifest.toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            entries.forEach { entry ->
                zip.writeFile(entry.imageEntry, entry.imageFile)
                // `logoEntry` is set exactly when `logoFile` is set. Both are tested so the
                // compiler accepts them as non-null.
                if (entry.logoFile != null && entry.logoEntry != null) {
                    zip.writeFile(entry.logoEntry, entry.logoFile)
                }
            }
        }
    }

    private fun readManifest(uri: Uri): JSONObject {
        openInput(uri).use { stream ->
            ZipInputStream(stream).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory && entry.name == MANIFEST_ENTRY) {
                        val bytes = ByteArrayOutputStream()
                        copyLimited(zip, bytes, MAX_MANIFEST_BYTES)
                        // Takes the first manifest entry found, read as UTF-8 and capped at 2 MiB.
                        return JSONObject(bytes.toString(Charsets.UTF_8.name()))
                    }
                    zip.closeEntry()
                }
            }
        }
        // Reached only when no non-directory entry named `manifest.json` exists.
        error("В архиве отсутствует описание карт")
    }

    private fun openInput(uri: Uri): BufferedInputStream =
        context.contentResolver.openInputStream(uri)?.buffered()
            ?: error("Не удалось открыть выбранный архив")

    /**
     * Copies in buffer-sized chunks and returns the byte count. It fails as soon as the running
     * count exceeds `limit`, before the chunk that crossed the limit is written. For example, with
     * a 10-byte limit and 8 bytes already copied, a 4-byte read fails without being written.
     */
    private fun copyLimited(input: InputStream, output: OutputStream, limit: Long): Long {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var copied = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            copied += read
            if (copied > limit) error("Файл в архиве слишком большой")
            output.write(buffer, 0, read)
        }
        return copied
    }

    private fun ZipOutputStream.writeFile(entryName: String, file: File) {
        putNextEntry(ZipEntry(entryName))
        // `use` closes only the file stream; the ZIP stream stays open for the next entry.
        file.inputStream().buffered().use { input -> input.copyTo(this) }
        closeEntry()
    }

    /**
     * Case is folded, so `Photo.JPG` gives `jpg`; unknown extensions give `img`.
     */
    private fun File.archiveExtension(): String = when (extension.lowercase()) {
        "jpg", "jpeg", "png", "webp" -> extension.lowercase()
        else -> "img"
    }

    /**
     * Returns the extension with its dot. For example, `images/0_code.png` gives `.png`, and a
     * name without a dot gives `.img`.
     */
    private fun String.extensionFor(): String = when (substringAfterLast('.', "").lowercase()) {
        "jpg" -> ".jpg"
        "jpeg" -> ".jpeg"
        "png" -> ".png"
        "webp" -> ".webp"
        else -> ".img"
    }

    private fun String.validatedEntryName(): String {
        // Names must lie under `images/`, contain no `..` and not be absolute, so copies cannot be
        // aimed outside the archive's image folder.
        require(startsWith("images/") && !contains("..") && !startsWith('/')) {
            "Некорректное имя файла в архиве"
        }
        return this
    }

    private fun JSONObject.nullableString(name: String): String? =
        if (isNull(name) || !has(name)) null else getString(name)

    /**
     * Pairs one card with its source files and the entry names chosen for them.
     */
    private data class ExportCardEntry(
        val card: BuyerCard,
        val imageFile: File,
        val imageEntry: String,
        val logoFile: File?,
        val logoEntry: String?,
    )

    companion object {
        private const val ARCHIVE_FORMAT = "rentelor-buyers-cards"
        private const val ARCHIVE_VERSION = 1
        private const val MANIFEST_ENTRY = "manifest.json"
        private const val MAX_CARD_COUNT = 10_000
        // Limits are 2 MiB for the manifest, 50 MiB per image and 1 GiB for all images together.
        private const val MAX_MANIFEST_BYTES = 2L * 1024 * 1024
        private const val MAX_IMAGE_BYTES = 50L * 1024 * 1024
        private const val MAX_TOTAL_IMAGE_BYTES = 1024L * 1024 * 1024
        private const val SHARE_DIRECTORY = "shared_archives"
    }
}
