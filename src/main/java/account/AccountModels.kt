package account

/** Account states as the status API and the in-app stores report them. */
object AccountModels {
    enum class AccountStatusType { ACTIVE, GOOGLE_ACTIVE, AMAZON_ACTIVE, IN_TRIAL, TRIAL_ENDED, TERMINATED, LOADING }

    /** Error texts by the API's error code. */
    @JvmField val errorMessages = HashMap<Int, String>()

    /** One map by service id: country code -> caption, read under these names. */
    @JvmField val domainMaps = HashMap<Int, HashMap<String, String>>()
    @JvmField val parameters = domainMaps
    @JvmField val countryNames = domainMaps
    @JvmField val labelTooltips = domainMaps
}
