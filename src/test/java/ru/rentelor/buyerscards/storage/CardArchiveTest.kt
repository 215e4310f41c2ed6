/*
 * Tests the card archive end to end. It covers an export through the save dialog imported back
 * through settings, sharing through a chooser, and recreating the screen while an export is
 * blocked. It also checks five malformed archives that CardArchiveStorage refuses. Started
 * activities are answered with answerStartedActivity, and each test stores its cards directly
 * before opening the export screen.
 */
package ru.rentelor.buyerscards.storage

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rentelor.buyerscards.MainActivity
import ru.rentelor.buyerscards.answerStartedActivity
import ru.rentelor.buyerscards.freshDatabase
import ru.rentelor.buyerscards.imageDirectory
import ru.rentelor.buyerscards.storeCard
import ru.rentelor.buyerscards.storedCards
import ru.rentelor.buyerscards.waitForText

@RunWith(RobolectricTestRunner::class)
class CardArchiveTest {
    @get:Rule(order = 0) val database = freshDatabase()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, because recreate replaces the activity and a stored reference would point at the
     * old one.
     */
    private val activity get() = composeRule.activity

    private fun openExport() {
        composeRule.onNodeWithContentDescription("Настройки").performClick()
        composeRule.onNodeWithText("Экспортировать карты").performClick()
        // Two cards are stored, so the export screen must report two selected before the test goes
        // on.
        composeRule.waitForText("Выбрано: 2")
    }

    @Test
    fun exportedArchiveImportsBackTheSameCardsWithReadableImages() {
        val cards = listOf(storeCard(activity, "Лента", 1_000, withLogo = true, comment = "семейная"), storeCard(activity, "Ашан", 2_000))
        openExport()
        val archive = File(activity.cacheDir, "cards.bnbc")
        composeRule.onNodeWithText("Сохранить в файл").performClick()
        // Answers the save dialog with a file in the cache folder, which the export then writes.
        composeRule.answerStartedActivity(activity) { Intent().setData(Uri.fromFile(archive)) }
        composeRule.waitForText("Архив карт сохранён")

        composeRule.onNodeWithText("Назад").performClick()
        composeRule.onNodeWithText("Импортировать карты").performClick()
        // The picker must ask for exactly the archive MIME type before it gets the same file back.
        composeRule.answerStartedActivity(activity) { picker ->
            assertEquals(listOf(CARD_ARCHIVE_MIME_TYPE), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
            Intent().setData(Uri.fromFile(archive))
        }
        composeRule.waitForText("Импортировано карт: 2")

        // The import adds rows rather than replacing them, so the new cards are those whose ids
        // differ from the two stored ones.
        val imported = storedCards(activity).filter { it.id !in cards.map { card -> card.id } }
        // Ids and file paths differ after an import, so both are blanked. A logo path becomes ""
        // only when present, which still checks that the logo came across.
        assertEquals(
            cards.map { it.copy(id = 0, imagePath = "", logoPath = it.logoPath?.let { "" }) }.toSet(),
            imported.map { it.copy(id = 0, imagePath = "", logoPath = it.logoPath?.let { "" }) }.toSet(),
        )
        // Each imported photo and logo file must decode as a bitmap, not just exist.
        imported.flatMap { listOfNotNull(it.imagePath, it.logoPath) }.forEach { assertNotNull(BitmapFactory.decodeFile(it)) }
    }

    @Test
    fun shareStartsAChooserWithAnArchiveTheProviderServes() {
        storeCard(activity, "Лента", 1_000)
        storeCard(activity, "Ашан", 2_000)
        openExport()
        composeRule.onNodeWithText("Поделиться").performClick()
        // The chooser may start after the click returns, so the test polls for up to 10 s.
        composeRule.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", stream.scheme)
        // Opening the shared uri through the content resolver shows the provider serves it, and
        // the archive's first entry must be manifest.json.
        ZipInputStream(activity.contentResolver.openInputStream(stream)).use { zip ->
            assertEquals("manifest.json", zip.nextEntry.name)
        }
    }

    @Test
    fun recreatingTheScreenDuringAnExportLeavesItsButtonsUsable() {
        storeCard(activity, "Лента", 1_000)
        storeCard(activity, "Ашан", 2_000)
        openExport()
        // A one-byte pipe holds the export until the test reads it, after the recreation.
        val output = PipedOutputStream()
        val archive = PipedInputStream(output, 1)
        val uri = Uri.parse("content://slow/cards.bnbc")
        shadowOf(activity.contentResolver).registerOutputStream(uri, output)
        composeRule.onNodeWithText("Сохранить в файл").performClick()
        composeRule.answerStartedActivity(activity) { Intent().setData(uri) }
        // Recreated while the export is still blocked on the pipe, since nothing has read it yet.
        composeRule.activityRule.scenario.recreate()

        // The new screen's save button must be enabled even though the first export has not
        // finished.
        composeRule.onNodeWithText("Сохранить в файл").assertIsEnabled()
        ZipInputStream(archive).use { zip -> assertEquals("manifest.json", zip.nextEntry.name) }
    }

    /**
     * Writes manifest.json first, then each named entry holding three bytes that are not an image.
     */
    private fun archive(manifest: JSONObject, vararg entries: String): Uri {
        val file = File(activity.cacheDir, "bad.bnbc")
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(manifest.toString().toByteArray())
            entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(byteArrayOf(1, 2, 3)) }
        }
        return Uri.fromFile(file)
    }

    /**
     * Each card pair is an image entry and an optional logo entry; a null logo becomes JSON null.
     */
    private fun manifest(version: Int = 1, format: String = "rentelor-buyers-cards", vararg cards: Pair<String, String?>) =
        JSONObject().put("format", format).put("version", version).put("cards", JSONArray(cards.map { (image, logo) ->
            JSONObject().put("storeName", "Лента").put("imageEntry", image).put("logoEntry", logo ?: JSONObject.NULL)
        }))

    @Test
    fun badArchivesAreRefusedWithTheirMessageAndLeaveNoFiles() {
        val storage = CardArchiveStorage(activity, ImageStorage(activity))
        val card = "images/0_code.png" to "images/0_logo.png"
        // In order: wrong format, version 2, no cards, a manifest naming a code image while only
        // the logo entry exists, and an entry name that climbs out with "..".
        val refused = mapOf(
            archive(manifest(format = "other", cards = arrayOf(card)), card.first) to "Это не архив RenteLor Buyers Cards",
            archive(manifest(version = 2, cards = arrayOf(card)), card.first) to "Архив создан более новой версией приложения",
            archive(manifest()) to "В архиве нет карт или их слишком много",
            archive(manifest(cards = arrayOf(card)), card.second) to "В архиве отсутствуют изображения карт",
            archive(manifest(cards = arrayOf("images/../x.png" to null)), "x.png") to "Некорректное имя файла в архиве",
        )
        for ((uri, message) in refused) {
            // Any exception type passes; only its message is compared.
            val error = assertThrows(Exception::class.java) { runBlocking { storage.importFromUri(uri) } }
            assertEquals(message, error.message)
            // Checked after every refusal: no partial image files may remain in card_images.
            assertEquals(emptyList<File>(), imageDirectory(activity).listFiles()!!.toList())
        }
    }
}
