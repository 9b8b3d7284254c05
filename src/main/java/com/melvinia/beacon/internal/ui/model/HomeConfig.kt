/*
 * Sealed set of three home configurations, so an exhaustive when must handle AnswersOnly, AskOnly
 * and AskAnswers.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.model.FocusMode

internal sealed class HomeConfig {
    data class AnswersOnly(
        val suggestions: List<ArticleUI>
    ) : HomeConfig()

    data class AskOnly(
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val agents: List<BeaconAgent>
    ) : HomeConfig()

    /**
     * Combines both: article suggestions plus the agent and message flags, and a FocusMode.
     */
    data class AskAnswers(
        val suggestions: List<ArticleUI>,
        val agents: List<BeaconAgent>,
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val focusMode: FocusMode
    ) : HomeConfig()
}
