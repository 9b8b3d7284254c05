package app.state

import mvi.Action

/** The previous-conversations screen's email prompt. */
sealed class LoginAction : Action {
    data class SetLogin(val login: String) : LoginAction()
}
