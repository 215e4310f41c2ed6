/*
 * Checks the card table through the DAO. Rows survive closing the database, inserting an existing
 * id replaces its row, and a hand-built version 1 file migrates with a colour filled in.
 */
package ru.rentelor.buyerscards.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.runBlocking
import ru.rentelor.buyerscards.dao
import ru.rentelor.buyerscards.dropDatabaseInstance
import ru.rentelor.buyerscards.freshDatabase
import ru.rentelor.buyerscards.storeCard
import ru.rentelor.buyerscards.storedCards

@RunWith(RobolectricTestRunner::class)
class BuyerCardsDatabaseTest {
    @get:Rule val database = freshDatabase()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun cardsSurviveClosingAndOpeningTheDatabase() {
        val older = storeCard(context, "Пятёрочка", usedAt = 1_000, comment = "скидка")
        val newer = storeCard(context, "Лента", usedAt = 2_000, withLogo = true)
        // Closes and forgets the shared instance, so storedCards below opens the file again.
        dropDatabaseInstance()

        // Expects the card used at 2 000 ahead of the one used at 1 000.
        assertEquals(listOf(newer, older), storedCards(context))
    }

    @Test
    fun insertingAnExistingIdReplacesTheRow() {
        val renamed = storeCard(context, "Пятёрочка", usedAt = 1_000).copy(storeName = "Лента")

        // insert returns the row id, here the existing one rather than a new id.
        assertEquals(renamed.id, runBlocking { dao(context).insert(renamed) })
        assertEquals(listOf(renamed), storedCards(context))
    }

    @Test
    fun versionOneDatabaseMigratesWithTheDefaultColour() {
        // This version 1 table has no backgroundColor column, yet the test expects the migrated
        // row to carry one.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("buyer_cards.db").apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL(
                "CREATE TABLE buyer_cards (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, storeName TEXT NOT NULL, " +
                    "comment TEXT NOT NULL, imagePath TEXT NOT NULL, createdAt INTEGER NOT NULL, lastUsedAt INTEGER NOT NULL, " +
                    "barcodeValue TEXT, barcodeFormat TEXT, logoPath TEXT)",
            )
            db.execSQL("CREATE INDEX index_buyer_cards_lastUsedAt ON buyer_cards (lastUsedAt)")
            db.execSQL(
                "INSERT INTO buyer_cards (storeName, comment, imagePath, createdAt, lastUsedAt, barcodeValue) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("Магнит", "", "/x/code.png", 5L, 7L, "4601"),
            )
            // Setting the version marks the file as version 1, so opening it through the database
            // class runs the migration.
            db.version = 1
        }

        // The positional arguments are id 1, the inserted values, a null barcode format and logo,
        // and 0xFFE9E2EA as the new column's value.
        assertEquals(listOf(BuyerCard(1, "Магнит", "", "/x/code.png", 5, 7, "4601", null, null, 0xFFE9E2EA)), storedCards(context))
    }
}
