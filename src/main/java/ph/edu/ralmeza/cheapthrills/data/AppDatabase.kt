/*
 * Defines the Room database for purchases, check-ins and the user profile, using Converters for
 * column types. getInstance hands out one shared instance per process.
 */
package ph.edu.ralmeza.cheapthrills.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [PurchaseEntity::class, CheckInEntity::class, UserProfileEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun purchaseDao(): PurchaseDao
    abstract fun checkInDao(): CheckInDao
    abstract fun userProfileDao(): UserProfileDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to threads that read it outside the lock.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The first check skips the lock once the database exists. The second check, inside
         * synchronized, stops two threads from both building one. The application context keeps no
         * activity alive, and a schema version change drops all data.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "cheapthrills.db"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
    }
}
