package account

/** Account states as the status API and the in-app stores report them. */
object AccountModels {
    enum class AccountStatusType { ACTIVE, GOOGLE_ACTIVE, AMAZON_ACTIVE, IN_TRIAL, TRIAL_ENDED, TERMINATED, LOADING }
}
