/*
 * Maps each chat header state to a layout resource id and back, so a view's state id can be turned
 * into an enum value.
 */
package app.chat2

import com.melvinia.beacon.ui.R

enum class ChatHeaderState(private val id: Int) {
    UNKNOWN(-1),
    ENTRY_POINT(R.id.hs_beacon_chat_header_cs_initial),
    ENTRY_POINT_COLLAPSED(R.id.hs_beacon_chat_header_cs_initial_collapsed),
    NO_AGENTS_EXPANDED(R.id.hs_beacon_chat_header_cs_no_agents_expanded),
    NO_AGENTS_COLLAPSED(R.id.hs_beacon_chat_header_cs_no_agents_collapsed),
    AGENTS_EXPANDED(R.id.hs_beacon_chat_header_cs_agents_expanded),
    AGENTS_COLLAPSED(R.id.hs_beacon_chat_header_cs_agents_collapsed),
    ASSIGNED_AGENT_EXPANDED(R.id.hs_beacon_chat_header_cs_agent_assigned_expanded),
    ASSIGNED_AGENT_COLLAPSED(R.id.hs_beacon_chat_header_cs_agent_assigned_collapsed),
    CHAT_ENDED(R.id.hs_beacon_chat_header_cs_chat_ended);

    fun getId() = id

    companion object {
        fun fromId(id: Int): ChatHeaderState {
            // Linear search over the constants: an id that matches none falls back to UNKNOWN, and
            // -1 also gives UNKNOWN because that is UNKNOWN's own id.
            return values().firstOrNull { it.getId() == id } ?: UNKNOWN
        }
    }
}
