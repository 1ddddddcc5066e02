/*
 * Builds the spending recap screen: a year summary card, a card of purchase reasons and recent
 * check-ins, and a list of monthly cards. RecapScreen collects purchases, check-ins and the
 * profile from the view model and turns purchases into year and month recaps. It holds all
 * open/closed state and passes it, with setters, to the private card composables, which only draw.
 * The reasons and check-ins sections each toggle on their own, while the month list keeps a single
 * open month keyed by its periodStart.
 */
package ph.edu.ralmeza.cheapthrills.ui.recap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ph.edu.ralmeza.cheapthrills.data.CheckInEntity
import ph.edu.ralmeza.cheapthrills.data.UserProfileEntity
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.logic.PeriodRecap
import ph.edu.ralmeza.cheapthrills.logic.buildMonthRecaps
import ph.edu.ralmeza.cheapthrills.logic.buildYearRecap
import ph.edu.ralmeza.cheapthrills.logic.dashboardTitle
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar
import ph.edu.ralmeza.cheapthrills.ui.components.BbBackArrow
import ph.edu.ralmeza.cheapthrills.ui.components.BbBackground
import ph.edu.ralmeza.cheapthrills.ui.components.BbScreen
import ph.edu.ralmeza.cheapthrills.ui.components.BbSizes
import ph.edu.ralmeza.cheapthrills.ui.dashboard.peso
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

@Composable
fun RecapScreen(vm: AppViewModel, onBack: () -> Unit) {
    val purchases by vm.purchases.collectAsState()
    val checkIns by vm.checkIns.collectAsState()
    val profile by vm.profile.collectAsState()
    // Captured once for the screen's lifetime, so recaps rebuilt after purchases change still
    // measure periods against the moment the screen first appeared.
    val now = remember { System.currentTimeMillis() }
    // Both recaps are recomputed only when the purchases list changes; check-ins and profile
    // updates do not rebuild them.
    val year = remember(purchases) { buildYearRecap(purchases, now) }
    val monthRecaps = remember(purchases) { buildMonthRecaps(purchases, now) }
    // Both formatters use the device locale as it was on first composition.
    val monthFormat = remember { SimpleDateFormat("MMMM yyyy", Locale.getDefault()) }
    val dateFmt = remember { SimpleDateFormat("MMMM d", Locale.getDefault()) }
    // Both sections start open and keep their state across configuration changes because they use
    // rememberSaveable.
    var reasonsOpen by rememberSaveable { mutableStateOf(true) }
    var checkInsOpen by rememberSaveable { mutableStateOf(true) }
    // The first month starts expanded (again once the purchases have loaded); -1 means no month is
    // open.
    var openMonth by rememberSaveable(monthRecaps.firstOrNull()?.periodStart) { mutableStateOf(monthRecaps.firstOrNull()?.periodStart ?: -1L) }

    BbScreen(BbBackground.Plain) {
        // With no purchases there is nothing to recap, so only the title and a centred placeholder
        // are shown, without scrolling.
        if (purchases.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(12.dp))
                BbBackArrow(onBack)
                Text("Your Recap", style = MaterialTheme.typography.displaySmall.copy(fontSize = 34.sp))
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    NoRecordsYet()
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(12.dp))
                BbBackArrow(onBack)
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Text("Your Recap", style = MaterialTheme.typography.displaySmall.copy(fontSize = 34.sp))
                    // Drawn over the title's Box, nudged 8dp right and 18dp up so the 96dp avatar
                    // hangs past the top-right corner.
                    BugAvatar(BugMood.CALM, modifier = Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-18).dp), size = 96.dp)
                }
                Spacer(Modifier.height(10.dp))

                // Year recap card.
                RecapCard {
                    YearRecapContent(year, profile)
                }

                Spacer(Modifier.height(22.dp))
                RecapCard {
                    // The toggle state lives here, and the card only calls back with the new
                    // value.
                    ReasonsAndCheckInsContent(reasonsOpen, { reasonsOpen = it }, year, checkInsOpen, { checkInsOpen = it }, dateFmt, checkIns)
                }
                Spacer(Modifier.height(24.dp))
                Text("Month by Month", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 4.dp))
                Spacer(Modifier.height(12.dp))
                // At most one month is expanded, because openMonth holds a single periodStart.
                // Tapping any month's header sets openMonth to that month, so tapping a month that
                // is already open leaves it open.
                monthRecaps.forEach { r ->
                    val expanded = openMonth == r.periodStart
                    RecapCard {
                        MonthRecapContent(monthFormat, r, expanded) { openMonth = r.periodStart }
                    }
                    Spacer(Modifier.height(12.dp))
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Shared by the clip and the border so the fill and the outline follow the same 22dp corners.
 */
private val RecapShape = RoundedCornerShape(22.dp)


/**
 * Wraps its content in a full-width yellow card with an ink outline. Clipping before the
 * background keeps the yellow inside the rounded corners.
 */
@Composable
private fun RecapCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RecapShape)
            .background(BbColors.Yellow)
            .border(BbSizes.Stroke, BbColors.Ink, RecapShape),
    ) { content() }
}

/**
 * A full-width ink rule as thick as the card border, used between sections.
 */
@Composable
private fun Divider() {
    Box(Modifier.fillMaxWidth().height(BbSizes.Stroke).background(BbColors.Ink))
}

/**
 * A 48dp-tall rounded pill whose text is label, then value in bold 15sp, then suffix. maxLines = 1
 * keeps long text, such as a long savings goal name, from wrapping.
 */
@Composable
private fun StatPill(label: String, value: String, modifier: Modifier = Modifier, suffix: String = "") {
    Box(
        modifier.height(48.dp).clip(CircleShape).background(BbColors.Paper)
            .border(BbSizes.Stroke, BbColors.Ink, CircleShape).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            buildAnnotatedString {
                append(label)
                withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 15.sp)) { append(value) }
                append(suffix)
            },
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * A full-width clickable header row with a chevron at the end. onClickLabel gives accessibility
 * services the word "Collapse" or "Expand" to match the current state.
 */
@Composable
private fun SectionHeader(title: String, expanded: Boolean, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(color)
            .clickable(onClickLabel = if (expanded) "Collapse" else "Expand", onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        Canvas(Modifier.size(16.dp, 9.dp)) {
            val sw = 3.dp.toPx()
            // In the 16x9dp canvas the apex sits at y and the two ends at y2. When expanded, the
            // apex is at the top (0) and the ends at the bottom, so the caret points up. When
            // collapsed, the two swap and it points down.
            val y = if (expanded) 0f else size.height
            val y2 = if (expanded) size.height else 0f
            drawLine(BbColors.Ink, Offset(0f, y2), Offset(size.width / 2, y), sw, StrokeCap.Round)
            drawLine(BbColors.Ink, Offset(size.width / 2, y), Offset(size.width, y2), sw, StrokeCap.Round)
        }
    }
}

/**
 * Draws one chip for each (category, percent) pair in triggerShare, wrapping onto new rows as
 * width runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun ReasonChips(year: PeriodRecap, modifier: Modifier = Modifier) {
    FlowRow(
        modifier.fillMaxWidth().padding(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        year.triggerShare.forEach { (cat, pct) ->
            Box(
                Modifier.height(36.dp).clip(CircleShape).background(BbColors.Paper)
                    .border(BbSizes.Stroke, BbColors.Ink, CircleShape).padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) { Text("${cat.label.uppercase()}: $pct%", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)) }
        }
    }
}

/**
 * Shows each check-in's date, persona title and score as a small column, flowed across rows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CheckInList(checkIns: List<CheckInEntity>, dateFmt: SimpleDateFormat, modifier: Modifier = Modifier) {
    FlowRow(
        modifier.fillMaxWidth().padding(start = 22.dp, top = 0.dp, end = 18.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only the first nine check-ins in the list's order are kept, then reversed, so the ninth
        // one is shown first. With entries a to l, it shows i, h, …, a.
        checkIns.take(9).reversed().forEach { checkIn ->
            Column {
                Text(dateFmt.format(Date(checkIn.timestamp)), style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                Text(checkIn.persona.dashboardTitle(), style = MaterialTheme.typography.labelSmall)
                Text("(Score : ${checkIn.score})", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** A period's spend, then its bought and planned counts, as pills. */
@Composable
private fun PeriodStats(r: PeriodRecap) {
    StatPill("Spent ", peso(r.spent), Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatPill("Bought ", "${r.boughtCount}", Modifier.weight(1f))
        StatPill("Planned ", "${r.plannedCount}", Modifier.weight(1f))
    }
}

/**
 * Fills the year card with the year totals and, when a profile has loaded, a savings pill.
 */
@Composable
private fun YearRecapContent(year: PeriodRecap, profile: UserProfileEntity?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
        Text("This Year", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        PeriodStats(year)
        // What the profile has put aside so far, against its savings goal.
        if (profile != null) {
            Spacer(Modifier.height(8.dp))
            StatPill("Saved ", peso(profile.totalSaved), Modifier.fillMaxWidth(),
                suffix = " of ${peso(profile.savingsGoalAmount)} for ${profile.savingsGoalName}")
        }
    }
}

/**
 * Both sections keep their yellow header in either state. Each header inverts only its own flag
 * through the setter from RecapScreen.
 */
@Composable
private fun ReasonsAndCheckInsContent(
    reasonsOpen: Boolean,
    setReasonsOpen: (Boolean) -> Unit,
    year: PeriodRecap,
    checkInsOpen: Boolean,
    setCheckInsOpen: (Boolean) -> Unit,
    dateFmt: SimpleDateFormat,
    checkIns: List<CheckInEntity>,
) {
    SectionHeader("Why You Bought", reasonsOpen, BbColors.Yellow) { setReasonsOpen(!reasonsOpen) }
    if (reasonsOpen) ReasonChips(year)
    // The rule stays between the two sections even when both are collapsed.
    Divider()
    SectionHeader("Check-Ins", checkInsOpen, BbColors.Yellow) { setCheckInsOpen(!checkInsOpen) }
    if (checkInsOpen) CheckInList(checkIns, dateFmt)
}

/**
 * The header shows the month and year of periodStart and turns Honey while expanded. onOpen comes
 * from RecapScreen and makes this month the open one.
 */
@Composable
private fun MonthRecapContent(monthFormat: SimpleDateFormat, r: PeriodRecap, expanded: Boolean, onOpen: () -> Unit) {
    SectionHeader(monthFormat.format(Date(r.periodStart)), expanded, if (expanded) BbColors.Honey else BbColors.Yellow, onOpen)
    // Only the open month shows its divider, its stats and its reason chips, which are built from
    // this month's triggerShare rather than the year's.
    if (expanded) {
        Divider()
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) { PeriodStats(r) }
        ReasonChips(r)
    }
}
