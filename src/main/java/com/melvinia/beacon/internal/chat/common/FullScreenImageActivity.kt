/*
 * Shows one image attachment full screen and lets the user save it to the device. The URL comes
 * from the "URL_KEY" extra that createIntent sets. onCreate sets up the toolbar and the
 * shared-transition name, then loadImage picks the GIF view or the zoomable PhotoView from the
 * URL's extension. It hands the URL to an ImageViewLoader whose callbacks show and hide the
 * loading indicator and report failures in a snackbar. The download menu item goes through
 * checkStoragePermission, which either starts downloadImage at once or asks for the permission
 * with code 1001 and leaves onRequestPermissionsResult to start it.
 */
package com.melvinia.beacon.internal.chat.common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.melvinia.beacon.internal.core.di.KoinAware
import com.github.chrisbanes.photoview.PhotoView
import app.attachment.AttachmentDownloader as ImageDownloader
import app.attachment.ImageLoader as ImageViewLoader
import app.attachment.loadGif
import app.attachment.loadPhoto
import app.attachment.LocalizedStrings as StringResolver
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.imageUrlExtension
import com.melvinia.beacon.internal.ui.extensions.isGif
import app.textinput.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject
import logging.Logger

internal class FullScreenImageActivity : AppCompatActivity(), KoinAware {

    private val viewModel: StringResolver by inject()
    private val imageDownloader: ImageDownloader by inject()

    /**
     * Read from the intent on every access; a missing extra gives an empty string, so the loader
     * and downloader always receive a non-null String.
     */
    private val url: String
        get() = intent.getStringExtra("URL_KEY").orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_full_screen_image)

        setupToolbar()
        setupSharedTransition()

        loadImage()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_full_screen_image, menu)
        return true
    }

    /**
     * consumed stays true for the up button and the download item, and only other items fall
     * through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var consumed = true
        when {
            item.itemId == android.R.id.home -> onBackPressed()
            item.itemId == R.id.menuDownloadFile -> checkStoragePermission()
            else -> consumed = super.onOptionsItemSelected(item)
        }
        return consumed
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 1001 must match the request code passed in checkStoragePermission, or a granted
        // permission would never start the download.
        when (requestCode) {
            // request code of the storage permission request
            1001 -> {
                // An empty result array is treated as a denial, so the download only starts when
                // the first (and only requested) permission was granted.
                if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                    downloadImage()
                } else {
                    Logger.debug("permissions denied")
                }
            }
        }
    }

    private fun downloadImage() = imageDownloader.enqueueDownload(url, ::onImageDownloaded)

    private fun onImageDownloaded() {
        findViewById<View>(android.R.id.content).snack(viewModel.attachmentImageDownloadText)
    }

    private fun loadImage() {
        // A URL ending in ".gif" takes the GIF path; any other extension, or a null extension when
        // none is found, falls back to the static PhotoView.
        url.imageUrlExtension()?.let {
            if (it.isGif()) {
                loadGif()
            } else {
                loadStaticImage()
            }
        } ?: loadStaticImage()
    }

    private fun loadGif() {
        // The views are swapped before loading starts, so only the view that receives the image is
        // visible.
        showGifView()
        ImageViewLoader(findViewById<ImageView>(R.id.attachmentGif)).loadGif(
            imageUrl = url,
            onLoadStart = {
                findViewById<ProgressBar>(R.id.loadingIndicator).show()
            },
            onLoadFinish = {
                findViewById<ProgressBar>(R.id.loadingIndicator).hide()
            },
            onError = ::onErrorLoadingImage
        )
    }

    private fun loadStaticImage() {
        showImageView()
        ImageViewLoader(findViewById<PhotoView>(R.id.attachmentImage)).loadPhoto(
            imageUrl = url,
            onLoadStart = {
                findViewById<ProgressBar>(R.id.loadingIndicator).show()
            },
            onLoadFinish = {
                findViewById<ProgressBar>(R.id.loadingIndicator).hide()
            },
            onError = ::onErrorLoadingImage
        )
    }

    /**
     * The indicator is hidden here as well, so a failed load also clears it.
     */
    private fun onErrorLoadingImage() {
        findViewById<View>(android.R.id.content).snack(viewModel.imageAttachmentDownloadFailedText)
        findViewById<ProgressBar>(R.id.loadingIndicator).hide()
    }

    private fun checkStoragePermission() {
        val hasWriteExternalStoragePermission =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

        if (hasWriteExternalStoragePermission != PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1001
            )
        } else {
            downloadImage()
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            // An empty title leaves only the up arrow and the menu in the toolbar.
            title = ""
        }
    }

    private fun setupSharedTransition() {
        // The name is set on the PhotoView even when a GIF is shown, so the shared transition
        // always targets the static image view.
        ViewCompat.setTransitionName(findViewById(R.id.attachmentImage), "VIEW_FULL_SCREEN_IMAGE_NAME")
    }

    private fun showGifView() {
        findViewById<PhotoView>(R.id.attachmentImage).hide()
        findViewById<ImageView>(R.id.attachmentGif).show()
    }

    private fun showImageView() {
        findViewById<PhotoView>(R.id.attachmentImage).show()
        findViewById<ImageView>(R.id.attachmentGif).hide()
    }

    companion object IntentFactory {
        /**
         * Callers should build the intent here so the URL is stored under the same key that the
         * url property reads.
         */
        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, FullScreenImageActivity::class.java).apply {
                putExtra("URL_KEY", url)
            }
        }
    }
}
