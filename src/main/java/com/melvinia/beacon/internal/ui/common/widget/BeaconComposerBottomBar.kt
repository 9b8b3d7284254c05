/*
 * Bottom bar of a message composer, holding an attachment icon and a send button. The constructor
 * reads the compose type from XML attributes. onFinishInflate then inflates the child layout,
 * styles the send button as disabled and labels it for that type. Each render call afterwards
 * updates the attachment's visibility and locked state, the click handlers and whether send is
 * enabled. The lazily found child views must not be touched before onFinishInflate has inflated
 * them.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.melvinia.beacon.internal.core.di.KoinAware
import app.attachment.Theme as BeaconColours
import app.attachment.LocalizedStrings as StringResolver
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.setEnabledAndApplyBackgroundColor
import app.textinput.show
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal class BeaconComposerBottomBar : LinearLayout, KoinAware {

    constructor(context: Context) : super(context, null)
    /**
     * Passes 0 as the default style attribute, so only the view's own attributes and the theme
     * supply the compose type.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context,
        attrs,
        defStyleAttr) {
        // Kotlin runs the property initializers after the super call and before this body, so the
        // value assigned below is not overwritten by the NEW_MESSAGE default.
        val typedArray = context.obtainStyledAttributes(attrs,
            R.styleable.hs_beacon_BeaconComposerBottomBar,
            defStyleAttr,
            0)


        // The attribute holds an enum ordinal: 1 selects REPLY, and a missing attribute falls back
        // to ordinal 0, NEW_MESSAGE.
        composeType = ComposeType.values()[typedArray.getInt(R.styleable.hs_beacon_BeaconComposerBottomBar_hs_beacon_compose_type,
            ComposeType.NEW_MESSAGE.ordinal)]
        // The typed array is recycled only after the value has been read.
        typedArray.recycle()
    }

    private val colours: BeaconColours by inject()
    private val stringResolver: StringResolver by inject()

    /**
     * Cached on first access, which must come after the child layout is inflated in
     * onFinishInflate.
     */
    private val attachment: ImageView by lazy {
        findViewById<ImageView>(R.id.beacon_message_attachment)
    }

    private val send: Button by lazy {
        findViewById<Button>(R.id.beacon_message_send)
    }

    private var composeType: ComposeType = ComposeType.NEW_MESSAGE

    private fun applyStrings() {
        when (composeType) {
            ComposeType.NEW_MESSAGE -> {
                send.text = stringResolver.newMessageSendLabel()
            }
            ComposeType.REPLY -> {
                send.text = stringResolver.replySendLabel()
            }
        }
    }

    /**
     * Shows the attachment icon and routes both clicks to the given callbacks.
     */
    private fun setListener(
        attachmentClick: () -> Unit,
        sendClick: () -> Unit
    ) {
        attachment.show()
        attachment.setOnClickListener {
            attachmentClick()
        }
        send.setOnClickListener {
            sendClick()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_composer_bottom_bar, this)
        send.applyBeaconTextColour(colours)
        // Send starts disabled until a render call enables it.
        send.setEnabledAndApplyBackgroundColor(false, colours)

        // The label depends on composeType, which the constructor has already set by this point.
        applyStrings()
    }

    fun render(
        showAttachment: Boolean,
        attachmentLocked: Boolean,
        sendEnabled: Boolean,
        attachmentClick: () -> Unit,
        sendClick: () -> Unit
    ) {
        if (showAttachment) {
            attachment.show()
            setListener(attachmentClick, sendClick)
        } else {
            attachment.hide()
        }

        // A locked attachment stays visible but does not respond to clicks.
        attachment.isEnabled = !attachmentLocked

        // The send listener is set on every render, even when the attachment is hidden, and
        // replaces any earlier listener.
        send.setOnClickListener {
            sendClick()
        }
        send.setEnabledAndApplyBackgroundColor(sendEnabled, colours)
    }

    enum class ComposeType {
        NEW_MESSAGE,
        REPLY
    }
}
