/*
 * Provides one shared Room database for BuyerCard rows and upgrades version 1 files to version 2
 * by adding a backgroundColor column. getInstance builds the database lazily on first call and
 * returns that same object afterwards.
 */
package ru.rentelor.buyerscards.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [BuyerCard::class], version = 2, exportSchema = true)
abstract class BuyerCardsDatabase : RoomDatabase() {
    abstract fun buyerCardDao(): BuyerCardDao

    companion object {
        /**
         * Volatile lets a thread outside the lock see the assignment as soon as it happens.
         */
        @Volatile private var instance: BuyerCardsDatabase? = null

        fun getInstance(context: Context): BuyerCardsDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so two threads that both passed the first check
                // build only one database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    BuyerCardsDatabase::class.java,
                    "buyer_cards.db",
                ).addMigrations(MIGRATION_1_2).build().also { instance = it }
            }

        /**
         * NOT NULL with a DEFAULT lets ALTER TABLE fill in existing rows, which keep their data.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE buyer_cards
                    ADD COLUMN backgroundColor INTEGER NOT NULL DEFAULT 4293518058
                    """.trimIndent(),
                )
            }
        }
    }
}
