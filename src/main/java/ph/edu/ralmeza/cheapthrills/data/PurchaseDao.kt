/*
 * Room access to the purchases table. It writes, edits and deletes single rows and reads totals,
 * counts and timestamps over time windows. The Flow queries re-emit whenever the table changes,
 * while the suspend queries return once.
 */
package ph.edu.ralmeza.cheapthrills.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PurchaseDao {

    /**
     * Returns the row id of the inserted row. REPLACE overwrites any row with the same primary
     * key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPurchase(purchase: PurchaseEntity): Long

    // Edits an entry in the table
    @Update
    suspend fun updatePurchase(purchase: PurchaseEntity)

    // Deletes an entry from the table
    @Delete
    suspend fun deletePurchase(purchase: PurchaseEntity)

    @Query("SELECT * FROM purchases")
    fun getAllPurchases(): Flow<List<PurchaseEntity>>

    /**
     * SUM over no rows yields SQL NULL, hence the nullable Double. The window has no upper end.
     */
    @Query("SELECT SUM(price) FROM purchases WHERE timestamp >= :weekStart")
    fun getSpentSince(weekStart: Long): Flow<Double?>

    /**
     * BETWEEN includes both start and end. The result is null when no purchase falls in the range.
     */
    @Query("SELECT SUM(price) FROM purchases WHERE timestamp BETWEEN :start AND :end")
    suspend fun getSpentBetween(start: Long, end: Long): Double?

    @Query("SELECT * FROM purchases WHERE timestamp BETWEEN :start AND :end")
    suspend fun getPurchasesBetween(start: Long, end: Long): List<PurchaseEntity>

    /**
     * This also sets pullStage to 'done', so the row stops counting in getBoughtCountSince, which
     * counts only 'bought' rows.
     */
    @Query("UPDATE purchases SET gotWhatWanted = :got, pullStage = 'done' WHERE id = :id")
    suspend fun setGotWhatWanted(id: Int, got: Boolean)

    @Query("SELECT COUNT(*) FROM purchases WHERE timestamp >= :monthStart AND pullStage = 'bought'")
    fun getBoughtCountSince(monthStart: Long): Flow<Int>

    /**
     * Counts rows in any pullStage, not only 'bought'.
     */
    @Query("SELECT COUNT(*) FROM purchases WHERE series = :series AND timestamp >= :monthStart")
    suspend fun getSeriesPurchaseCount(series: String, monthStart: Long): Int

    /**
     * Null when the table has no purchases.
     */
    @Query("SELECT timestamp FROM purchases ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastPurchaseTimestamp(): Long?

}
