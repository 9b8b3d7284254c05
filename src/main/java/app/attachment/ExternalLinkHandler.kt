package app.attachment

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a link outside the SDK, in the app the system picks for it. */
class ExternalLinkHandler(private val context: Context) {

    fun open(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun handle(url: String?) {
        if (!url.isNullOrEmpty()) open(url)
    }
}
