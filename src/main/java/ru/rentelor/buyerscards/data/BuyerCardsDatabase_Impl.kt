/*
 * Implements the Room database for the `buyer_cards` table. The open delegate creates that table,
 * its `lastUsedAt` index and Room's master table holding the identity hash. On each open it checks
 * that the table on disk matches the expected columns, nullability, default and index, and reports
 * an Expected/Found text when it does not. The invalidation tracker watches only `buyer_cards`,
 * `clearAllTables` empties it, and the single DAO is built lazily on first request and then
 * reused. No auto-migrations or migration specs are registered.
 */
package ru.rentelor.buyerscards.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class BuyerCardsDatabase_Impl : BuyerCardsDatabase() {
  /**
   * Built on the first `buyerCardDao()` call and shared by every later call; Kotlin's default
   * `lazy` is synchronized, so concurrent first calls still get one instance.
   */
  private val _buyerCardDao: Lazy<BuyerCardDao> = lazy {
    BuyerCardDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2. The first hash is the same value that `createAllTables` stores in
    // `room_master_table`, which lets Room detect a schema change when the file is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "c8fb59dcac2dfdea378b791c95fff75f", "00edae459c0fbbe90a5295c20aeef3b0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // `IF NOT EXISTS` makes this a no-op over an existing table. The barcode and logo columns
        // are the only nullable ones, and rows inserted without `backgroundColor` get the column
        // default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `buyer_cards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `storeName` TEXT NOT NULL, `comment` TEXT NOT NULL, `imagePath` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastUsedAt` INTEGER NOT NULL, `barcodeValue` TEXT, `barcodeFormat` TEXT, `logoPath` TEXT, `backgroundColor` INTEGER NOT NULL DEFAULT 4293518058)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_buyer_cards_lastUsedAt` ON `buyer_cards` (`lastUsedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // `INSERT OR REPLACE` on fixed id 42 keeps exactly one identity row, however often this
        // runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c8fb59dcac2dfdea378b791c95fff75f')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the data table is dropped; `room_master_table` is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `buyer_cards`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Hooks change tracking onto this connection so observers of `buyer_cards` are notified
        // after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBuyerCards: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Arguments are name, type, not-null, primary-key position, default and origin; `id` is
        // the only column with a primary-key position (1).
        _columnsBuyerCards.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsBuyerCards.put("storeName", TableInfo.Column("storeName", "TEXT", true, 0, null, 1))
        _columnsBuyerCards.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, 1))
        _columnsBuyerCards.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0, null, 1))
        _columnsBuyerCards.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsBuyerCards.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", true, 0, null, 1))
        _columnsBuyerCards.put("barcodeValue", TableInfo.Column("barcodeValue", "TEXT", false, 0, null, 1))
        _columnsBuyerCards.put("barcodeFormat", TableInfo.Column("barcodeFormat", "TEXT", false, 0, null, 1))
        _columnsBuyerCards.put("logoPath", TableInfo.Column("logoPath", "TEXT", false, 0, null, 1))
        // The default is compared as text, so it must match the literal in the CREATE TABLE
        // statement exactly, or validation fails.
        _columnsBuyerCards.put("backgroundColor", TableInfo.Column("backgroundColor", "INTEGER", true, 0, "4293518058", 1))
        val _foreignKeysBuyerCards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBuyerCards: MutableSet<TableInfo.Index> = mutableSetOf()
        // A non-unique, ascending index; it must exist on disk under this exact name.
        _indicesBuyerCards.add(TableInfo.Index("index_buyer_cards_lastUsedAt", false, listOf("lastUsedAt"), listOf("ASC")))
        val _infoBuyerCards: TableInfo = TableInfo("buyer_cards", _columnsBuyerCards, _foreignKeysBuyerCards, _indicesBuyerCards)
        // Reads the live columns, foreign keys and indices of the table from the connection.
        val _existingBuyerCards: TableInfo = read(connection, "buyer_cards")
        // Any difference fails validation, for example a missing index or a changed default. Room
        // gets a false result carrying both descriptions.
        if (!_infoBuyerCards.equals(_existingBuyerCards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |buyer_cards(ru.rentelor.buyerscards.data.BuyerCard).
              | Expected:
              |""".trimMargin() + _infoBuyerCards + """
              |
              | Found:
              |""".trimMargin() + _existingBuyerCards)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views, so `buyer_cards` is the only table whose writes trigger
    // invalidation.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "buyer_cards")
  }

  public override fun clearAllTables() {
    // `false` tells Room that no foreign keys need handling while the table is emptied.
    super.performClear(false, "buyer_cards")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lets Room check at build time that every type converter the DAO needs was supplied.
    _typeConvertersMap.put(BuyerCardDao::class, BuyerCardDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun buyerCardDao(): BuyerCardDao = _buyerCardDao.value
}
