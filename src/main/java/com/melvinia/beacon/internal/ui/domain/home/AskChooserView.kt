/*
 * Builds the home "ask" chooser, which lets the user pick between sending a message, starting a
 * chat or opening previous messages. The view inflates its own layout into itself once inflation
 * finishes, then fills in localized texts and theme colours taken from Koin-injected objects. A
 * host calls renderChooser to decide which options are visible and to show the agents header, and
 * calls setClickListeners to route taps to its own callbacks. Both need the inflated layout, so
 * they only work after onFinishInflate has run.
 */
package com.melvinia.beacon.internal.ui.domain.home

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import app.attachment.Theme as BeaconColours
import app.attachment.LocalizedStrings as StringResolver
import com.melvinia.beacon.internal.ui.common.widget.AgentsHeaderView
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.applyReducedAlphaBeaconTextColour
import app.textinput.show
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject
import com.melvinia.beacon.internal.core.di.KoinAware

internal class AskChooserView @JvmOverloads constructor(context: Context,
                                                        attrs: AttributeSet? = null,
                                                        defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), KoinAware {

    /**
     * Resolved lazily through Koin on first access, which happens during the first render, after
     * inflation.
     */
    private val stringResolver: StringResolver by inject()
    private val colours: BeaconColours by inject()

    // Alpha applied to the primary colour for the image backgrounds
    private val tintAlpha = 128

    /**
     * The title and subtitle share the same base colour, but the subtitle uses the reduced-alpha
     * variant so it reads dimmer than the title.
     */
    private fun applyColours() {
        findViewById<ImageView>(R.id.homeAskChooseEmailImage)
            .applyImageColour(colours)

        findViewById<ImageView>(R.id.homeAskChooseChatImage)
            .applyImageColour(colours)

        findViewById<View>(R.id.homeAskToolBarExtension)
            .applyBeaconColour(colours)

        findViewById<View>(R.id.homeAskToolBarExtensionBehindMessage)
            .applyBeaconColour(colours)

        findViewById<TextView>(R.id.homeAskTitle)
            .applyBeaconTextColour(colours)

        findViewById<TextView>(R.id.homeAskSubTitle)
            .applyReducedAlphaBeaconTextColour(colours)
    }

    /**
     * The image's foreground gets the beacon colour, while its background is tinted with the
     * primary colour made partly transparent.
     */
    private fun ImageView.applyImageColour(beaconColours: BeaconColours) {
        this.applyBeaconColor(colours)

        // setAlphaComponent replaces only the alpha byte; for example, 0xFF3366CC with tintAlpha
        // 128 becomes 0x803366CC, about half opacity.
        val withAlpha = ColorUtils.setAlphaComponent(beaconColours.primaryColor, tintAlpha)
        this.backgroundTintList = ColorStateList.valueOf(withAlpha)
    }

    /**
     * The chat and email images reuse their titles as content descriptions, so screen readers
     * announce the same labels shown on the cards.
     */
    private fun renderText() {
        findViewById<TextView>(R.id.homeAskTitle)
            .text = stringResolver.howCanWeHelpText

        findViewById<TextView>(R.id.homeAskSubTitle)
            .text = stringResolver.wereHereToHelpText

        findViewById<Button>(R.id.homeAskPreviousMessagesButton)
            .text = stringResolver.previousMessagesLabel

        findViewById<TextView>(R.id.homeAskChooseChatTitle)
            .text = stringResolver.chatButtonLabel

        findViewById<TextView>(R.id.homeAskChooseChatDescription)
            .text = stringResolver.chatButtonDescription

        findViewById<ImageView>(R.id.homeAskChooseChatImage)
            .contentDescription = stringResolver.chatButtonLabel

        findViewById<TextView>(R.id.homeAskChooseEmailTitle)
            .text = stringResolver.sendMessageTitle

        findViewById<TextView>(R.id.homeAskChooseEmailDescription)
            .text = stringResolver.responseTimeText

        findViewById<ImageView>(R.id.homeAskChooseEmailImage)
            .contentDescription = stringResolver.sendMessageTitle
    }

    /**
     * Runs on inflation and again on every renderChooser call, so the texts and colours are
     * re-read from the injected objects each time.
     */
    private fun render() {
        renderText()
        applyColours()
    }

    /**
     * The views are looked up with findViewById, so this must run after the layout has been
     * inflated. Calling it again replaces the earlier listeners.
     */
    fun setClickListeners(messageOnClick: () -> Unit,
                          chatOnClick: () -> Unit,
                          previousMessageOnClick: () -> Unit) {
        findViewById<Button>(R.id.homeAskPreviousMessagesButton)
            .setOnClickListener { previousMessageOnClick() }

        findViewById<LinearLayout>(R.id.homeAskChatChooseChat)
            .setOnClickListener { chatOnClick() }

        findViewById<LinearLayout>(R.id.homeAskChooseEmail)
            .setOnClickListener { messageOnClick() }
    }

    /**
     * Re-renders texts and colours, then sets which option views are visible according to the
     * flags.
     */
    fun renderChooser(showChat: Boolean,
                      showPrevious: Boolean,
                      agents: List<BeaconAgent>) {

        this.render()

        // The email card is shown every time, whatever the flags say.
        findViewById<CardView>(R.id.homeAskChooseEmailContainer).show(true)

        findViewById<CardView>(R.id.homeAskChatChooseChatContainer).show(showChat)

        findViewById<Button>(R.id.homeAskPreviousMessagesButton).show(showPrevious)

        findViewById<AgentsHeaderView>(R.id.homeAskAgents)
            .renderAgentsOrHide(agents)
    }

    /**
     * The layout is inflated as children of this LinearLayout, and render must come after that
     * step because it looks up those children by id.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_ask_chooser, this)
        render()
    }
}
