package appstate

import mvi.Action

/** Actions the contact form sends besides its MessageAction ones. */
sealed class AppAction : Action {
    data class EmailChanged(val email: String) : AppAction()
}
