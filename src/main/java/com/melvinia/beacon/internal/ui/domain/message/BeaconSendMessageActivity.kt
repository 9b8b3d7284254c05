/*
 * Runs the screen for sending a support message. It renders states from a view model supplied by
 * Koin and turns user input into MessageAction dispatches to that view model. State arrives
 * through onStateChanged, which switches the screen among the loading view, the form, the sent
 * confirmation and the error view; each of these show methods hides the other views. One-off
 * events arrive through onEvent, and onPause saves the current field values to the view model. A
 * collapsing app bar swaps between the expanded header and a collapsed title through the nested
 * ScrollListener, and it is fixed at toolbar height once the message is sent.
 */
package com.melvinia.beacon.internal.ui.domain.message

import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import mvi.StateHolder
import beacon.ui.state.AttachmentEvent
import beacon.ui.state.MessageAction
import beacon.ui.state.FormState
import model.MissingFormFields as MissingFields

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.AgentsHeaderView
import com.melvinia.beacon.internal.ui.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.BeaconFormView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColorWhenOnLightBackground
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.applyReducedAlphaBeaconTextColour
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import app.textinput.ActivityKt
import app.textinput.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField
import com.melvinia.beacon.ui.R

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

import kotlin.math.abs

/**
 * Every view field below is a lazy findViewById lookup, so none of them may be read before
 * onCreate has called setContentView; a lookup made earlier would fail.
 */
internal class BeaconSendMessageActivity : BeaconBaseActivity() {

    /**
     * Set on the first FormData render so the header is expanded only once. Later form states,
     * such as those after each field validation, then leave the app bar as the user or keyboard
     * left it.
     */
    private var hasExpandedHeader = false

    /**
     * Koin resolves the view model by the "message" qualifier. The same instance is returned by
     * getStateHolder and viewModel(), so renders and dispatches go through one holder.
     */
    private val chatViewModel: ChatViewModel by viewModel(named("message"))

    override fun getStateHolder(): StateHolder = chatViewModel

    private fun viewModel(): ChatViewModel = chatViewModel

    private fun colors() = getBeaconColors()

    private val beaconDatastore: BeaconDatastore by getKoin().inject()

    private val bottomBar: BeaconComposerBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_message_bottom_bar)
    }

    private val agentsHeader: AgentsHeaderView by lazy {
        findViewById<AgentsHeaderView>(R.id.beacon_messages_agents)
    }

    private val formView by lazy { findViewById<BeaconFormView>(R.id.beacon_message_form) }

    private val sentContainer by lazy { findViewById<View>(R.id.beacon_message_sent_container) }
    private val sentTitle by lazy { findViewById<TextView>(R.id.beacon_message_sent_title) }
    private val sentDescription by lazy { findViewById<TextView>(R.id.beacon_message_sent_description) }
    private val sentIcon by lazy { findViewById<ImageView>(R.id.beacon_message_sent_icon) }
    private val previousMessagesButton by lazy { findViewById<Button>(R.id.message_action_sent_previous_messages) }

    private val loadingView by lazy { findViewById<BeaconLoadingView>(R.id.beacon_message_loading) }
    private val errorView by lazy { findViewById<BeaconErrorView>(R.id.beacon_message_error_view) }

    private val appBar by lazy { findViewById<AppBarLayout>(R.id.appbar_layout) }
    private val collapsingToolbar by lazy { findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar) }
    private val expandedContent by lazy { findViewById<View>(R.id.toolbar_expanded_content) }
    private val expandedTitle by lazy { findViewById<TextView>(R.id.toolbar_expanded_title) }
    private val subtitle1 by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle1) }
    private val subtitle2 by lazy { findViewById<TextView>(R.id.beacon_message_toolbar_subtitle2) }


    /**
     * Runs when the app bar is expanded or mid-scroll. It blanks the collapsing title to a single
     * space because the expanded content shows its own title, and it brings back the subtitles and
     * agents header that showTitle hid.
     */
    private fun resetHeader() {
        collapsingToolbar.title = " "
        subtitle1.visibility = View.VISIBLE
        subtitle2.visibility = View.VISIBLE
        agentsHeader.visibility = View.VISIBLE
    }

    private fun showLoading() {
        loadingView.hideKeyboard()
        sentContainer.hide()
        formView.hide()
        errorView.hide()
        loadingView.show()
        bottomBar.hide()
    }

    /**
     * Collapses the app bar and removes its scroll flags so it stays at toolbar height over the
     * confirmation. RESULT_OK is the result the caller of start receives for request code 1003.
     */
    private fun showSent() {
        setUpToolbar()
        appBar.setExpanded(false)
        updateToolbarHeight()
        sentContainer.hideKeyboard()
        sentContainer.show()
        loadingView.hide()
        formView.hide()
        errorView.hide()
        bottomBar.hide()
        setResult(Activity.RESULT_OK)
    }

    private fun showFormSnack() {
        formView.snack(strings().maxAttachmentsReachedText)
    }

    /**
     * Sends every field value in one action. It is also used as the retry for FormError, so a
     * retry resubmits whatever the form holds at that moment.
     */
    private fun submitForm() {
        viewModel().dispatch(MessageAction.SendMessage(formView.formFieldValues()))
    }

    private fun setUpToolbar() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun showForm() {
        sentContainer.hide()
        loadingView.hide()
        errorView.hide()
        formView.show()
        bottomBar.show()
    }

    /**
     * This and the next three validators each read the whole current form but dispatch only one
     * field. The form's per-field change callbacks in renderConversationForm call them.
     */
    private fun dispatchFirstField() {
        viewModel().dispatch(MessageAction.ValidateName(formView.formFieldValues().name))
    }

    private fun dispatchSecondField() {
        viewModel().dispatch(MessageAction.ValidateSubject(formView.formFieldValues().subject))
    }

    private fun dispatchThirdField() {
        viewModel().dispatch(MessageAction.ValidateMessage(formView.formFieldValues().message))
    }

    private fun dispatchFourthField() {
        viewModel().dispatch(MessageAction.ValidateEmail(formView.formFieldValues().email))
    }

    private fun setUpViews() {
        applyColors()
        applyStrings()

        // Collapse the header while the keyboard is open
        KeyboardVisibilityEvent.setEventListener(this) {
            if (it) setExpanded(false)
        }

        agentsHeader.setGravity(Gravity.CENTER)
        previousMessagesButton.setOnClickListener {
            BeaconConversationsActivity.start(this)
            finish()
        }
    }

    /**
     * Scroll flags of 0 stop the collapsing toolbar from scrolling. The height falls back to the
     * toolbar dimension resource when there is no toolbar; for example, a toolbar measured at 168
     * px sets the height to 168.
     */
    private fun updateToolbarHeight() {
        (collapsingToolbar.layoutParams as AppBarLayout.LayoutParams).let {
            it.scrollFlags = 0

            it.height = toolbar?.height
                ?: resources.getDimensionPixelSize(R.dimen.hs_beacon_toolbar_height)

            collapsingToolbar.layoutParams = it
        }
    }

    /**
     * onRetry is null for a plain ChatState.Error, which gives the error view no retry action.
     */
    private fun showErrorState(error: ChatState.Error, onRetry: (() -> Unit)? = null) {
        formView.hideKeyboard()
        sentContainer.hide()
        loadingView.hide()
        formView.hide()
        bottomBar.hide()
        errorView.showError(error, onRetry)
    }

    private fun renderMissingFields(missingFields: MissingFields) {
        formView.renderMissingFields(missingFields)
    }

    /**
     * Called for every FormData state, so it must be safe to repeat; only the header expansion is
     * guarded by hasExpandedHeader.
     */
    private fun renderConversationForm(state: FormState.FormData) {
        showForm()

        if (hasExpandedHeader.not()) {
            hasExpandedHeader = true
            setExpanded(true)
        }

        // Passes the agents list on; the method name indicates that the header hides itself when
        // there are no agents.
        agentsHeader.renderAgentsOrHide(state.agents.agents)

        formView.render(
            state = state,
            itemClick = { attachment ->
                openFile(attachment.getOriginalUriAsUri())
            },
            deleteClick = {
                viewModel().dispatch(MessageAction.DeleteAttachment(it))
            },
            messageDataChanged = { dispatchThirdField() },
            emailDataChanged = { dispatchFourthField() },
            subjectDataChanged = { dispatchSecondField() },
            nameDataChanged = { dispatchFirstField() },
            customFieldsDataChanged = { customField, customFieldValue ->
                dispatchCustomField(customField, customFieldValue)
            },
            isEmailEnabled = state.visitor
        )

        // At most three attachments can be added
        bottomBar.render(
            showAttachment = state.contactFormConfigApi.allowAttachments,
            attachmentLocked = state.attachments.size == 3,
            sendEnabled = formView.areFieldsValid(),
            attachmentClick = { viewModel().dispatch(MessageAction.Open.INSTANCE) },
            sendClick = { submitForm() }
        )

        // Missing-field markers are applied after the form has been rendered with this state.
        renderMissingFields(state.missingFields)
    }

    private fun openFile(uri: Uri) {
        ActivityKt.openFileFromUri(this, uri)
    }

    /**
     * Errors without a message show nothing.
     */
    private fun showAttachmentError(error: AttachmentError) {
        error.message?.also { formView.snack(it) }
    }

    private fun dispatchCustomField(
        field: BeaconCustomField,
        value: BeaconCustomFieldValue
    ) {
        viewModel().dispatch(MessageAction.ValidateCustomField(field, value))
    }

    /**
     * Uses INVISIBLE rather than GONE, so the subtitles and agents header keep their space in the
     * layout while the collapsed title is shown.
     */
    private fun showTitle(title: String) {
        collapsingToolbar.title = title
        subtitle1.visibility = View.INVISIBLE
        subtitle2.visibility = View.INVISIBLE
        agentsHeader.visibility = View.INVISIBLE
    }

    /**
     * Handles AttachmentNameSet by returning to the form and showing a snack built from the file
     * name.
     */
    private fun showMessage(message: String) {
        showForm()
        getRootView().snack(strings().getUploadingAttachmentError(message))
    }

    /**
     * Collapsing only moves the app bar; the expanded content views are left as they are, and
     * expanding makes them visible again first.
     */
    private fun setExpanded(expanded: Boolean) {
        if (expanded) {
            expandedContent.show()
            expandedTitle.show()
            appBar.setExpanded(true)
        } else {
            appBar.setExpanded(false)
        }
    }

    /**
     * The listener reacts only to changes of scroll state, so a title shows only once the bar is
     * fully collapsed. The title is also set directly so it is in place before any scroll happens.
     */
    private fun setUpCollapsingTitle(title: String) {
        appBar.addOnOffsetChangedListener(object : ScrollListener() {
            override fun onScrollStateChanged(appBarLayout: AppBarLayout, newState: ScrollState) {
                when (newState) {
                    ScrollState.IDLE, ScrollState.EXPANDED -> resetHeader()
                    ScrollState.COLLAPSED -> showTitle(title)
                }
            }
        })
        collapsingToolbar.title = title
        setupToolbar()
    }

    /**
     * Upload started opens the file picker, whose result comes back through onActivityResult.
     */
    override fun onEvent(event: ChatEvent) {
        when (event) {
            AttachmentEvent.AttachmentUploadStarted.INSTANCE -> ActivityKt.openFileSelector(this)
            AttachmentEvent.AttachmentUploadCancelled.INSTANCE -> showFormSnack()
            is AttachmentEvent.AttachmentErrorEvent -> showAttachmentError(event.exception)
        }
    }

    /**
     * FormError and GeneralError are passed where a ChatState.Error is expected, so they must be
     * matched before the generic ChatState.Error branch. If that branch came first, both would
     * lose their retry actions. States not listed here are ignored.
     */
    override fun onStateChanged(state: ChatState) {
        when (state) {
            is ChatState.Loading -> showLoading()
            is FormState.FormData -> renderConversationForm(state)
            is FormState.MessageSent -> showSent()
            is FormState.FormError -> showErrorState(state) { submitForm() }
            is FormState.GeneralError -> showErrorState(state) { viewModel().dispatch(MessageAction.Retry.INSTANCE) }
            is FormState.AttachmentNameSet -> showMessage(state.attachmentFileName)
            is ChatState.Error -> showErrorState(state)
            else -> return
        }
    }

    /**
     * The base colours are applied first. The primary colour then goes on the app bar, the
     * collapsing toolbar and its content scrim, so the bar looks the same expanded and collapsed.
     */
    override fun applyColors() {
        super.applyColors()

        expandedTitle.applyBeaconTextColour(colors())
        subtitle1.applyBeaconTextColour(colors())
        subtitle2.applyReducedAlphaBeaconTextColour(colors())
        collapsingToolbar.setCollapsedTitleTextColor(colors().textColor)
        collapsingToolbar.setBackgroundColor(colors().primaryColor)
        appBar.setBackgroundColor(colors().primaryColor)
        collapsingToolbar.setContentScrimColor(colors().primaryColor)
        previousMessagesButton.applyBeaconColor(colors())
        previousMessagesButton.applyBeaconTextColour(colors())
        sentIcon.applyBeaconColorWhenOnLightBackground(colors())
    }

    /**
     * Re-applies every screen string when the base class asks for content to be rendered.
     */
    override fun renderContent() = applyStrings()

    private fun applyStrings() {
        title = strings().sendMessageTitle
        subtitle1.text = strings().wereHereToHelpText
        subtitle2.text = strings().responseTimeText
        expandedTitle.text = strings().sendMessageTitle
        previousMessagesButton.text = strings().previousMessagesLabel

        sentTitle.text = strings().weAreOnItText
        // Three strings are joined with single spaces; the last is the same label that is shown on
        // the previous-messages button.
        sentDescription.text = strings().messageConfirmationText +
            " " + strings().viewAndUpdateMessageText +
            " " + strings().previousMessagesLabel
    }

    /**
     * Expand is dispatched after every result, whatever the request code or outcome. A selected
     * file is dispatched first, and only when the picker returned RESULT_OK with a URI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1009: request code of the attachment file picker
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data?.data?.let {
                viewModel().dispatch(MessageAction.AttachmentSelected(it))
            }
        }
        viewModel().dispatch(MessageAction.Expand.INSTANCE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_send_message)

        // Order matters: the layout must be set before the title, view and toolbar setup touch any
        // lazy view.
        setUpCollapsingTitle(strings().sendMessageTitle)
        setUpViews()
        setUpToolbar()

        // Load is sent only on a fresh launch. After recreation the view model already holds
        // the screen's state, and dispatching again would restart loading.
        if (savedInstanceState == null) {
            viewModel().dispatch(MessageAction.Load.INSTANCE)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The current field values are saved on every pause, so the view model keeps what was typed
     * while the screen is in the background or being recreated.
     */
    override fun onPause() {
        viewModel().dispatch(MessageAction.SaveForm(formView.formFieldValues()))
        super.onPause()
    }

    companion object {

        /**
         * Launched for a result with request code 1003; showSent sets RESULT_OK for that request.
         */
        fun start(context: Activity) {
            val i = Intent(context, BeaconSendMessageActivity::class.java)
            context.startActivityForResult(i, 1003)
        }
    }

    /**
     * Turns raw app bar offsets into three states and calls onScrollStateChanged only when the
     * state changes. Offset changes within the same state are ignored.
     */
    abstract class ScrollListener : AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts as IDLE, so a first mid-scroll offset fires nothing; a first offset of 0 fires
         * EXPANDED.
         */
        private var state = ScrollState.IDLE

        enum class ScrollState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }

        abstract fun onScrollStateChanged(appBarLayout: AppBarLayout, newState: ScrollState)

        /**
         * Offsets run from 0 down to minus totalScrollRange. With a range of 200, an offset of 0
         * gives EXPANDED, -200 gives COLLAPSED and -80 gives IDLE. The check for 0 comes first, so
         * a range of 0 reports EXPANDED, not COLLAPSED.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            state = when {
                verticalOffset == 0 -> {
                    if (state != ScrollState.EXPANDED) onScrollStateChanged(appBarLayout, ScrollState.EXPANDED)
                    ScrollState.EXPANDED
                }
                abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                    if (state != ScrollState.COLLAPSED) onScrollStateChanged(appBarLayout, ScrollState.COLLAPSED)
                    ScrollState.COLLAPSED
                }
                else -> {
                    if (state != ScrollState.IDLE) onScrollStateChanged(appBarLayout, ScrollState.IDLE)
                    ScrollState.IDLE
                }
            }
        }
    }
}
