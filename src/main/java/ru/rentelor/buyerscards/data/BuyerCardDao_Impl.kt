/*
 * Implements the buyer-card data access over a Room database, mapping `BuyerCard` objects to and
 * from rows of the `buyer_cards` table. Every write (insert, insertAll, update, markUsed,
 * deleteById) runs through `performSuspending` on a writable connection inside a transaction. The
 * two entity adapters are built once in `init` and bind a card's ten fields in column order. Reads
 * are returned as Flows from `createFlow` that watch `buyer_cards`, so each write to that table
 * makes them re-run their query and emit a freshly mapped result. The columns barcodeValue,
 * barcodeFormat and logoPath are handled as nullable, and every other column is read as non-null.
 */
package ru.rentelor.buyerscards.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BuyerCardDao_Impl(
  __db: RoomDatabase,
) : BuyerCardDao {
  /**
   * Shared by every write and every Flow; the Flows rely on this database's invalidation tracking
   * to know when to re-query.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfBuyerCard: EntityInsertAdapter<BuyerCard>

  /**
   * Rewrites every column of the row whose id equals the card's id, so callers must pass a
   * complete card, not only the changed fields.
   */
  private val __updateAdapterOfBuyerCard: EntityDeleteOrUpdateAdapter<BuyerCard>
  init {
    this.__db = __db
    this.__insertAdapterOfBuyerCard = object : EntityInsertAdapter<BuyerCard>() {
      // Passing id 0 stores NULL in the id column, which SQLite replaces with a fresh rowid when
      // id is an integer primary key. Any other id is kept as given, and OR REPLACE makes a clashing
      // id overwrite the existing row, as the DAO's REPLACE strategy declares.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `buyer_cards` (`id`,`storeName`,`comment`,`imagePath`,`createdAt`,`lastUsedAt`,`barcodeValue`,`barcodeFormat`,`logoPath`,`backgroundColor`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 10 follow the column list in the INSERT text, so reordering either one
      // without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: BuyerCard) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.storeName)
        statement.bindText(3, entity.comment)
        statement.bindText(4, entity.imagePath)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.lastUsedAt)
        // The statement's bindText takes a non-null String, so each nullable field is checked
        // first and written as SQL NULL when absent.
        val _tmpBarcodeValue: String? = entity.barcodeValue
        if (_tmpBarcodeValue == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBarcodeValue)
        }
        val _tmpBarcodeFormat: String? = entity.barcodeFormat
        if (_tmpBarcodeFormat == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpBarcodeFormat)
        }
        val _tmpLogoPath: String? = entity.logoPath
        if (_tmpLogoPath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLogoPath)
        }
        statement.bindLong(10, entity.backgroundColor)
      }
    }
    // OR ABORT means a constraint failure aborts the statement with an exception, and the
    // surrounding transaction in update fails too; a card whose id matches no row simply changes
    // nothing.
    this.__updateAdapterOfBuyerCard = object : EntityDeleteOrUpdateAdapter<BuyerCard>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `buyer_cards` SET `id` = ?,`storeName` = ?,`comment` = ?,`imagePath` = ?,`createdAt` = ?,`lastUsedAt` = ?,`barcodeValue` = ?,`barcodeFormat` = ?,`logoPath` = ?,`backgroundColor` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BuyerCard) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.storeName)
        statement.bindText(3, entity.comment)
        statement.bindText(4, entity.imagePath)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.lastUsedAt)
        val _tmpBarcodeValue: String? = entity.barcodeValue
        if (_tmpBarcodeValue == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBarcodeValue)
        }
        val _tmpBarcodeFormat: String? = entity.barcodeFormat
        if (_tmpBarcodeFormat == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpBarcodeFormat)
        }
        val _tmpLogoPath: String? = entity.logoPath
        if (_tmpLogoPath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLogoPath)
        }
        statement.bindLong(10, entity.backgroundColor)
        // Index 11 feeds the WHERE clause; because SET `id` receives the same value, update can
        // never move a card to a different id.
        statement.bindLong(11, entity.id)
      }
    }
  }

  /**
   * Returns the id of the stored row: a card with id 0 gets the fresh rowid SQLite assigns, while
   * a card with id 5 replaces any existing row 5 and returns 5.
   */
  public override suspend fun insert(card: BuyerCard): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBuyerCard.insertAndReturnId(_connection, card)
    _result
  }

  /**
   * Inserts all cards in one transaction, so a failure on any card rolls back the whole batch; the
   * returned ids follow the input order, one per card.
   */
  public override suspend fun insertAll(cards: List<BuyerCard>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfBuyerCard.insertAndReturnIdsList(_connection, cards)
    _result
  }

  /**
   * The affected-row count from handle is discarded, so callers cannot tell whether a row with the
   * card's id existed.
   */
  public override suspend fun update(card: BuyerCard): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBuyerCard.handle(_connection, card)
  }

  /**
   * Most recently used cards come first, and creation time breaks ties: cards with lastUsedAt 0, 0
   * and 9 and createdAt 1, 4 and 2 come out as the one used at 9, then created at 4, then created
   * at 1.
   */
  public override fun observeAll(): Flow<List<BuyerCard>> {
    val _sql: String = """
        |
        |        SELECT * FROM buyer_cards
        |        ORDER BY lastUsedAt DESC, createdAt DESC
        |        
        """.trimMargin()
    // Runs outside a transaction and lists only `buyer_cards`, so every insert, update, markUsed
    // or deleteById triggers a new query and a new emitted list.
    return createFlow(__db, false, arrayOf("buyer_cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when mapping throws, for example when
      // getColumnIndexOrThrow finds a column missing from the result.
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfBarcodeValue: Int = getColumnIndexOrThrow(_stmt, "barcodeValue")
        val _columnIndexOfBarcodeFormat: Int = getColumnIndexOrThrow(_stmt, "barcodeFormat")
        val _columnIndexOfLogoPath: Int = getColumnIndexOrThrow(_stmt, "logoPath")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _result: MutableList<BuyerCard> = mutableListOf()
        // Each step advances to the next row in ORDER BY order; an empty table yields an empty
        // list, not null.
        while (_stmt.step()) {
          val _item: BuyerCard
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpBarcodeValue: String?
          if (_stmt.isNull(_columnIndexOfBarcodeValue)) {
            _tmpBarcodeValue = null
          } else {
            _tmpBarcodeValue = _stmt.getText(_columnIndexOfBarcodeValue)
          }
          val _tmpBarcodeFormat: String?
          if (_stmt.isNull(_columnIndexOfBarcodeFormat)) {
            _tmpBarcodeFormat = null
          } else {
            _tmpBarcodeFormat = _stmt.getText(_columnIndexOfBarcodeFormat)
          }
          val _tmpLogoPath: String?
          if (_stmt.isNull(_columnIndexOfLogoPath)) {
            _tmpLogoPath = null
          } else {
            _tmpLogoPath = _stmt.getText(_columnIndexOfLogoPath)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          _item = BuyerCard(_tmpId,_tmpStoreName,_tmpComment,_tmpImagePath,_tmpCreatedAt,_tmpLastUsedAt,_tmpBarcodeValue,_tmpBarcodeFormat,_tmpLogoPath,_tmpBackgroundColor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row has this id, and re-queries on any change to `buyer_cards`, including
   * changes to other cards.
   */
  public override fun observeById(id: Long): Flow<BuyerCard?> {
    val _sql: String = "SELECT * FROM buyer_cards WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("buyer_cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfBarcodeValue: Int = getColumnIndexOrThrow(_stmt, "barcodeValue")
        val _columnIndexOfBarcodeFormat: Int = getColumnIndexOrThrow(_stmt, "barcodeFormat")
        val _columnIndexOfLogoPath: Int = getColumnIndexOrThrow(_stmt, "logoPath")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _result: BuyerCard?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpBarcodeValue: String?
          if (_stmt.isNull(_columnIndexOfBarcodeValue)) {
            _tmpBarcodeValue = null
          } else {
            _tmpBarcodeValue = _stmt.getText(_columnIndexOfBarcodeValue)
          }
          val _tmpBarcodeFormat: String?
          if (_stmt.isNull(_columnIndexOfBarcodeFormat)) {
            _tmpBarcodeFormat = null
          } else {
            _tmpBarcodeFormat = _stmt.getText(_columnIndexOfBarcodeFormat)
          }
          val _tmpLogoPath: String?
          if (_stmt.isNull(_columnIndexOfLogoPath)) {
            _tmpLogoPath = null
          } else {
            _tmpLogoPath = _stmt.getText(_columnIndexOfLogoPath)
          }
          val _tmpBackgroundColor: Long
          _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor)
          _result = BuyerCard(_tmpId,_tmpStoreName,_tmpComment,_tmpImagePath,_tmpCreatedAt,_tmpLastUsedAt,_tmpBarcodeValue,_tmpBarcodeFormat,_tmpLogoPath,_tmpBackgroundColor)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only lastUsedAt changes. Because observeAll sorts on that column, a larger usedAt moves the
   * card toward the top of that list. An unknown id updates nothing and raises no error.
   */
  public override suspend fun markUsed(id: Long, usedAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE buyer_cards SET lastUsedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, usedAt)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // One step executes the UPDATE; it returns no rows, so the result of step is not needed.
      _stmt.step()
    }
  }

  /**
   * Deleting an id that has no row is a silent no-op; observers of observeById for that id then
   * receive null.
   */
  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM buyer_cards WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * The entity columns hold only Long and String values, so no type converters are required.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
