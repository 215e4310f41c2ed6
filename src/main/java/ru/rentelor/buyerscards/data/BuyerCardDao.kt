/*
 * Room access to buyer cards: reads return Flows that emit again when the table changes, and
 * writes are suspend calls. markUsed changes only lastUsedAt, which lifts a card to the top of
 * observeAll's order.
 */
package ru.rentelor.buyerscards.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BuyerCardDao {
    /**
     * Most recently used cards come first, and cards with equal lastUsedAt are ordered newest
     * created first.
     */
    @Query("SELECT * FROM buyer_cards ORDER BY lastUsedAt DESC, createdAt DESC")
    fun observeAll(): Flow<List<BuyerCard>>

    @Query("SELECT * FROM buyer_cards WHERE id = :id")
    fun observeById(id: Long): Flow<BuyerCard?>

    /**
     * With REPLACE, a card whose id already exists overwrites that row. An id of 0 gets a new
     * generated row id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(card: BuyerCard): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(cards: List<BuyerCard>): List<Long>

    @Update
    suspend fun update(card: BuyerCard)

    @Query("UPDATE buyer_cards SET lastUsedAt = :usedAt WHERE id = :id")
    suspend fun markUsed(id: Long, usedAt: Long)

    @Query("DELETE FROM buyer_cards WHERE id = :id")
    suspend fun deleteById(id: Long)
}
