package app.attachment

import android.content.Context

/** Opens a link that leads out of the SDK in a Custom Tab coloured from the theme (CustomTabsLauncher). */
class ExternalLinkHandler(context: Context, colors: Theme) {
    private val launcher = CustomTabsLauncher(context, colors)

    fun open(url: String) {
        launcher.launch(url)
    }

    fun handle(url: String?) {
        if (!url.isNullOrEmpty()) open(url)
    }
}
