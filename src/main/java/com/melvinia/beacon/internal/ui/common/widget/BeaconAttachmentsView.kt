/*
 * Keeps a collapsible list of attachment rows in step with the Add and Remove events passed to
 * render. An Add inflates a row the first time its name is seen and rebinds that row on later
 * events. A Remove drops the row for that name. The name-keyed map and the inner container's
 * children change together, and the title is rebuilt from the map's size through the injected
 * string resolver. The whole view is shown when the first row arrives and hidden when the last one
 * leaves, while a header click toggles only the inner list.
 */
package com.melvinia.beacon.internal.ui.common.widget

import com.melvinia.beacon.internal.core.di.KoinAware
import app.model.Attachment
import beacon.sdk.core.internal.data.attachment.AttachmentFile
import beacon.sdk.core.internal.data.attachment.AttachmentFile.Add
import beacon.sdk.core.internal.data.attachment.AttachmentFile.Remove
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.attachment.LocalizedStrings as StringResolver
import app.textinput.hide
import app.textinput.show
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject
import java.util.HashMap

internal class BeaconAttachmentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    /**
     * These lazy lookups find views inflated in onFinishInflate, so they must not be touched
     * before that call has run.
     */
    private val root: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.attachments_root)
    }
    private val expandablePanel: View by lazy { findViewById<View>(R.id.attachments_header) }
    private val expandableIcon: View by lazy { findViewById<View>(R.id.attachments_expand_icon) }

    private val attachmentsTitle by lazy { findViewById<TextView>(R.id.attachments_title) }

    // Item views keyed by attachment name
    private var attachments: MutableMap<String, BeaconAttachmentsItemView> = HashMap()

    private val stringResolver: StringResolver by inject()

    fun totalAttachments(): Int = attachments.keys.size

    fun getAttachments(): List<Attachment> = attachments.map { it.value.attachment }

    private fun addAttachment(
        attachment: Attachment,
        deleteClick: (String) -> Unit,
        itemClick: (Attachment) -> Unit
    ) {
        // Looking up by name means a repeated Add for the same name rebinds the existing row
        // instead of adding a second one.
        var view: BeaconAttachmentsItemView? = attachments[attachment.name]
        if (view == null) {
            // Inflated with attachToRoot false, then added to the inner container by
            // addAttachmentView rather than to this view directly.
            view = inflater.inflate(R.layout.hs_beacon_item_attachment, this, false) as BeaconAttachmentsItemView
            attachments[attachment.name] = view
            addAttachmentView(view)
        }
        view.bind(attachment, deleteClick, itemClick)
    }

    private fun addAttachmentView(view: View) {
        // The map already holds the new entry, so the title counts it. For example, going from 2
        // to 3 rows passes 3 to titleFor.
        updateTitle()

        // An empty container means the whole view was never shown or was hidden by the last
        // removal, so it is shown before the first row is added.
        if (root.childCount == 0) {
            show()
        }
        root.addView(view)
    }

    private fun deleteAttachment(state: Remove) {
        val attachmentName = state.name
        // An unknown name changes nothing here, though the title is still refreshed below.
        attachments[attachmentName]?.run {
            removeAttachmentView(this)
            attachments.remove(attachmentName)
        }
        // Runs after the map entry is removed, so the title shows the reduced count.
        // removeAttachmentView updated it earlier, while the entry was still present.
        updateTitle()
    }

    private fun removeAttachmentView(view: View) {
        root.removeView(view)
        // Removing the last row hides this whole view, header included.
        if (root.childCount == 0) {
            hide()
        } else {
            updateTitle()
        }
    }

    private fun renderAttachment(
        state: AttachmentFile,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        when (state) {
            is Remove -> deleteAttachment(state)
            is Add -> addAttachment(state.attachment, deleteClick, itemClick)
        }
    }

    private fun updateTitle() {
        attachmentsTitle.text = stringResolver.titleFor(attachments.size)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_beacon_attachments, this)

        // Toggles only the inner list's visibility, and the header stays visible.
        expandablePanel.setOnClickListener {
            if (root.visibility == View.VISIBLE) {
                root.hide()
            } else {
                root.show()
            }

            // rotationBy adds to the current angle, so repeated clicks go 0, 180, 360 degrees,
            // flipping the arrow with each toggle.
            expandableIcon
                .animate()
                .rotationBy(180f)
                .setDuration(200L)
        }
    }

    fun render(
        attachmentState: AttachmentFile,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        renderAttachment(attachmentState, itemClick, deleteClick)
    }
}
