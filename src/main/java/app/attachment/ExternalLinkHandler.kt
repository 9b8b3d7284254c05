package app.attachment

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a link that leads out of the SDK in the device's browser. */
class ExternalLinkHandler(private val context: Context) {

    fun open(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun handle(url: String?) {
        if (!url.isNullOrEmpty()) open(url)
    }
}
