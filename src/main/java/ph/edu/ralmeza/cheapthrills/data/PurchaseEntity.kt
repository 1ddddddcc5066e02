package ph.edu.ralmeza.cheapthrills.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Id 0 lets Room assign a new key on insert. pullStage is 'bought' for a BOUGHT purchase and
 * 'planned' for PLAN_TO; setGotWhatWanted moves it to 'done'.
 */
@Entity(tableName = "purchases")
data class PurchaseEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val itemName: String,
    val isBlindBox: Boolean,
    @ColumnInfo(name = "series") val seriesName: String? = null,
    val price: Double,
    val triggerCategory: TriggerCategory,
    val outcome: PurchaseOutcome,
    val seriesPurchaseCount: Int = 0,
    val budgetLevelAtPurchase: Int = 1,
    val gotWhatWanted: Boolean? = null,
    val timestamp: Long,
    val pullStage: String = if (outcome == PurchaseOutcome.BOUGHT) "bought" else "planned"
)
