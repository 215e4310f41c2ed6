package ru.rentelor.buyerscards

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.rentelor.buyerscards.data.BuyerCard
import ru.rentelor.buyerscards.data.BuyerCardsDatabase

/**
 * Static fields outlive a Robolectric test and its application: BuyerCardsDatabase's instance,
 * FileProvider's paths and the AndroidViewModelFactory that hands the ViewModel its application.
 * This rule drops them around each test, ahead of the activity's launch.
 */
fun freshDatabase() = object : ExternalResource() {
    override fun before() = dropDatabaseInstance()
    override fun after() = dropDatabaseInstance()
}

fun dropDatabaseInstance() {
    (staticField(BuyerCardsDatabase::class.java, "instance").get(null) as BuyerCardsDatabase?)?.close()
    staticField(BuyerCardsDatabase::class.java, "instance").set(null, null)
    staticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
    (staticField(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
}

private fun staticField(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

fun imageDirectory(context: Context) = File(context.filesDir, "card_images").apply { mkdirs() }

/** A PNG whose left half is dark and right half light, so a crop has contrast to keep. */
fun writeImage(file: File, width: Int = 320, height: Int = 200, dark: Int = Color.BLACK, light: Int = Color.WHITE): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (x < width / 2) dark else light)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

fun dao(context: Context) = BuyerCardsDatabase.getInstance(context).buyerCardDao()

fun storedCards(context: Context): List<BuyerCard> = runBlocking { dao(context).observeAll().first() }

/** Stores a card with a photo (and a logo when asked) in the app's own folder and database. */
fun storeCard(context: Context, name: String, usedAt: Long, withLogo: Boolean = false, comment: String = ""): BuyerCard {
    val directory = imageDirectory(context)
    val card = BuyerCard(
        storeName = name,
        comment = comment,
        imagePath = writeImage(File(directory, "code_$name.png")).absolutePath,
        createdAt = usedAt,
        lastUsedAt = usedAt,
        logoPath = if (withLogo) writeImage(File(directory, "logo_$name.png"), dark = Color.RED).absolutePath else null,
        backgroundColor = 0xFF294A75,
    )
    return card.copy(id = runBlocking { dao(context).insert(card) })
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.waitForDescription(description: String) =
    waitUntil(10_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** Answers the activity that the app started for a result (camera, picker, save dialog). */
fun AndroidComposeTestRule<*, *>.answerStartedActivity(activity: Activity, result: (Intent) -> Intent?) {
    waitForIdle()
    val started = shadowOf(activity).nextStartedActivityForResult
    val data = result(started.intent)
    shadowOf(activity).receiveResult(started.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    waitForIdle()
}
