/*
 * One stored survey result: the summed score, the persona it maps to, and when it was taken.
 */
package ph.edu.ralmeza.cheapthrills.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at its default of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "check_ins")
data class CheckInEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val score: Int,
    val persona: ConsumerPersona,
    val timestamp: Long
)
