package core

import android.content.Context
import java.util.Locale

/** Puts the SDK's screens in the given locale, or the device's when none is given. */
class LocaleUpdater {
    companion object {
        @Suppress("DEPRECATION")
        fun updateLocale(context: Context, locale: Locale? = null) {
            val target = locale ?: Locale.getDefault()
            val configuration = context.resources.configuration
            if (configuration.locales[0] == target) return
            configuration.setLocale(target)
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        }
    }
}
