/*
 * Collects an item name, optional series, price and reason for wanting it, and records the
 * purchase through the AppViewModel as either bought or planned. While the price is typed, a
 * debounced effect asks the view model for a nudge preview and turns the result into a warning.
 * The warning recolors the form card, sets Bug's mood and shows a whisper. Tapping "Bought it"
 * checks the nudge again and may show a confirmation popup before saving. After a bought purchase
 * is saved, a follow-up popup asks whether it was what the user wanted, then leaves the screen.
 */
package ph.edu.ralmeza.cheapthrills.ui.logging

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ph.edu.ralmeza.cheapthrills.data.PurchaseOutcome
import ph.edu.ralmeza.cheapthrills.data.TriggerCategory
import ph.edu.ralmeza.cheapthrills.logic.BOUGHT_POPUP_BUTTON
import ph.edu.ralmeza.cheapthrills.logic.BugMessage
import ph.edu.ralmeza.cheapthrills.logic.BugMood
import ph.edu.ralmeza.cheapthrills.logic.boughtPopup
import ph.edu.ralmeza.cheapthrills.logic.typingWarning
import ph.edu.ralmeza.cheapthrills.ui.bug.BugAvatar
import ph.edu.ralmeza.cheapthrills.ui.components.BbBackground
import ph.edu.ralmeza.cheapthrills.ui.components.BbButton
import ph.edu.ralmeza.cheapthrills.ui.components.BbButtonStyle
import ph.edu.ralmeza.cheapthrills.ui.components.BbFieldLabel
import ph.edu.ralmeza.cheapthrills.ui.components.BbScreen
import ph.edu.ralmeza.cheapthrills.ui.components.BbSizes
import ph.edu.ralmeza.cheapthrills.ui.components.BbTextField
import ph.edu.ralmeza.cheapthrills.ui.components.BbBackArrow
import ph.edu.ralmeza.cheapthrills.ui.components.BbChip
import ph.edu.ralmeza.cheapthrills.ui.components.BbPopup
import ph.edu.ralmeza.cheapthrills.ui.components.BbWhisperHost
import ph.edu.ralmeza.cheapthrills.ui.theme.BbColors
import ph.edu.ralmeza.cheapthrills.viewmodel.AppViewModel

private val FormCardShape = RoundedCornerShape(24.dp)

// Keeps only digits, '.' and ',', and at most 12 characters.
private fun String.filterAmount(): String =
    filter { it.isDigit() || it == '.' || it == ',' }.take(12)

/**
 * Commas are removed before parsing, so "1,250.50" becomes 1250.5. Text that still fails to parse,
 * such as "", "." or "1.2.3", becomes 0.0, which leaves the form invalid.
 */
private fun String.toAmount(): Double = replace(",", "").toDoubleOrNull() ?: 0.0

/**
 * Log a Purchase. "Plan to" saves right away; "Bought it" may first show
 * Bug's popup, which has to be confirmed before the purchase is saved.
 */
@Composable
fun LogPurchaseScreen(
    vm: AppViewModel,
    onDone: () -> Unit,
) {
    // Used by the "Bought it" click to call previewNudge inside a coroutine before deciding
    // whether to save.
    val scope = rememberCoroutineScope()

    var item by rememberSaveable { mutableStateOf("") }
    var series by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    // Saved by enum name so it survives recreation.
    var triggerName by rememberSaveable { mutableStateOf<String?>(null) }
    // valueOf would throw on an unknown name, but triggerName is only ever set from an entry's
    // name.
    val category = triggerName?.let { TriggerCategory.valueOf(it) }

    // Warning for the price being typed; while it is set, the card turns
    // the alert color.
    var whisper by remember { mutableStateOf<BugMessage?>(null) }
    // Kept apart from whisper so the host can hide the message while the warning itself stays set.
    // The card stays alert-colored and Bug keeps the warning's mood after the whisper is
    // dismissed.
    var whisperVisible by remember { mutableStateOf(false) }
    // Non-null while the "Bought it" confirmation popup is open. Held with plain remember, so it
    // does not survive recreation, unlike askAboutPurchase.
    var holdOnContent by remember { mutableStateOf<BugMessage?>(null) }
    // Id of a bought purchase, to ask whether it was what they wanted.
    var askAboutPurchase by rememberSaveable { mutableStateOf<Int?>(null) }
    // Once true, both buttons are disabled and savePurchase refuses to run, which blocks a second
    // save from repeated taps.
    var saving by remember { mutableStateOf(false) }

    // Saving needs a name, a price above zero and a picked reason.
    val priceNum = price.toAmount()
    // Example: price "0.00" gives 0.0 and a blank item fails isNotBlank; either one disables both
    // buttons.
    val valid = item.isNotBlank() && priceNum > 0 && category != null
    val nudged = whisper != null

    // Debounced: restarts on every price or series change and waits 500ms
    // before asking for a nudge preview.
    LaunchedEffect(price, series) {
        // A zero or unparsable price clears the warning at once, skipping the delay.
        if (priceNum <= 0) {
            whisper = null
            whisperVisible = false
            return@LaunchedEffect
        }
        // Keyed only on price and series. A newer keystroke cancels this delay, so only the last
        // value in a 500ms pause reaches previewNudge. Item changes never trigger a preview.
        delay(500)
        val decision = vm.previewNudge(priceNum, series)
        val fired = typingWarning(decision)
        // State only changes when the new warning differs by !=. If typing keeps producing the
        // same warning, a whisper the user already dismissed is not shown again.
        if (fired != whisper) {
            whisper = fired
            whisperVisible = fired != null
        }
    }

    // Fades the card between the alert and yellow colors whenever a warning is set or cleared.
    val cardColor by animateColorAsState(
        if (nudged) BbColors.Alert else BbColors.Yellow,
        label = "formCard",
    )

    BbScreen(BbBackground.Plain) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 30.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            BbBackArrow(onDone)
            Text("Log a Purchase", style = MaterialTheme.typography.displaySmall.copy(fontSize = 34.sp))
            Spacer(Modifier.height(10.dp))

            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(FormCardShape)
                    .background(cardColor)
                    .border(BbSizes.Stroke, BbColors.Ink, FormCardShape)
                    .padding(horizontal = 22.dp, vertical = 24.dp),
            ) {
                BbFieldLabel("Item Name", Modifier.padding(start = 8.dp, bottom = 6.dp))
                BbTextField(
                    value = item,
                    onValueChange = { item = it.take(40) },
                    placeholder = "What is your item called?",
                    capitalization = KeyboardCapitalization.Words,
                )
                // Bug sits at the top-right of the card.
                // Zero-height anchor in the text flow, so growing Bug never
                // pushes the fields below it down.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(0.dp)
                        .zIndex(1f),
                ) {
                    // The negative y offset lifts the 128dp avatar above the card's top edge.
                    // Unbounded wrapContentSize lets it exceed the zero-height box without being
                    // squeezed.
                    BugAvatar(
                        mood = whisper?.mood ?: BugMood.CALM,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 14.dp, y = (-58).dp)
                            .wrapContentSize(Alignment.TopEnd, unbounded = true),
                        size = 128.dp,
                    )
                }
                Spacer(Modifier.height(22.dp))
                BbFieldLabel("Series Name", Modifier.padding(start = 8.dp, bottom = 6.dp))
                // zIndex 2f draws this field above Bug (zIndex 1f) wherever the overhanging avatar
                // overlaps it.
                BbTextField(
                    value = series,
                    onValueChange = { series = it.take(40) },
                    placeholder = "Blind box series. Leave blank if it’s not one.",
                    capitalization = KeyboardCapitalization.Words,
                    modifier = Modifier.zIndex(2f),
                )
                Spacer(Modifier.height(22.dp))
                BbFieldLabel("Price (Php)", Modifier.padding(start = 8.dp, bottom = 6.dp))
                BbTextField(
                    value = price,
                    onValueChange = { price = it.filterAmount() },
                    placeholder = "Input the product’s price.",
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                )
            }

            Spacer(Modifier.height(22.dp))
            Text("Why did you want it?", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Choosing a chip stores that entry's name. There is no way to deselect, only to
                // pick another.
                TriggerCategory.entries.forEach { option ->
                    BbChip(
                        text = option.label,
                        selected = category == option,
                        onClick = { triggerName = option.name },
                    )
                }
            }

            Spacer(Modifier.height(28.dp))
            BbButton(
                text = "Bought it",
                style = BbButtonStyle.Yellow,
                enabled = valid && !saving,
                onClick = {
                    scope.launch {
                        // The nudge is computed again here rather than reusing whisper, so the
                        // decision reflects the current price and series even if the debounce has
                        // not finished.
                        val decision = vm.previewNudge(priceNum, series)
                        val confirmation = boughtPopup(decision)
                        // Hides any typing whisper so it does not show alongside the popup or the
                        // save.
                        whisperVisible = false
                        if (confirmation != null) {
                            holdOnContent = confirmation
                        } else {
                            // No confirmation needed: saves straight away as bought, with the
                            // level whisper enabled.
                            savePurchase(
                                category, vm, priceNum, saving, { saving = it },
                                item, series, onDone, { askAboutPurchase = it },
                                outcome = PurchaseOutcome.BOUGHT, showLevelWhisper = true,
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            // Turns red while a warning is set, but saves as planned without any confirmation
            // step.
            BbButton(
                text = "Plan to",
                style = if (nudged) BbButtonStyle.Red else BbButtonStyle.Yellow,
                enabled = valid && !saving,
                onClick = {
                    savePurchase(
                        category, vm, priceNum, saving, { saving = it },
                        item, series, onDone, { askAboutPurchase = it },
                        outcome = PurchaseOutcome.PLAN_TO, showLevelWhisper = false,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(28.dp))
        }

        // Receives the warning only while whisperVisible is true. The callback hides it but keeps
        // whisper, so the card color and Bug's mood remain.
        BbWhisperHost(
            whisper?.takeIf { whisperVisible },
            { whisperVisible = false },
            5000L,
        )
    }

    // Confirming saves as bought with the level whisper off. Dismissing only closes the popup and
    // saves nothing, leaving the form as it was.
    holdOnContent?.let { content ->
        BbPopup(
            title = content.title,
            body = content.body,
            primaryText = BOUGHT_POPUP_BUTTON,
            onPrimary = {
                holdOnContent = null
                savePurchase(
                    category, vm, priceNum, saving, { saving = it },
                    item, series, onDone, { askAboutPurchase = it },
                    outcome = PurchaseOutcome.BOUGHT, showLevelWhisper = false,
                )
            },
            onDismissRequest = { holdOnContent = null },
            mood = content.mood,
        )
    }

    // onDismissRequest does nothing, so the popup closes only through one of its two answers. Each
    // answer records the reply for this id and then leaves via onDone.
    askAboutPurchase?.let { id ->
        BbPopup(
            title = "It happens!",
            body = "No judgement, Bug’s still on your side. Did you at least get what you wanted?",
            primaryText = "Yes!",
            onPrimary = {
                vm.saveGotWhatWanted(id, true)
                askAboutPurchase = null
                onDone()
            },
            onDismissRequest = {},
            mood = BugMood.WORRIED,
            secondaryText = "Not really",
            onSecondary = {
                vm.saveGotWhatWanted(id, false)
                askAboutPurchase = null
                onDone()
            },
        )
    }
}

/**
 * Receives plain values from the calling composition, so saving and the form fields are snapshots
 * taken when the click lambda was built. State changes flow back only through setSaving and
 * setAskAbout.
 */
private fun savePurchase(
    category: TriggerCategory?,
    model: AppViewModel,
    price: Double,
    saving: Boolean,
    setSaving: (Boolean) -> Unit,
    item: String,
    series: String,
    onDone: () -> Unit,
    setAskAbout: (Int) -> Unit,
    outcome: PurchaseOutcome,
    showLevelWhisper: Boolean,
) {
    // Nothing is saved without a category or while a save is running.
    val reason = category ?: return
    // Checked before setSaving(true), so a later call that still sees the updated state returns
    // here without logging twice.
    if (saving) return
    setSaving(true)
    // The item name is trimmed but the series is passed as typed. The completion callback's second
    // argument is ignored.
    model.logPurchase(
        itemName = item.trim(),
        seriesName = series,
        price = price,
        trigger = reason,
        outcome = outcome,
        showLevelWhisper = showLevelWhisper,
    ) { id, _ ->
        if (outcome == PurchaseOutcome.BOUGHT) {
            // A bought purchase does not leave the screen here. It opens the follow-up question,
            // whose answers call onDone.
            setAskAbout(id)
        } else {
            // A planned purchase needs no follow-up, so the screen closes as soon as logging
            // completes.
            onDone()
        }
    }
}
