/*
 * Supplies the user-visible strings for chat, messaging, help-article search, attachments and
 * notifications, each through its own getter. Most getters read an Android string resource
 * directly. The rest go through resolveString, which tries the resource first, then the matching
 * text from the shared labels object, then a hard-coded English default. The labels object is set
 * in the constructor from the datastore config, but only when that config passes isValid, and
 * setLabels can replace it later. Getters that take a name, filename, extension or count feed it
 * either into the resource's format arguments or into formatName before resolution.
 */
package app.attachment;

import android.content.res.Resources;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.core.model.LabelsConfigApi;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.io.IOException;
import java.net.SocketTimeoutException;

import network.ServerException;
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;
import kotlin.text.StringsKt;

/**
 * The only state is one Resources instance and one replaceable label set; every getter reads one
 * or both at call time and caches nothing.
 */
public final class LocalizedStrings {
    /**
     * Backs every getter. Android's getString throws Resources.NotFoundException for an unknown
     * id, and resolveString is the only method here that catches it; every other getter lets it
     * propagate.
     */
    public final Resources resources;

    public LocalizedStrings(Resources resources, BeaconDatastore datastore) {
        // Both arguments are required, and a null fails here before any field is assigned, so a
        // half-built object is never left behind.
        Intrinsics.checkNotNullParameter(resources, "resources");
        Intrinsics.checkNotNullParameter(datastore, "datastore");
        this.resources = resources;
        // Placeholder label set with every text null. With all texts null, resolveString falls back to the resource or the
        // default.
        this.labels = new LabelsConfigApi();
        // The config is read once, at construction. Later datastore changes reach this object only
        // if someone calls setLabels.
        BeaconConfigApi beaconConfig = datastore.getConfig();
        // Only a config that passes isValid replaces the placeholder. Its label set is then taken
        // as a whole, not merged field by field with the placeholder, so any label it leaves null
        // still falls through to the resource or the default.
        if (beaconConfig.isValid()) {
            setLabels(beaconConfig.getLabels());
        }
    }

    /**
     * resolveString getters read this field anew on every call, so after setLabels the very next
     * call sees the new texts without rebuilding the object.
     */
    public LabelsConfigApi labels;

    /**
     * Swaps the whole label set at once. Null is rejected by the check below; callers wanting no
     * configured texts must pass a label set instead.
     */
    public final void setLabels(LabelsConfigApi labels) {
        Intrinsics.checkNotNullParameter(labels, "labels");
        this.labels = labels;
    }

    /**
     * Accepts a null or blank name, which getNameOrDefault replaces with the missing-agent
     * resource before formatting. The label and the English template both receive that same name
     * through formatName, and both are built eagerly even when the chat_ended resource is
     * non-blank and wins. Example: passing "  " yields the missing-agent name, and that name goes
     * into both candidates.
     */
    public final String getChatEnded(String name) {
        String nameOrDefault = getNameOrDefault(name);
        return resolveString(StringExtensionsKt.formatName(this.labels.getChatEnded(), nameOrDefault), R.string.hs_beacon_chat_ended, StringExtensionsKt.formatName("{{ name }} ended the chat", nameOrDefault));
    }

    /**
     * For null, or any name StringsKt.isBlank accepts, this returns the hs_beacon_chat_agent_name_if_missing
     * resource. Any other name is returned unchanged.
     */
    public final String getNameOrDefault(String name) {
        // Blank covers both empty and whitespace-only text, so "" and "   " take the resource just
        // as null does.
        if (name == null || StringsKt.isBlank(name)) {
            return getChatAgentNameIfMissing();
        }
        return name;
    }

    /**
     * Called by getNameOrDefault as the substitute for a missing name, which is how getChatEnded
     * and getChatRatingLabel get a usable name.
     */
    public final String getChatAgentNameIfMissing() {
        String string = this.resources.getString(R.string.hs_beacon_chat_agent_name_if_missing);
        // Fails fast if getString ever yields null, so callers may treat the result as non-null.
        // The same check follows each of the get-prefixed getters that read a resource directly.
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…at_agent_name_if_missing)");
        return string;
    }

    public final String getDefaultAgentName() {
        // This is the agent name for chat notifications; getConversationDefaultAgentName reads a
        // separate resource for conversation notifications.
        String string = this.resources.getString(R.string.hs_beacon_chat_notification_default_agent_name);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ation_default_agent_name)");
        return string;
    }

    public final String getConversationDefaultAgentName() {
        String string = this.resources.getString(R.string.hs_beacon_conversation_notification_default_agent_name);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ation_default_agent_name)");
        return string;
    }

    public final String getDefaultConversationNotificationTitle() {
        String string = this.resources.getString(R.string.hs_beacon_conversation_notification_default_title);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…tification_default_title)");
        return string;
    }

    public final String getAgentRepliedDefaultTitle() {
        // Resource-only title for the notification sent when an agent replies in chat; no
        // configured label can override it.
        String string = this.resources.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…nt_replied_default_title)");
        return string;
    }

    public final String getMarkAsReadActionLabel() {
        // Label for the mark-as-read notification action, paired with getReplyActionLabel for the
        // reply action.
        String string = this.resources.getString(R.string.hs_beacon_notification_mark_as_read_action_label);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ark_as_read_action_label)");
        return string;
    }

    public final String getReplyActionLabel() {
        String string = this.resources.getString(R.string.hs_beacon_notification_reply_action_label);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ation_reply_action_label)");
        return string;
    }

    public final String getNotificationChannelId() {
        // Id of the general notification channel, whose display name is
        // getNotificationChannelName. The chat channel's id comes from a different resource,
        // through getChatNotificationChannelId.
        String string = this.resources.getString(R.string.hs_beacon_notification_channel_id);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_notification_channel_id)");
        return string;
    }

    /**
     * The chat channel's user-visible name; its id is getChatNotificationChannelId.
     */
    public final String getChatChannelName() {
        String string = this.resources.getString(R.string.hs_beacon_chat_notification_channel_name);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…otification_channel_name)");
        return string;
    }

    public final String getNotificationDefaultUsersName() {
        // Resource-only fallback for a user's name in notifications; unlike names passed to
        // getChatEnded, it does not go through getNameOrDefault.
        String string = this.resources.getString(R.string.hs_beacon_notification_default_users_name);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ation_default_users_name)");
        return string;
    }

    public final String getNotificationChannelName() {
        String string = this.resources.getString(R.string.hs_beacon_notification_channel_name);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…otification_channel_name)");
        return string;
    }

    public final String getMessageLabel() {
        // Shares its English default with getHowCanWeHelpText but reads a different resource and
        // label, so the two can differ once resources or labels are set.
        return resolveString(this.labels.getMessageLabel(), R.string.hs_beacon_message, "How can we help?");
    }

    public final String getEscalationTalkText() {
        return resolveString(this.labels.getEscalationTalkText(), R.string.hs_beacon_escalation_talk_text, "Talk with a friendly member of our support team");
    }

    public final String getCustomFieldSelectOptionText() {
        // Reads the same resource as customFieldHint. The only difference is that this getter
        // checks the result for null and customFieldHint does not.
        String string = this.resources.getString(R.string.hs_beacon_customfield_select_option);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ustomfield_select_option)");
        return string;
    }

    public final String getChatEndCalloutHeading() {
        // A non-blank hs_beacon_chat_end_chat_header_success resource is returned as is, and the
        // configured heading is then ignored. The heading is used only when that resource is blank
        // or missing.
        return resolveString(this.labels.getChatEndCalloutHeading(), R.string.hs_beacon_chat_end_chat_header_success, "All done!");
    }

    public final String getArticleNotFoundGoBackText() {
        String string = this.resources.getString(R.string.hs_beacon_error_article_not_found_go_back);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…rticle_not_found_go_back)");
        return string;
    }

    public final String getChatDownloadErrorText() {
        String string = this.resources.getString(R.string.hs_beacon_chat_download_error);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…acon_chat_download_error)");
        return string;
    }

    public final String getMessageConfirmationText() {
        return resolveString(this.labels.getMessageConfirmationText(), R.string.hs_beacon_estimated_usually_response, "You'll receive an email reply within a few hours.");
    }

    public final String getEscalationWhatNextText() {
        return resolveString(this.labels.getEscalationWhatNext(), R.string.hs_beacon_escalation_whats_next, "What next?");
    }

    public final String getConfirmEmailToViewConversations() {
        String string = this.resources.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ss_to_view_conversations)");
        return string;
    }

    /** The name shown when the customer ended the chat. */
    public final String endedByUser() {
        // Returned straight from getString, without the non-null check that the get-prefixed
        // getters add.
        return this.resources.getString(R.string.hs_beacon_chat_ended_by_user);
    }

    public final String getMaxAttachmentsReachedText() {
        String string = this.resources.getString(R.string.hs_beacon_chat_max_attachments_reached);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_max_attachments_reached)");
        return string;
    }

    public final String getDocsArticleErrorText() {
        // Resolved in the same three steps as the other label getters. The long English default is
        // reached only when both the resource and the configured text are blank or missing.
        return resolveString(this.labels.getDocsArticleErrorText(), R.string.hs_beacon_error_article, "There was a problem retrieving this article. Please double-check your internet connection and try again.");
    }

    public final String getChatEndWaitingMessage() {
        return resolveString(this.labels.getChatEndWaitingCustomerMessage(), R.string.hs_beacon_chat_end_waiting_message, "Your question has been added to our email queue and we'll get back to you shortly.");
    }

    public final String getCustomFieldLeaveBlankText() {
        String string = this.resources.getString(R.string.hs_beacon_customfield_dropdown_leave_blank);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…eld_dropdown_leave_blank)");
        return string;
    }

    public final String getDocsSearchEmptyText() {
        // Uses the same hs_beacon_nothing_found resource as getNothingFoundText. While that
        // resource is non-blank, both getters return the same text despite their different labels
        // and defaults.
        return resolveString(this.labels.getDocsSearchEmptyText(), R.string.hs_beacon_nothing_found, "We couldn't find any articles that match your search.");
    }

    public final String getLoadingMoreErrorText() {
        String string = this.resources.getString(R.string.hs_beacon_error_loading_more);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…eacon_error_loading_more)");
        return string;
    }

    public final String getWeAreOnItText() {
        // Label, resource and default all come from the "we are on it" family, so a configured
        // text replaces only the step it belongs to in resolveString.
        return resolveString(this.labels.getWeAreOnIt(), R.string.hs_beacon_we_are_on_it, "We're on it!");
    }

    public final String getTooManyFilesError() {
        // Resource-only error for attaching too many files; the max-attachments text from
        // getMaxAttachmentsReachedText is a separate chat resource.
        String string = this.resources.getString(R.string.hs_beacon_message_error_too_many_files);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…age_error_too_many_files)");
        return string;
    }

    public final String getJustNowText() {
        // Configured as getJustNow in the labels object, but still shown only when the
        // hs_beacon_just_now resource is blank or missing.
        return resolveString(this.labels.getJustNow(), R.string.hs_beacon_just_now, "Just Now");
    }

    public final String getImageAttachmentDownloadingText() {
        String string = this.resources.getString(R.string.hs_beacon_chat_downloading_image_attachment);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…loading_image_attachment)");
        return string;
    }

    public final String getNameLabel() {
        return resolveString(this.labels.getNameLabel(), R.string.hs_beacon_name, "Name");
    }

    public final String getInvalidExtensionError(String ext) {
        Intrinsics.checkNotNullParameter(ext, "ext");
        // The extension is passed as the resource's format argument. This is the chat variant;
        // getInvalidAttachmentExtensionError formats the same kind of value with the message
        // resource.
        String string = this.resources.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, ext);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…lid_extension_error, ext)");
        return string;
    }

    public final String getDocsSearchErrorText() {
        return resolveString(this.labels.getDocsSearchErrorText(), R.string.hs_beacon_error_article_search, "There was a problem retrieving articles. Please double-check your internet connection and try again.");
    }

    public final String getEscalationTalkTitle() {
        return resolveString(this.labels.getEscalationTalkTitle(), R.string.hs_beacon_escalation_talk_title, "Talk to us");
    }

    public final String getShowMoreConversationText() {
        // Resource-only label for showing more conversations; there is no configured override.
        String string = this.resources.getString(R.string.hs_beacon_conversation_show_more);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…n_conversation_show_more)");
        return string;
    }

    public final String getGetInTouchLabel() {
        // Resolved through the usual fallback; the default "Get in touch" is returned only if the
        // resource and the label are both blank or missing.
        return resolveString(this.labels.getGetInTouch(), R.string.hs_beacon_get_in_touch, "Get in touch");
    }

    public final String getWereHereToHelpText() {
        return resolveString(this.labels.getWereHereToHelp(), R.string.hs_beacon_were_here_to_help, "Start a conversation");
    }

    public final String getAttachmentImageDownloadText() {
        String string = this.resources.getString(R.string.hs_beacon_chat_attachment_image_download);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ttachment_image_download)");
        return string;
    }

    public final String getRelatedArticles() {
        return resolveString(this.labels.getRelatedArticles(), R.string.hs_beacon_related_articles, "Related Articles");
    }

    public final String getChatRatingCommentsHint() {
        return resolveString(this.labels.getChatRatingCommentsPlaceholder(), R.string.hs_beacon_chat_rating_comments_placeholder, "Any additional feedback?");
    }

    public final String getAnswersLabel() {
        return resolveString(this.labels.getAnswer(), R.string.hs_beacon_answers, "Answers");
    }

    public final String getYou() {
        // Used for the customer's own side of a conversation; the label, resource and default all
        // resolve to the text "You" unless configured otherwise.
        return resolveString(this.labels.getYou(), R.string.hs_beacon_you, "You");
    }

    public final String getChatHeadingSublabel() {
        String sublabel = this.labels.getChatHeadingSublabel();
        // Skips the resource step that resolveString has: a non-blank configured sublabel wins,
        // otherwise the fixed English text is returned, so no localized resource applies here.
        return (sublabel == null || StringsKt.isBlank(sublabel)) ? "We’ll be with you soon" : sublabel;
    }

    public final String getEscalationSearchTitle() {
        return resolveString(this.labels.getEscalationSearchTitle(), R.string.hs_beacon_escalation_search_title, "Keep searching");
    }

    public final String getWaitingForAnswerText() {
        return resolveString(this.labels.getWaitingForAnAnswer(), R.string.hs_beacon_waiting_answer, "Waiting for an answer");
    }

    public final String getMessageButtonLabel() {
        return resolveString(this.labels.getMessageButtonLabel(), R.string.hs_beacon_message_button, "Message");
    }

    public final String getReplySentText() {
        // Resource-only confirmation text after sending a reply, separate from replySendLabel,
        // which labels the send action.
        String string = this.resources.getString(R.string.hs_beacon_reply_sent);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.hs_beacon_reply_sent)");
        return string;
    }

    public final String getChatEmailHint() {
        String string = this.resources.getString(R.string.hs_beacon_chat_email_hint);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…s_beacon_chat_email_hint)");
        return string;
    }

    public final String getEmailAddressLabel() {
        // The label comes from the labels object's getEmailLabel and is checked for blankness
        // only; resolveString never trims it.
        return resolveString(this.labels.getEmailLabel(), R.string.hs_beacon_email_address, "Email address");
    }

    public final String getTryAgainLabel() {
        return resolveString(this.labels.getTryAgain(), R.string.hs_beacon_try_again, "Try again");
    }

    public final String getErrorMessage(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Order matters here. SocketTimeoutException is itself an IOException, so testing
        // IOException first would report timeouts as network errors. Example: a
        // SocketTimeoutException selects hs_beacon_error_timeout, a plain IOException selects
        // hs_beacon_error_network, a ServerException not caught by the earlier tests selects
        // hs_beacon_error_server, and any other Throwable selects hs_beacon_error_unknown.
        String string = this.resources.getString((exception instanceof SocketTimeoutException) ? R.string.hs_beacon_error_timeout : exception instanceof IOException ? R.string.hs_beacon_error_network : exception instanceof ServerException ? R.string.hs_beacon_error_server : R.string.hs_beacon_error_unknown);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(\n   …r_unknown\n        }\n    )");
        return string;
    }

    public final String getChatMessageFailedText() {
        // Resource-only text for a chat message that failed to send, usually shown together with
        // getTapToRetryText.
        String string = this.resources.getString(R.string.hs_beacon_chat_message_failed);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…acon_chat_message_failed)");
        return string;
    }

    public final String getEndChatLabel() {
        return resolveString(this.labels.getEndChat(), R.string.hs_beacon_chat_end, "End chat");
    }

    public final String getNoArticlesFoundText() {
        // The label is read from getCantFindAnswer even though this getter is named for a
        // no-articles result; only the label name differs, and resolution is the same.
        return resolveString(this.labels.getCantFindAnswer(), R.string.hs_beacon_cant_find_any_articles, "We couldn't find any articles that match your question. Try searching a broader term or Get in Touch");
    }

    public final String getTapToRetryText() {
        String string = this.resources.getString(R.string.hs_beacon_chat_tap_to_retry);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…beacon_chat_tap_to_retry)");
        return string;
    }

    public final String getPreviousMessagesLabel() {
        return resolveString(this.labels.getPreviousMessages(), R.string.hs_beacon_previous_messages, "Previous messages");
    }

    public final String getMinimizeChatLabel() {
        return resolveString(this.labels.getBeaconButtonChatMinimize(), R.string.hs_beacon_chat_minimize, "Minimize chat");
    }

    public final String getInvalidAttachmentExtensionError(String ext) {
        Intrinsics.checkNotNullParameter(ext, "ext");
        // Message-form variant of the invalid-extension error. The extension fills the format
        // argument of a different resource than the one getInvalidExtensionError uses.
        String string = this.resources.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ttachment_extension, ext)");
        return string;
    }

    public final String getChatHeadingTitle() {
        // Chat screen title. A non-blank hs_beacon_chat_heading resource overrides any configured
        // heading title.
        return resolveString(this.labels.getChatHeadingTitle(), R.string.hs_beacon_chat_heading, "Chat with our team");
    }

    public final String getEndChatDialogHeader() {
        // Resource-only header of the end-chat confirmation dialog, separate from getEndChatLabel,
        // which can be overridden by a label.
        String string = this.resources.getString(R.string.hs_beacon_chat_end_chat_dialog_header);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…t_end_chat_dialog_header)");
        return string;
    }

    public final String getViewConversationLabel() {
        String string = this.resources.getString(R.string.hs_beacon_chat_view_conversation);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…n_chat_view_conversation)");
        return string;
    }

    public final String getChatEndedTitle() {
        String string = this.resources.getString(R.string.hs_beacon_chat_ended_title);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_beacon_chat_ended_title)");
        return string;
    }

    public final String getChatEndCalloutLink() {
        // The link text shown under the chat-end callout; it resolves independently of the callout
        // heading and message.
        return resolveString(this.labels.getChatEndCalloutLink(), R.string.hs_beacon_chat_end_call_out_link, "Return home");
    }

    public final String getChatRatingSkipLabel() {
        // Resource-only skip action for the chat rating, unlike getChatRatingButtonLabel, which
        // can be overridden by a configured label.
        String string = this.resources.getString(R.string.hs_beacon_chat_rating_button_skip);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_chat_rating_button_skip)");
        return string;
    }

    public final String getTryBroaderTermText() {
        // The default ends in "or", so it leaves room for following text; resolveString returns it
        // unchanged because it never trims or joins.
        return resolveString(this.labels.getTryBroaderTerm(), R.string.hs_beacon_article_search_empty_try_broader_term, "Try searching a broader term, or");
    }

    public final String getContinueToText() {
        String string = this.resources.getString(R.string.hs_beacon_continue_to);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ng.hs_beacon_continue_to)");
        return string;
    }

    public final String getDiscardText() {
        String string = this.resources.getString(R.string.hs_beacon_discard);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.hs_beacon_discard)");
        return string;
    }

    public final String getChatBotEmailPrompt() {
        // The chatbot prompt for the email address, resolved resource first, then the configured
        // chatbotPromptEmail, then the English default.
        return resolveString(this.labels.getChatbotPromptEmail(), R.string.hs_beacon_chat_bot_email_prompt, "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages.");
    }

    public final String getInactivityNotificationTitle() {
        // Resource-only title for the chat inactivity notification, distinct from
        // getChatBotInactivityPrompt, which is the in-chat message.
        String string = this.resources.getString(R.string.hs_beacon_chat_notification_inactivity_title);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ication_inactivity_title)");
        return string;
    }

    public final String getChatEndUnassignedMessage() {
        return resolveString(this.labels.getChatEndUnassignedCalloutMessage(), R.string.hs_beacon_chat_end_chat_description_unassigned, "It looks like nobody made it to your chat. We\\'ll send you an email response as soon as possible.");
    }

    public final String getChatNotificationChannelId() {
        // Id of the chat notification channel, paired with getChatChannelName. It is kept apart
        // from getNotificationChannelId so the two channels can be configured separately.
        String string = this.resources.getString(R.string.hs_beacon_chat_notification_channel_id);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_notification_channel_id)");
        return string;
    }

    public final String getChatBotConfirmationMessage() {
        return resolveString(this.labels.getChatbotConfirmationMessage(), R.string.hs_beacon_chat_bot_confirm_message, "Thanks! Someone from our team will jump into the chat soon.");
    }

    public final String getEscalationFeedbackQuestion() {
        return resolveString(this.labels.getEscalationQuestionFeedback(), R.string.hs_beacon_escalation_question_feedback, "Did this answer your question?");
    }

    public final String getResponseTimeText() {
        return resolveString(this.labels.getResponseTime(), R.string.hs_beacon_respond_within_hours, "We usually respond in a few hours");
    }

    public final String getWhatMethodWorksText() {
        return resolveString(this.labels.getWhatMethodWorks(), R.string.hs_beacon_what_method_works, "What channel do you prefer?");
    }

    public final String getOpenActivityNotFoundError() {
        // Resource-only error for when no activity was found to open something;
        // getOpenUnknownError covers other failures to open.
        String string = this.resources.getString(R.string.hs_beacon_error_open_activity_not_found);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_open_activity_not_found)");
        return string;
    }

    public final String getSuggestedForYouText() {
        return resolveString(this.labels.getSuggestedForYou(), R.string.hs_beacon_suggested_for_you, "Instant Answers");
    }

    public final String getOpenUnknownError() {
        String string = this.resources.getString(R.string.hs_beacon_error_open_unknown);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…eacon_error_open_unknown)");
        return string;
    }

    public final String newMessageSendLabel() {
        // This getter and replySendLabel return getString directly, with no non-null check on the
        // result.
        return this.resources.getString(R.string.hs_beacon_message_send);
    }

    public final String replySendLabel() {
        return this.resources.getString(R.string.hs_beacon_reply_send);
    }

    public final String requiredLabel(String fieldName) {
        // fieldName goes into the format arguments without a null check, unlike
        // getRequiredCustomFieldMessage, which checks its argument and also reads a different
        // resource.
        return this.resources.getString(R.string.hs_beacon_custom_field_required_label, fieldName);
    }

    public final String titleFor(int count) {
        // count is boxed into the format arguments of hs_beacon_attachments_title; how the number
        // appears depends on that resource.
        return this.resources.getString(R.string.hs_beacon_attachments_title, count);
    }

    public final String missingFieldError() {
        return this.resources.getString(R.string.hs_beacon_missing_field_error);
    }

    public final String customFieldHint() {
        // Same resource as getCustomFieldSelectOptionText, returned without the non-null check.
        return this.resources.getString(R.string.hs_beacon_customfield_select_option);
    }

    public final String getSendMessageTitle() {
        return resolveString(this.labels.getSendAMessage(), R.string.hs_beacon_send_a_message_title, "Send a message");
    }

    public final String getAddReplyLabel() {
        return resolveString(this.labels.getAddReply(), R.string.hs_beacon_reply, "Add a reply");
    }

    public final String getHowCanWeHelpText() {
        // Shares its default text with getMessageLabel but resolves from its own label and
        // resource.
        return resolveString(this.labels.getHowCanWeHelp(), R.string.hs_beacon_what_help_with, "How can we help?");
    }

    public final String getChatBotInactivityPrompt() {
        return resolveString(this.labels.getChatbotInactivityPrompt(), R.string.hs_beacon_chat_bot_inactivity_prompt, "Since the chat has gone idle, I'll end this chat in a few minutes.");
    }

    public final String getLastUpdatedText() {
        // The default keeps its trailing space because resolveString only tests for blankness and
        // never trims. A configured label or resource is returned exactly as written too.
        return resolveString(this.labels.getLastUpdated(), R.string.hs_beacon_last_updated, "Last updated ");
    }

    public final String getChatEndUnassignedHeading() {
        return resolveString(this.labels.getChatEndUnassignedCalloutHeading(), R.string.hs_beacon_chat_end_chat_unassigned_header, "Sorry about that");
    }

    public final String getViewAndUpdateMessageText() {
        return resolveString(this.labels.getViewAndUpdateMessage(), R.string.hs_beacon_view_and_update, "You can view and update your message in");
    }

    public final String getChatBotName() {
        // The chatbot's display name. A non-blank hs_beacon_chat_bot_name resource overrides a
        // configured chatbot name, so configuring the name alone changes nothing while that
        // resource has text.
        return resolveString(this.labels.getChatbotName(), R.string.hs_beacon_chat_bot_name, "Help Bot");
    }

    public final String getAskLabel() {
        return resolveString(this.labels.getAsk(), R.string.hs_beacon_ask, "Ask");
    }

    public final String getChatRatingButtonLabel() {
        return resolveString(this.labels.getChatRatingButton(), R.string.hs_beacon_chat_rating_button, "Submit");
    }

    public final String getAttachmentUploadErrorText() {
        String string = this.resources.getString(R.string.hs_beacon_chat_attachment_upload_error);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_attachment_upload_error)");
        return string;
    }

    public final String getChatBotGenericErrorMessage() {
        return resolveString(this.labels.getChatbotGenericErrorMessage(), R.string.hs_beacon_chat_bot_generic_error, "Something went wrong sending your message, please try again in a few minutes.");
    }

    public final String getAddYourMessageHint() {
        return resolveString(this.labels.getAddYourMessageHere(), R.string.hs_beacon_add_your_message_here, "Add your message here...");
    }

    public final String getAttachmentSizeErrorText() {
        // The 10MB figure appears only in the default text; nothing in this class checks
        // attachment sizes.
        return resolveString(this.labels.getAttachmentSizeErrorText(), R.string.hs_beacon_message_error_attachment_too_large, "Attachments may be no larger than 10MB");
    }

    public final String getChatButtonLabel() {
        return resolveString(this.labels.getChatButtonLabel(), R.string.hs_beacon_chat_button, "Chat");
    }

    public final String getChatConnectedText(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Unlike getChatEnded, a null name is rejected here, and a blank name is passed to
        // formatName as it is, not replaced through getNameOrDefault.
        return resolveString(StringExtensionsKt.formatName(this.labels.getChatConnected(), name), R.string.hs_beacon_chat_connected, StringExtensionsKt.formatName("Connected to {{ name }}", name));
    }

    public final String getChatBotGreeting() {
        // The chatbot greeting, resolved resource first, then the configured chatbotGreet, then
        // the fixed English text.
        return resolveString(this.labels.getChatbotGreet(), R.string.hs_beacon_chat_bot_greet, "Hi there! You can begin by asking your question below. Someone will be with you shortly.");
    }

    public final String getAddAttachmentLabel() {
        return resolveString(this.labels.getAttachAFile(), R.string.hs_beacon_add_attachment, "Attach a file");
    }

    public final String getChatEndCalloutMessage() {
        return resolveString(this.labels.getChatEndCalloutMessage(), R.string.hs_beacon_chat_end_chat_description_success, "A copy of this conversation will land in your inbox shortly");
    }

    public final String getSubjectLabel() {
        return resolveString(this.labels.getSubjectLabel(), R.string.hs_beacon_subject, "Subject");
    }

    public final String getConfigErrorText() {
        String string = this.resources.getString(R.string.hs_beacon_error_config);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…g.hs_beacon_error_config)");
        return string;
    }

    public final String getRequiredCustomFieldMessage(String fieldName) {
        Intrinsics.checkNotNullParameter(fieldName, "fieldName");
        // fieldName must be non-null. It fills the format argument of
        // hs_beacon_custom_fields_required, not the resource that requiredLabel uses.
        String string = this.resources.getString(R.string.hs_beacon_custom_fields_required, fieldName);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…elds_required, fieldName)");
        return string;
    }

    public final String getDownloadingAttachmentWaitText(String filename) {
        Intrinsics.checkNotNullParameter(filename, "filename");
        // filename must be non-null and is passed as the only format argument of the please-wait
        // resource.
        String string = this.resources.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ng_please_wait, filename)");
        return string;
    }

    public final String getChatBotAgentDisconnectedMessage(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Like getChatConnectedText, this requires a non-null name and does not replace a blank
        // one. Both the configured message and the long English template are formatted with it
        // before resolution.
        return resolveString(StringExtensionsKt.formatName(this.labels.getChatbotAgentDisconnectedMessage(), name), R.string.hs_beacon_chat_bot_agent_disconnected_message, StringExtensionsKt.formatName("{{ name }} has disconnected from the chat. It’s possible they lost their internet connection, so I’m looking for someone else to take over. Sorry for the delay!", name));
    }

    public final String getUploadingAttachmentError(String filename) {
        Intrinsics.checkNotNullParameter(filename, "filename");
        // filename must be non-null and fills the uploading-error resource; the downloading
        // counterpart is getDownloadingAttachmentError.
        String string = this.resources.getString(R.string.hs_beacon_message_error_uploading_attachment, filename);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ing_attachment, filename)");
        return string;
    }

    public final String getConfigErrorTitle() {
        // Resource-only title paired with getConfigErrorText for configuration errors.
        String string = this.resources.getString(R.string.hs_beacon_error_config_title);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…eacon_error_config_title)");
        return string;
    }

    public final String getNoTimeToWaitMessage() {
        return resolveString(this.labels.getNoTimeToWaitAround(), R.string.hs_beacon_no_time_to_wait_around, "No time to wait around? We usually respond within a few hours");
    }

    public final String getChatRatingLabel(String name) {
        // Like getChatEnded, a null or blank name is replaced through getNameOrDefault first.
        // Example: passing null turns the template into a question about the missing-agent name.
        String nameOrDefault = getNameOrDefault(name);
        return resolveString(StringExtensionsKt.formatName(this.labels.getChatRatingLabel(), nameOrDefault), R.string.hs_beacon_chat_rating_label, StringExtensionsKt.formatName("How was your chat with {{ name }}?", nameOrDefault));
    }

    public final String getNoPreviousMessagesError() {
        String string = this.resources.getString(R.string.hs_beacon_message_error_no_previous_messages_found);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_previous_messages_found)");
        return string;
    }

    public final String getArticleNotFoundError() {
        String string = this.resources.getString(R.string.hs_beacon_error_article_not_found);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_error_article_not_found)");
        return string;
    }

    public final String getReceivedText() {
        // Trailing space kept as in getLastUpdatedText; resolveString returns every candidate
        // untrimmed.
        return resolveString(this.labels.getReceived(), R.string.hs_beacon_received, "Received. ");
    }

    public final String getSearchLabel() {
        return resolveString(this.labels.getSearchLabel(), R.string.hs_beacon_search, "Search");
    }

    public final String getImageAttachmentDownloadFailedText() {
        String string = this.resources.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…_image_attachment_failed)");
        return string;
    }

    public final String getArticleErrorTitle() {
        String string = this.resources.getString(R.string.hs_beacon_error_article_error_title);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…rror_article_error_title)");
        return string;
    }

    public final String getEscalationSearchText() {
        return resolveString(this.labels.getEscalationSearchText(), R.string.hs_beacon_escalation_search_text, "Browse our help docs for an answer to your question");
    }

    public final String getEscalationThanksFeedback() {
        return resolveString(this.labels.getEscalationThanksFeedback(), R.string.hs_beacon_escalation_thanks_feedback, "Thanks for the feedback");
    }

    public final String getEmailValidationText() {
        // Only supplies the validation message text; nothing in this class checks whether an email
        // address is valid.
        return resolveString(this.labels.getEmailValidationLabel(), R.string.hs_beacon_email_not_valid, "Please use a valid email address");
    }

    public final String getAttachmentErrorText() {
        return resolveString(this.labels.getAttachmentErrorText(), R.string.hs_beacon_sorry_attachment_failed, "There was a problem uploading your attachment. Please try again in a moment.");
    }

    public final String getContinueWritingText() {
        return resolveString(this.labels.getContinueEditing(), R.string.hs_beacon_continue_writing, "Continue writing\u2026");
    }

    public final String getChatButtonDescription() {
        return resolveString(this.labels.getChatButtonDescription(), R.string.hs_beacon_chat_button_description, "Talk to our team in real-time");
    }

    public final String getNothingFoundText() {
        // Same resource as getDocsSearchEmptyText, so its short default shows only when that
        // shared resource is blank or missing and no label is set.
        return resolveString(this.labels.getNothingFound(), R.string.hs_beacon_nothing_found, "Hmm\u2026");
    }

    // A non-blank string resource wins over the configured label; the default is used when both are blank.
    public final String resolveString(String value, int resId, String defaultValue) {
        // Starts as null so that a missing resource id leaves it null and resolution moves on to
        // the label check.
        String stringValue = null;
        try {
            // Only Resources.NotFoundException is caught, so an unknown id becomes a fallback
            // instead of a crash. Any other exception from getString still propagates.
            stringValue = this.resources.getString(resId);
        } catch (Resources.NotFoundException unused) {
        }
        // Trace: a resource of "" with the label "Find" gives "Find"; a missing resource with a
        // null label gives defaultValue; a resource of "Search" gives "Search" whatever the label
        // says.
        if (stringValue == null || StringsKt.isBlank(stringValue)) {
            if (value == null || StringsKt.isBlank(value)) {
                return defaultValue;
            }
            return value;
        }
        return stringValue;
    }

    public final String getDownloadingAttachmentError(String filename) {
        Intrinsics.checkNotNullParameter(filename, "filename");
        // filename must be non-null and is the format argument of the downloading-error resource;
        // the result is checked for null like the other get-prefixed getters.
        String string = this.resources.getString(R.string.hs_beacon_message_error_downloading_attachment, filename);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.st…ing_attachment, filename)");
        return string;
    }
}
