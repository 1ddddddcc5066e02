package ph.edu.ralmeza.cheapthrills.data

import androidx.room.TypeConverter

/**
 * The enums are stored by constant name, so renaming a constant breaks rows already saved.
 */
class Converters {
    @TypeConverter
    fun fromPersona(value: ConsumerPersona): String = value.name

    @TypeConverter
    fun toPersona(value: String): ConsumerPersona = ConsumerPersona.valueOf(value)

    @TypeConverter
    fun fromTrigger(value: TriggerCategory): String = value.name

    @TypeConverter
    fun toTrigger(value: String): TriggerCategory = TriggerCategory.valueOf(value)

    @TypeConverter
    fun fromOutcome(value: PurchaseOutcome): String = value.name

    @TypeConverter
    fun toOutcome(value: String): PurchaseOutcome = PurchaseOutcome.valueOf(value)
}
