/*
 * Room access to survey check-ins. It inserts them and lets callers observe either every check-in
 * or only the newest one, newest first.
 */
package ph.edu.ralmeza.cheapthrills.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CheckInDao {

    /**
     * REPLACE overwrites a row with the same id. An id of 0 makes Room generate a new id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCheckIn(checkIn: CheckInEntity)

    @Query("SELECT * FROM check_ins ORDER BY timestamp DESC")
    fun getAllCheckIns(): Flow<List<CheckInEntity>>

    /**
     * Emits null while the table is empty.
     */
    @Query("SELECT * FROM check_ins ORDER BY timestamp DESC LIMIT 1")
    fun getLatestCheckIn(): Flow<CheckInEntity?>
}
