/*
 * Renders one row of an attachment list. bind stores the attachment, fills in the name and
 * formatted size, wires the delete and row click callbacks, then picks the row's icon. The icon
 * comes from a chain of type checks on the attachment. Images load the picture through the content
 * resolver and scale it down to the thumbnail dimension resources, and other types get a fixed
 * drawable with a tint. If the thumbnail read fails with an IOException, or no type check matches,
 * the generic attachment icon with its neutral tint is used instead.
 */
package com.melvinia.beacon.internal.ui.common.widget

import beacon.sdk.core.internal.data.util.format.FileSizes
import app.model.Attachment
import android.content.Context
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.textinput.show
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_item_attachment.view.*
import java.io.IOException

internal class BeaconAttachmentsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set on each bind, and the list view reads it back when collecting its attachments. Reading
     * it before the first bind throws UninitializedPropertyAccessException.
     */
    lateinit var attachment: Attachment

    /**
     * Fallback icon, shared by the unmatched-type branch and the failed-thumbnail path.
     */
    private fun setDefaultIcon() {
        attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_attachment)
        attachmentItemIcon.setColorFilter(
            ContextCompat.getColor(
                context,
                R.color.hs_beacon_attachment_icon
            )
        )
    }

    private fun setIconWithThumbnail(uri: Uri) {
        try {
            // getDimension returns pixels as a Float, which toInt truncates below, so a 48.7px
            // dimension becomes a 48px target.
            val thumbnailWidth =
                context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_width)
            val thumbnailHeight =
                context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_height)
            // Decodes the full image from the URI on the calling thread, before it is cropped and
            // scaled to the thumbnail size.
            val source = MediaStore.Images.Media.getBitmap(
                context.contentResolver,
                uri
            )
            val thumb = ThumbnailUtils.extractThumbnail(
                source,
                thumbnailWidth.toInt(),
                thumbnailHeight.toInt()
            )
            attachmentItemIcon.setImageBitmap(thumb)
            // A transparent tint replaces whatever tint the icon view kept from an earlier bind,
            // so the thumbnail shows its own colors.
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_transparent
                )
            )
        } catch (exception: IOException) {
            // Only IOException is caught here, and in that case the row shows the generic icon
            // instead of a thumbnail.
            setDefaultIcon()
        }
    }

    // Images show a thumbnail of the file, every other type a tinted icon
    private fun setupMediaTypeIcon(attachment: Attachment) = when {
        // Branches are tested top to bottom and the first true flag wins. An attachment flagged
        // both isPdf and isImage therefore gets the PDF icon, not a thumbnail.
        attachment.isPdf -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_pdf)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_pdf_attachment
                )
            )

        }
        attachment.isImage -> {
            setIconWithThumbnail(attachment.originalUriAsUri)
        }
        attachment.isExcel -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_excel)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_excel_attachment
                )
            )

        }
        attachment.isVideo -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_video)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_attachment_icon
                )
            )

        }
        attachment.isAudio -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_audio)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_attachment_icon
                )
            )
        }
        attachment.isPpt -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_ppt)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_ppt_attachment
                )
            )
        }
        attachment.isCode -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_code)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_attachment_icon
                )
            )

        }
        attachment.isWord -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_word)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_word_attachment
                )
            )
        }
        attachment.isZip -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_zip)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_attachment_icon
                )
            )
        }
        attachment.isText -> {
            attachmentItemIcon.setImageResource(R.drawable.hs_beacon_ic_media_type_text)
            attachmentItemIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_attachment_icon
                )
            )
        }
        else -> {
            // Reached only when none of the type flags above is true.
            setDefaultIcon()
        }
    }

    /**
     * Can be called again on the same view with a new attachment of the same name. The click
     * listeners are replaced rather than stacked, and the icon is recomputed.
     */
    fun bind(
        attachment: Attachment,
        deleteClick: (String) -> Unit,
        itemClick: (Attachment) -> Unit
    ) {
        this.attachment = attachment

        attachmentFileName.text = attachment.name
        attachmentItemFileSize.text = FileSizes.format(attachment.file.size)
        attachmentsItemDelete.show()
        // The delete callback receives only the name, which is the key the parent list uses to
        // find and remove this row.
        attachmentsItemDelete.setOnClickListener { deleteClick(attachment.name) }
        setOnClickListener { itemClick(attachment) }

        setupMediaTypeIcon(attachment)
    }
}
