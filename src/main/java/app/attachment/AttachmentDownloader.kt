/*
 * Queues URL downloads into the public Downloads directory through the system DownloadManager and
 * runs a callback when downloads finish. A completion receiver is registered when the first
 * download is enqueued and unregistered once every enqueued id has reported back. Only the latest
 * callback is kept, and every completion broadcast invokes it, even one for an id not in the
 * pending set.
 */
package app.attachment

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import com.melvinia.beacon.internal.ui.extensions.imageUrlNameAndExtension

internal class AttachmentDownloader(private val context: Context) {
	private var onDownloadComplete: (() -> Unit)? = null
	private val pendingIds = mutableSetOf<Long>()
	private val receiver = object : BroadcastReceiver() {
		override fun onReceive(ctxt: Context, intent: Intent) {
			onDownloadComplete?.invoke()
			// Unregisters only when the broadcast id was pending and was the last one; an unknown
			// id, or the -1 default, leaves the receiver registered.
			if (pendingIds.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)) && pendingIds.isEmpty()) {
				context.unregisterReceiver(this)
			}
		}
	}

	fun enqueueDownload(url: String, onDownloadComplete: () -> Unit) {
		this.onDownloadComplete = onDownloadComplete
		val service = Context.DOWNLOAD_SERVICE
		// The receiver is registered while downloads are pending.
		if (pendingIds.isEmpty()) {
			context.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
		}

		val request = DownloadManager.Request(Uri.parse(url))
				.apply {
					setTitle(url.imageUrlNameAndExtension() ?: "download")
					allowScanningByMediaScanner()
					setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
					setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.imageUrlNameAndExtension() ?: "download")
				}

		val manager = context.getSystemService(service) as DownloadManager

		// The id returned by enqueue is the one the completion broadcast carries back.
		pendingIds.add(manager.enqueue(request))
	}
}
