/*
 * Maps each ConsumerPersona to its result title, message text and BugMood. Every function is an
 * exhaustive when expression over the enum, so a new persona value will not compile until all
 * three cover it.
 */
package ph.edu.ralmeza.cheapthrills.logic

import ph.edu.ralmeza.cheapthrills.data.ConsumerPersona

/** Persona result copy (titles, messages, Bug moods), keyed by ConsumerPersona. */

fun ConsumerPersona.title(): String = when (this) {
    ConsumerPersona.CHILL_GUY    -> "Just a Chill Guy!"
    ConsumerPersona.SOMETIMES    -> "It Be Like That Sometimes.."
    // The apostrophes in this copy are typographic ’, not ASCII ', so text comparisons must use
    // that character.
    ConsumerPersona.KINDA_COOKED -> "Oh, We’re Kinda Cooked!"
    ConsumerPersona.LOST_IN_SAUCE -> "Lost in the Sauce.."
}

/**
 * Each message is a single paragraph joined from literals with +.
 */
fun ConsumerPersona.message(): String = when (this) {
    ConsumerPersona.CHILL_GUY ->
        "Oh, we have a chill guy over here! It’s nice to meet you! " +
        "You seem to be right on track. Wouldn’t hurt to be more careful though! " +
        "Bug is here to guide you through your journey in saving up more!"

    ConsumerPersona.SOMETIMES ->
        "It really be like that sometimes, but it’s okay! We totally get it, " +
        "sometimes blind boxes are just too cute! Blind boxes can be veryyy tempting! " +
        "Bug shall try their best to help you resist and save up!"

    ConsumerPersona.KINDA_COOKED ->
        "We’re kinda cooked.. but don’t worry, we’ll get you out of the box! " +
        "With the help of Bug, we can beeline to better saving habits together!!"

    ConsumerPersona.LOST_IN_SAUCE ->
        "Looks like someone’s lost in the sauce.. but don’t worry, we can still cook! " +
        "With your new friend Bug, we can start saving up! We must not be blinded!!"
}

/**
 * Each persona gets a different mood, so the mapping is one-to-one.
 */
fun ConsumerPersona.mood(): BugMood = when (this) {
    ConsumerPersona.CHILL_GUY     -> BugMood.CALM
    ConsumerPersona.SOMETIMES     -> BugMood.RELUCTANT
    ConsumerPersona.KINDA_COOKED  -> BugMood.PANICKED
    ConsumerPersona.LOST_IN_SAUCE -> BugMood.PLEADING
}
