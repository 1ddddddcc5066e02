package ph.edu.ralmeza.cheapthrills.data

import androidx.room.PrimaryKey

/**
 * Id 0 lets Room assign a new key on insert.
 */
data class PurchaseEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val itemName: String,
    val isBlindBox: Boolean,
    val seriesName: String? = null,
    val price: Double,
    val triggerCategory: TriggerCategory,
    val outcome: PurchaseOutcome,
    val seriesPurchaseCount: Int = 0,
    val budgetLevelAtPurchase: Int = 1,
    val gotWhatWanted: Boolean? = null,
    val timestamp: Long
)
