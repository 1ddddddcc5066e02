/*
 * Checks the purchase and check-in queries against an in-memory Room database: their sums, counts,
 * date windows and how enums are stored. The last test instead writes through freshDatabase and
 * reads the bug mood back through loadWidgetData. Every row comes from buy, so only the timestamp,
 * price, outcome and series differ between cases. JUnit makes a new instance for each test, so
 * each test gets its own empty database, and close releases it after the test.
 */
package ph.edu.ralmeza.cheapthrills.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome.BOUGHT
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome.PLAN_TO
import ph.edu.ralmeza.cheapthrills.freshDatabase
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.widget.loadWidgetData

/** The rules carried by the DAO queries, and the widget's mood read from the database. */
@RunWith(AndroidJUnit4::class)
class DaoTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * allowMainThreadQueries lets Room run queries on the test thread instead of rejecting them.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.purchaseDao()

    /**
     * The item name, blind-box flag and trigger are fixed, so the assertions below depend only on
     * the time, price, outcome and series.
     */
    private fun buy(t: Long, price: Double = 1.0, o: PurchaseOutcome = BOUGHT, series: String? = null) =
        PurchaseEntity(itemName = "x", isBlindBox = true, seriesName = series, price = price,
            triggerCategory = TriggerCategory.FOMO, outcome = o, timestamp = t)

    @After fun close() = db.close()

    /**
     * SUM over no rows gives SQL NULL, hence the null checks first. The rows sit at 1000, 2000,
     * 3000 and 4000 with prices 1, 10, 100 and 1000. The window from 1000 to 3000 expects
     * 1+10+100=111, so both ends are inclusive. Since 3000 expects 100+1000=1100, so that bound is
     * inclusive too.
     */
    @Test fun spentSumsNullWhenEmptyAndBetweenInclusive() = runBlocking {
        assertNull(dao.getSpentSince(0).first())
        assertNull(dao.getSpentBetween(0, Long.MAX_VALUE))
        listOf(1.0, 10.0, 100.0, 1000.0).forEachIndexed { i, p -> dao.insertPurchase(buy(1000L * (i + 1), p)) }
        assertEquals(111.0, dao.getSpentBetween(1000, 3000)!!, 0.0)
        assertEquals(1100.0, dao.getSpentSince(3000).first()!!, 0.0)
    }

    /**
     * The fixture has one bought and one planned A row at 2000, a bought A row at 500 that falls
     * before the window, and a bought B row at 2000. Only the two bought rows at 2000 count. After
     * one row is marked as having got what was wanted, it reads back with pullStage "done" and
     * drops out of the bought count. The series count for A still expects 2, so it keeps both the
     * planned row and the done row.
     */
    @Test fun stagesAndSeriesCount() = runBlocking {
        val id = dao.insertPurchase(buy(2000, series = "A")).toInt()
        dao.insertPurchase(buy(2000, o = PLAN_TO, series = "A"))
        dao.insertPurchase(buy(500, series = "A"))
        dao.insertPurchase(buy(2000, series = "B"))
        assertEquals(2, dao.getBoughtCountSince(1000).first())
        dao.setGotWhatWanted(id, true)
        assertEquals(1, dao.getBoughtCountSince(1000).first())
        val row = dao.getPurchasesBetween(2000, 2000).first { it.id == id }
        assertEquals("done" to true, row.pullStage to row.gotWhatWanted)
        assertEquals(2, dao.getSeriesPurchaseCount("A", 1000))
    }

    /**
     * Comparing the whole data class checks that every field round-trips, not just the enums. Each
     * table holds one row, so the first row of the cross join pairs them and shows the stored
     * text.
     */
    @Test fun enumsStoredByNameAndReadBack() = runBlocking {
        val p = buy(1000, o = PLAN_TO).copy(triggerCategory = TriggerCategory.GIFT_FOR_OTHERS)
        val id = dao.insertPurchase(p).toInt()
        db.checkInDao().insertCheckIn(CheckInEntity(score = 9, persona = ConsumerPersona.LOST_IN_SAUCE, timestamp = 1))
        assertEquals(listOf(p.copy(id = id)), dao.getPurchasesBetween(0, 2000))
        assertEquals(ConsumerPersona.LOST_IN_SAUCE, db.checkInDao().getLatestCheckIn().first()?.persona)
        db.query("SELECT triggerCategory, outcome, persona FROM purchases, check_ins", null).use {
            it.moveToFirst()
            assertEquals(listOf("GIFT_FOR_OTHERS", "PLAN_TO", "LOST_IN_SAUCE"), (0..2).map(it::getString))
        }
    }

    /**
     * loadWidgetData reads through the context and not through the db field, so this test writes
     * into the database that freshDatabase returns. With the only purchase nine days back and the
     * check-in six days back, the expected mood is GRUMPY. An 800 purchase now is 80% of the 1000
     * budget, and the mood then becomes WORRIED.
     */
    @Test fun widgetMoodFromBudgetOrIdleDays() = runBlocking {
        // Subtracts whole calendar days from the current local time.
        fun daysAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -n) }.timeInMillis
        val app = freshDatabase()
        app.userProfileDao().saveProfile(UserProfileEntity(hasCompletedOnboarding = true, weeklyBudget = 1000.0))
        app.purchaseDao().insertPurchase(buy(daysAgo(9)))
        app.checkInDao().insertCheckIn(CheckInEntity(score = 0, persona = ConsumerPersona.SOMETIMES, timestamp = daysAgo(6)))
        assertEquals(BugMood.GRUMPY, loadWidgetData(ctx).mood)
        app.purchaseDao().insertPurchase(buy(System.currentTimeMillis(), 800.0))
        assertEquals(BugMood.WORRIED, loadWidgetData(ctx).mood)
    }
}
