package com.melvinia.beacon.internal.ui.domain.message

import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import beacon.internal.presentation.mvi.message.contract.AttachmentAction
import beacon.internal.presentation.mvi.message.contract.AttachmentErrorEvent
import beacon.internal.presentation.mvi.message.contract.AttachmentState
import beacon.internal.presentation.mvi.message.contract.ComposerEvent
import beacon.internal.presentation.mvi.message.contract.ConversationFormState
import beacon.internal.presentation.mvi.message.contract.MissingFields
import beacon.internal.presentation.mvi.message.contract.OpenFileSelectorEvent
import beacon.internal.presentation.mvi.message.contract.initMessageScreen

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
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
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
import com.melvinia.beacon.internal.ui.extensions.collapse
import com.melvinia.beacon.internal.ui.extensions.expand
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.ui.R

import i.a.a.a.b_2

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

import kotlin.math.abs

internal class BeaconSendMessageActivity : BeaconBaseActivity() {

    private var hasExpandedHeader = false

    private val chatViewModel: ChatViewModel by viewModel(named("message"))

    override fun viewModel(): ChatViewModel = chatViewModel

    private val beaconDatastore: BeaconDatastore by getKoin().inject()

    /**
     * Views are looked up lazily and cached on first access, so none may be touched before
     * setContentView in onCreate.
     */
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
     * Runs during construction, ahead of onCreate.
     */
    init {
        initMessageScreen()
    }

    private fun resetHeader() {
        // A single space blanks the collapsed title while the expanded subtitles and agents are
        // visible.
        collapsingToolbar.title = " "
        subtitle1.visibility = View.VISIBLE
        subtitle2.visibility = View.VISIBLE
        agentsHeader.visibility = View.VISIBLE
    }

    private fun showLoading() {
        // Hides the keyboard before the form it was typing into is hidden.
        loadingView.hideKeyboard()
        sentContainer.hide()
        formView.hide()
        errorView.hide()
        loadingView.show()
        bottomBar.hide()
    }

    private fun showSent() {
        setUpToolbar()
        appBar.collapse()
        updateToolbarHeight()
        sentContainer.hideKeyboard()
        sentContainer.show()
        loadingView.hide()
        formView.hide()
        errorView.hide()
        bottomBar.hide()
        // Reports success to the caller that started this screen with request code 1003.
        setResult(Activity.RESULT_OK)
    }

    private fun showFormSnack() {
        formView.snack(strings().formSnackMessage())
    }

    private fun submitForm() {
        viewModel().dispatch(ComposerEvent.SubmitForm(formView.formFieldValues()))
    }

    private fun setUpToolbar() {
        if (toolbarConfig().isEnabled(this).not()) {
            useDefaultToolbar()
        } else {
            supportActionBar?.apply {
                c(true)
                d(true)
            }
        }
    }

    private fun showForm() {
        sentContainer.hide()
        loadingView.hide()
        errorView.hide()
        formView.show()
        bottomBar.show()
    }

    private fun dispatchFirstField() {
        viewModel().dispatch(ComposerEvent.FirstFieldChanged(formView.formFieldValues().firstValue()))
    }

    private fun dispatchSecondField() {
        viewModel().dispatch(ComposerEvent.SecondFieldChanged(formView.formFieldValues().secondValue()))
    }

    private fun dispatchThirdField() {
        viewModel().dispatch(ComposerEvent.ThirdFieldChanged(formView.formFieldValues().thirdValue()))
    }

    private fun dispatchFourthField() {
        viewModel().dispatch(ComposerEvent.FourthFieldChanged(formView.formFieldValues().fourthValue()))
    }

    private fun setUpViews() {
        applyColors()
        applyStrings()

        // Collapse the header while the keyboard is open
        b_2.b(this) {
            if (it) setExpanded(false)
        }

        agentsHeader.setGravity(Gravity.CENTER)
        previousMessagesButton.setOnClickListener {
            BeaconConversationsActivity.start(this)
            // Finishes so that going back from the conversation list does not return to this form.
            finish()
        }
    }

    private fun updateToolbarHeight() {
        (collapsingToolbar.layoutParams as AppBarLayout.LayoutParams).let {
            // Clearing the scroll flags pins the collapsed toolbar so it can no longer be scrolled
            // open on the sent screen.
            it.scrollFlags = 0

            // Falls back to the default toolbar height dimension when there is no toolbar.
            it.height = toolbar()?.height
                ?: resources.getDimensionPixelSize(R.dimen.hs_beacon_toolbar_height)

            collapsingToolbar.layoutParams = it
        }
    }

    private fun showErrorState(error: ChatState.BeaconError, onRetry: (() -> Unit)? = null) {
        formView.hideKeyboard()
        sentContainer.hide()
        loadingView.hide()
        formView.hide()
        bottomBar.hide()
        // onRetry is null when the error offers no retry.
        errorView.showError(error, onRetry)
    }

    private fun renderMissingFields(missingFields: MissingFields) {
        formView.renderMissingFields(missingFields)
    }

    private fun renderConversationForm(state: ConversationFormState.ConversationFormLoaded) {
        showForm()

        // Expands the header only on the first loaded state. Every field change produces a new
        // loaded state, and without this flag each re-render would reopen a header that the user
        // or the keyboard had collapsed. The flag is a plain field, so a recreated activity
        // expands once more.
        if (hasExpandedHeader.not()) {
            hasExpandedHeader = true
            setExpanded(true)
        }

        agentsHeader.renderAgentsOrHide(state.agents())

        formView.render(
            state = state,
            onClickOnAttachment = { attachment ->
                openFile(attachment.getOriginalUriAsUri())
            },
            onClickOnRemoveAttachment = {
                viewModel().dispatch(AttachmentAction.StateChanged(it))
            },
            onFourthFormChange = { dispatchThirdField() },
            onFifthFormChange = { dispatchFourthField() },
            onSecondFormChange = { dispatchSecondField() },
            onFirstFormChange = { dispatchFirstField() },
            onCustomFieldChange = { customField, customFieldValue ->
                dispatchCustomField(customField, customFieldValue)
            },
            canReadOtherFields = beaconDatastore.formSettings()
        )

        // At most three attachments can be added
        bottomBar.render(
            allowMediaAttachments = state.config().allowAttachments,
            isAttachmentLimitReached = state.attachmentCount() == 3,
            areFormFieldsComplete = formView.areFieldsValid(),
            onClickAddAttachment = { viewModel().dispatch(ComposerEvent.AddAttachment) },
            onClickSend = { submitForm() }
        )

        renderMissingFields(state.missingFields())
    }

    private fun openFile(uri: Uri) {
        openFileFromUri(uri)
    }

    private fun showAttachmentError(error: AttachmentError) {
        // An error with no message shows nothing.
        error.message?.also { formView.snack(it) }
    }

    private fun dispatchCustomField(
        field: BeaconCustomField,
        value: BeaconCustomFieldValue?
    ) {
        viewModel().dispatch(ComposerEvent.CustomFieldChanged(field, value))
    }

    private fun showTitle(title: String) {
        collapsingToolbar.title = title
        // INVISIBLE rather than GONE keeps their layout space, so the header's height does not
        // change while the title is shown collapsed.
        subtitle1.visibility = View.INVISIBLE
        subtitle2.visibility = View.INVISIBLE
        agentsHeader.visibility = View.INVISIBLE
    }

    private fun showMessage(message: String) {
        // Restores the form before showing the snack, so the message never appears over the
        // loading or error views.
        showForm()
        contentRoot().snack(strings().formatMessage(message))
    }

    private fun setExpanded(expanded: Boolean) {
        if (expanded) {
            expandedContent.show()
            expandedTitle.show()
            appBar.expand()
        } else {
            appBar.collapse()
        }
    }

    private fun setUpCollapsingTitle(title: String) {
        appBar.addOnOffsetChangedListener(object : ScrollListener() {
            override fun onScrollStateChanged(appBarLayout: AppBarLayout, newState: ScrollState) {
                when (newState) {
                    // Both the fully expanded and the in-between states restore the expanded
                    // header. Only a full collapse swaps in the plain title.
                    ScrollState.IDLE, ScrollState.EXPANDED -> resetHeader()
                    ScrollState.COLLAPSED -> showTitle(title)
                }
            }
        })
        // The title is set at once, since the listener only reacts to later offset changes.
        collapsingToolbar.title = title
        setUpToolbarView(toolbar())
    }

    override fun onEvent(event: ChatEvent) {
        when (event) {
            is OpenFileSelectorEvent -> openFileSelector()
            is AttachmentErrorEvent -> showAttachmentError(event.error())
        }
    }

    override fun onStateChanged(state: ChatState) {
        when (state) {
            is ChatState.Loading -> showLoading()
            is ConversationFormState.ConversationFormLoaded -> renderConversationForm(state)
            is ConversationFormState.Sent -> showSent()
            is ConversationFormState.SubmitFailed -> showErrorState(state) { submitForm() }
            is ConversationFormState.LoadFailed -> showErrorState(state) { viewModel().dispatch(ComposerEvent.Retry) }
            is AttachmentState.ShowSnack -> showFormSnack()
            is ConversationFormState.Message -> showMessage(state.text)
            is ChatState.BeaconError -> showErrorState(state)
            else -> return
        }
    }

    override fun applyColors() {
        super.applyColors()

        expandedTitle.applyBeaconTextColour(colors())
        subtitle1.applyBeaconTextColour(colors())
        subtitle2.applyReducedAlphaBeaconTextColour(colors())
        collapsingToolbar.setCollapsedTitleTextColor(colors().beaconTextColor())
        collapsingToolbar.setBackgroundColor(colors().beaconColor())
        appBar.setBackgroundColor(colors().beaconColor())
        collapsingToolbar.setContentScrimColor(colors().beaconColor())
        previousMessagesButton.applyBeaconColor(colors())
        previousMessagesButton.applyBeaconTextColour(colors())
        sentIcon.applyBeaconColorWhenOnLightBackground(colors())
    }

    override fun applyStrings() {
        title = strings().sendMessageTitle()
        subtitle1.text = strings().sendMessageSubtitle()
        subtitle2.text = strings().sendMessageSecondarySubtitle()
        expandedTitle.text = strings().sendMessageTitle()
        previousMessagesButton.text = strings().previousMessages()

        sentTitle.text = strings().messageSentTitle()
        // The sent description joins three strings with single spaces between them.
        sentDescription.text = strings().messageSentDescription() +
            " " + strings().messageSentConnector() +
            " " + strings().previousMessages()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1009: request code of the attachment file picker
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data.getDataUri()?.let {
                viewModel().dispatch(ComposerEvent.AttachmentSelected(it))
            }
        }
        // Sent for every result, including a cancelled picker, another request code or a missing
        // data URI.
        viewModel().dispatch(ComposerEvent.ActivityResultHandled)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hs_beacon_activity_send_message)

        setUpCollapsingTitle(strings().sendMessageTitle())
        initToolbar()
        setUpViews()
        setUpToolbar()

        // Started is sent only on a fresh launch. After recreation the view model already holds
        // the screen's state, and dispatching again would restart loading.
        if (savedInstanceState == null) {
            viewModel().dispatch(ComposerEvent.Started)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPause() {
        // Hands the current field values to the view model before the pause completes, each time
        // the screen leaves the foreground.
        viewModel().dispatch(ComposerEvent.Paused(formView.formFieldValues()))
        super.onPause()
    }

    companion object {

        fun start(context: Activity) {
            val i = Intent(context, BeaconSendMessageActivity::class.java)
            context.startActivityForResult(i, 1003)
        }
    }

    abstract class ScrollListener : AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts as IDLE, so offsets in between before the first full expand or collapse raise no
         * callback.
         */
        private var state = ScrollState.IDLE

        enum class ScrollState {
            EXPANDED,
            COLLAPSED,
            IDLE
        }

        abstract fun onScrollStateChanged(appBarLayout: AppBarLayout, newState: ScrollState)

        /**
         * Callbacks fire only on a change of state, not on every offset. An offset of 0 means
         * fully expanded, and an absolute offset at or beyond totalScrollRange means fully
         * collapsed. With a range of 300, an offset of -300 reports COLLAPSED, and -150 reports
         * IDLE.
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
