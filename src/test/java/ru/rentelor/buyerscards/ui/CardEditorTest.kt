/*
 * Drives the card editor through the real activity under Robolectric. The tests cover adding a
 * card from a camera shot, replacing a card's name and photo with a picked image, deleting a card,
 * and refusing a blank name. Each test works through visible labels and content descriptions, and
 * answers the camera or picker intent with a generated image. It then checks the stored rows and
 * the files left in the image directory. A photo only reaches the editor after the crop step, so
 * any test that adds a photo must call cropWhenReady before saving.
 */
package ru.rentelor.buyerscards.ui

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rentelor.buyerscards.MainActivity
import ru.rentelor.buyerscards.answerStartedActivity
import ru.rentelor.buyerscards.freshDatabase
import ru.rentelor.buyerscards.imageDirectory
import ru.rentelor.buyerscards.storeCard
import ru.rentelor.buyerscards.storedCards
import ru.rentelor.buyerscards.waitForDescription
import ru.rentelor.buyerscards.waitForText
import ru.rentelor.buyerscards.writeImage

@RunWith(RobolectricTestRunner::class)
class CardEditorTest {
    /**
     * Order 0 makes this the outer rule, so the database is set up before the compose rule
     * launches the activity, and it is torn down after the activity.
     */
    @get:Rule(order = 0) val database = freshDatabase()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter rather than a stored value because the activity exists only after the rule
     * has launched it, so each access reads the current instance.
     */
    private val activity get() = composeRule.activity

    /**
     * The Done button stays disabled until the crop screen is ready, so this polls for up to 10
     * seconds, with runCatching turning each failed assertion into false. Waiting for the Save
     * label afterwards confirms the editor is back on screen.
     */
    private fun cropWhenReady() {
        composeRule.waitUntil(10_000) { runCatching { composeRule.onNodeWithText("Готово").assertIsEnabled() }.isSuccess }
        composeRule.onNodeWithText("Готово").performClick()
        composeRule.waitForText("Сохранить")
    }

    /**
     * This goes from the list to the details screen to the editor. It clicks the card by its name,
     * then the edit label, and treats the delete button appearing as the sign that the editor is
     * open.
     */
    private fun openEditorOf(name: String) {
        composeRule.waitForText(name)
        composeRule.onNodeWithText(name).performClick()
        composeRule.waitForText("Ред.")
        composeRule.onNodeWithText("Ред.").performClick()
        composeRule.waitForText("Удалить карту")
    }

    @Test
    fun cardAddedWithAPhotoOpensInDetailsAndIsInTheList() {
        composeRule.onNodeWithContentDescription("Добавить карту").performClick()
        composeRule.onNodeWithText("Сфотографировать").performClick()
        // The lambda receives the intent the activity started and returns its result. The photo is
        // written into the EXTRA_OUTPUT Uri the app supplied, as a camera would do, so an empty
        // Intent is enough as the reply.
        composeRule.answerStartedActivity(activity) { camera ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            val shot = writeImage(File(activity.cacheDir, "shot.png"))
            activity.contentResolver.openOutputStream(photo)!!.use { it.write(shot.readBytes()) }
            Intent()
        }
        cropWhenReady()
        composeRule.onNodeWithText("Название магазина").performTextInput("Перекрёсток")
        composeRule.onNodeWithText("Сохранить").performClick()

        // The details screen shows the card image under this description once saving has finished.
        composeRule.waitForDescription("Карта магазина Перекрёсток")
        composeRule.onNodeWithText("Ред.").assertIsDisplayed()
        val card = storedCards(activity).single()
        assertEquals("Перекрёсток", card.storeName)
        // Only the crop stays: the camera's own file is gone.
        assertEquals(listOf(File(card.imagePath)), imageDirectory(activity).listFiles()!!.toList())
        // The back arrow returns to the list, which must show the new card by its name.
        composeRule.onNodeWithText("←").performClick()
        composeRule.waitForText("Перекрёсток")
    }

    @Test
    fun editSavesTheNewNameAndPhotoAndDeletesTheOldPhoto() {
        // The usage time and comment are set so that the equality check below can prove the edit
        // keeps every field other than the name, the photo and the last use.
        val card = storeCard(activity, "Лента", usedAt = 1_000, comment = "моя")
        openEditorOf("Лента")
        // The name field is found by its current text in order to clear it, and then found by its
        // label once it is empty.
        composeRule.onNodeWithText("Лента").performTextClearance()
        composeRule.onNodeWithText("Название магазина").performTextInput("Лента Плюс")
        composeRule.onNodeWithText("Выбрать изображение").performClick()
        composeRule.answerStartedActivity(activity) { picker ->
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            // The picker answers with a file Uri to a separate image whose dark colour is BLUE.
            Intent().setData(Uri.fromFile(writeImage(File(activity.cacheDir, "new.png"), dark = android.graphics.Color.BLUE)))
        }
        cropWhenReady()
        composeRule.onNodeWithText("Сохранить").performClick()

        composeRule.waitForDescription("Карта магазина Лента Плюс")
        val saved = storedCards(activity).single()
        // Only storeName, imagePath and lastUsedAt may differ from the stored card, so the comment
        // and every other field must survive the edit.
        assertEquals(card.copy(storeName = "Лента Плюс", imagePath = saved.imagePath, lastUsedAt = saved.lastUsedAt), saved)
        // The replaced photo must be deleted from disk, and the new crop must exist as a file.
        assertFalse(File(card.imagePath).exists())
        assertTrue(File(saved.imagePath).isFile)
    }

    @Test
    fun deletedCardLeavesNeitherItsRowNorItsFiles() {
        // A card with a logo is listed by its logo rather than its name, so it is opened through
        // the logo's description.
        val card = storeCard(activity, "Ашан", usedAt = 1_000, withLogo = true)
        composeRule.waitForDescription("Логотип магазина Ашан")
        composeRule.onNodeWithContentDescription("Логотип магазина Ашан").performClick()
        composeRule.waitForText("Ред.")
        composeRule.onNodeWithText("Ред.").performClick()
        // The delete button can lie below the visible part of the editor, so it is scrolled into
        // view before the click.
        composeRule.onNodeWithText("Удалить карту").performScrollTo().performClick()

        composeRule.waitForText("Здесь появятся ваши карты")
        assertEquals(emptyList<Any>(), storedCards(activity))
        // This fails if either the card image or the logo file is left behind. logoPath is
        // non-null because the card was stored withLogo.
        assertFalse(File(card.imagePath).exists() || File(card.logoPath!!).exists())
    }

    @Test
    fun blankStoreNameIsRefusedWithItsMessage() {
        composeRule.onNodeWithContentDescription("Добавить карту").performClick()
        // The name is spaces only. The refusal message appears even though no photo was added.
        composeRule.onNodeWithText("Название магазина").performTextInput("   ")
        composeRule.onNodeWithText("Сохранить").performClick()

        composeRule.waitForText("Введите название магазина")
        // A refused save must leave no row behind.
        assertEquals(emptyList<Any>(), storedCards(activity))
    }
}
