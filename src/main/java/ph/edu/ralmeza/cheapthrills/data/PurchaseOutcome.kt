/*
 * Purchase state, made or only planned, which sets PurchaseEntity's default pullStage.
 */
package ph.edu.ralmeza.cheapthrills.data

enum class PurchaseOutcome {
    BOUGHT, PLAN_TO
}
