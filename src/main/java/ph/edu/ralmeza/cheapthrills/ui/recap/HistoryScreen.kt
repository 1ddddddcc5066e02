/*
 * Shows the stored purchases as a scrolling list of cards, or a centred empty-state avatar when
 * there are none. HistoryScreen collects the view model's purchase list, formats each timestamp
 * and gives each card a long-press callback that only records the purchase in local state. A
 * non-null record opens a confirmation popup; only its Delete button calls vm.deletePurchase, and
 * every exit path clears the record. HistoryEntry draws one card: a coloured banner with name and
 * price above a paper detail panel.
 */
package ph.edu.ralmeza.cheapthrills.ui.recap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ph.edu.ralmeza.cheapthrills.data.PurchaseEntity
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar
import ph.edu.ralmeza.cheapthrills.ui.components.BbBackground
import ph.edu.ralmeza.cheapthrills.ui.components.BbScreen
import ph.edu.ralmeza.cheapthrills.ui.components.BbSizes
import ph.edu.ralmeza.cheapthrills.ui.components.BbBackArrow
import ph.edu.ralmeza.cheapthrills.ui.components.BbPopup
import ph.edu.ralmeza.cheapthrills.ui.dashboard.peso
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

/**
 * Empty-state block; the caller places it through modifier, and HistoryScreen centres it in the
 * remaining space.
 */
@Composable
fun NoRecordsYet(modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        BugAvatar(mood = BugMood.CALM, size = 130.dp)
        Spacer(Modifier.height(6.dp))
        Text("No records yet!", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
    }
}

/** History screen: purchase cards with a verdict banner (ink when bought, yellow otherwise). Long-press deletes. */
@Composable
fun HistoryScreen(vm: AppViewModel, onBack: () -> Unit) {
    // collectAsState recomposes on each new list, so a deleted entry disappears once the view
    // model publishes the updated list.
    val purchases by vm.purchases.collectAsState()
    // Purchase awaiting confirmation; null means no popup. It is held with remember, not
    // rememberSaveable, so a pending confirmation does not survive a configuration change.
    var toDelete by remember { mutableStateOf<PurchaseEntity?>(null) }

    // Built once and reused for every row; the default locale sets month names. Output is the full
    // month name, day and four-digit year, then a 12-hour time with AM/PM in parentheses.
    val dateFormat = remember { SimpleDateFormat("MMMM d, yyyy (h:mm a)", Locale.getDefault()) }

    BbScreen(background = BbBackground.Plain) {
        Column(Modifier.fillMaxSize().padding(horizontal = 30.dp)) {
            Spacer(Modifier.height(12.dp))
            BbBackArrow(onBack)
            Text("Your History", style = MaterialTheme.typography.displaySmall.copy(fontSize = 34.sp))
            Spacer(Modifier.height(12.dp))
            if (purchases.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { NoRecordsYet() }
            } else {
                LazyColumn(contentPadding = PaddingValues(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    // Keying by id keeps each row's composition tied to its purchase when entries
                    // before it are removed.
                    items(purchases, key = { it.id }) { p ->
                        val date = dateFormat.format(Date(p.timestamp))
                        // A long press only selects the target; nothing is deleted until the popup
                        // confirms.
                        HistoryEntry(p, date = date, onLongClick = { toDelete = p })
                    }
                }
            }
        }
    }

    // Composed after BbScreen so the popup sits above the list. The selected entity is captured as
    // target, so Delete removes that purchase even if the list changes meanwhile.
    toDelete?.let { target ->
        BbPopup(
            title = "Delete Entry?",
            body = "Proceeding will delete this entry and cannot be undone.",
            primaryText = "Delete",
            onPrimary = { vm.deletePurchase(target); toDelete = null },
            onDismissRequest = { toDelete = null },
            mood = BugMood.CALM,
            secondaryText = "Cancel",
            onSecondary = { toDelete = null },
        )
    }
}

/**
 * One shape for clip, background and border, so the fill and outline share the same corners.
 */
private val EntryShape = RoundedCornerShape(22.dp)

@Composable
private fun HistoryEntry(p: PurchaseEntity, date: String, onLongClick: () -> Unit) {
    // Any outcome other than BOUGHT gets the yellow banner and the "Plan to" label.
    val bought = p.outcome == PurchaseOutcome.BOUGHT
    val banner = if (bought) BbColors.Ink else BbColors.Yellow
    val bannerText = if (bought) BbColors.Paper else BbColors.Ink

    Column(
        Modifier
            .fillMaxWidth()
            .clip(EntryShape)
            .background(banner)
            .border(BbSizes.Stroke, BbColors.Ink, EntryShape)
            .combinedClickable(onClick = {}, onLongClick = onLongClick, onLongClickLabel = "Delete entry"),
    ) {
        // Verdict banner
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name the width left after the spacer and price, so a long name
            // is cut to one line with an ellipsis and the price stays visible.
            Text(
                p.itemName, modifier = Modifier.weight(1f), color = bannerText,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.width(12.dp))
            Text(peso(p.price), color = bannerText,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold))
        }
        // Detail area
        Column(
            Modifier
                .fillMaxWidth()
                .clip(EntryShape)
                .background(BbColors.Paper)
                .border(BbSizes.Stroke, BbColors.Ink, EntryShape)
                .padding(horizontal = 22.dp, vertical = 18.dp),
        ) {
            // Null parts are dropped before joining: with seriesName "S" and label "L" this reads
            // "S | L"; with a null seriesName it reads just "L".
            Text(
                listOfNotNull(p.seriesName, p.triggerCategory.label).joinToString(" | "),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Formatted by the caller, so every card uses the one shared formatter.
            Text(date, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(14.dp))
            Text(
                if (bought) "Bought" else "Plan to",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}
