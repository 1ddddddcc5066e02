/*
 * Four nudge levels; declaration order NONE, SOFT, STRONG, CRITICAL fixes their ordinals.
 */
package ph.edu.ralmeza.cheapthrills.logic

enum class NudgeTier { NONE, SOFT, STRONG, CRITICAL }
