/*
 * Binds a text chat message into a chat row in three steps: the body or a typing indicator, then
 * the author's name and avatar, then the bubble shape. A typing event swaps the text for looping
 * animated dots; any other event clears the dots and shows the body linkified with clickable
 * links. System authors get their display name and initials, while other authors get a hidden name
 * and a photo-or-initials avatar. The bubble step either keeps the avatar visible with a reset
 * margin or lets the base class choose between middle and initial bubbles from the neighbours'
 * authors.
 */
package app.chat.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.chat3.AuthorUi;
import app.chat3.ChatMessageUi;
import app.textinput.ViewVisibilityKt;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.internal.chat.extensions.ChatViewExtensionsKt;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.android.extensions.LayoutContainer;

public final class ChatMessageViewHolder extends BaseChatViewHolder<ChatMessageUi> implements LayoutContainer {
    /**
     * Map from view id to child view, created on first lookup.
     */
    public HashMap findViewCache;
    public final View containerView;

    @Override
    public View getContainerView() {
        return this.containerView;
    }

    public ChatMessageViewHolder(View containerView) {
        super(containerView);
        Intrinsics.checkNotNullParameter(containerView, "containerView");
        this.containerView = containerView;
    }

    @Override
    public void bind(final ChatMessageUi event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Only the typing type shows the indicator; every other type shows the body text.
        if (event.getMessageType() == ChatEventType.isTypingMessage) {
            showTypingIndicator();
        } else {
            showMessage(event.getBody());
        }
        // The author step runs after the content step, and bindBubbleLayout runs last because its
        // middle-bubble path hides the author name and avatar that bindAuthor may just have shown.
        bindAuthor(event.getMessageAuthor());
        bindBubbleLayout(event);
    }

    /**
     * Hides the message text and shows the dots view with the looping loading-dots drawable;
     * showMessage reverses each of these steps.
     */
    public final void showTypingIndicator() {
        AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemMessage);
        Intrinsics.checkNotNullExpressionValue(appCompatTextView, "chatItemMessage");
        ViewVisibilityKt.hide(appCompatTextView);
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemLoadingDots);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemLoadingDots");
        ViewVisibilityKt.show(imageView);
        ImageView imageView2 = (ImageView) findCachedViewById(R.id.chatItemLoadingDots);
        Intrinsics.checkNotNullExpressionValue(imageView2, "chatItemLoadingDots");
        ChatViewExtensionsKt.applyLoopingAnimatedVectorDrawable(imageView2, R.drawable.hs_beacon_loading_dots);
    }

    public final void showMessage(String message) {
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemLoadingDots);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemLoadingDots");
        // Dropping the drawable matters for recycled rows: without it, a row that showed the
        // typing indicator would keep its looping dots drawable after it turns into a message.
        imageView.setImageDrawable(null);
        ViewVisibilityKt.hide(imageView);
        AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemMessage);
        Intrinsics.checkNotNullExpressionValue(appCompatTextView, "chatItemMessage");
        ViewVisibilityKt.show(appCompatTextView);
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) findCachedViewById(R.id.chatItemMessage);
        Intrinsics.checkNotNullExpressionValue(appCompatTextView2, "chatItemMessage");
        // The body is linkified, and the LinkMovementMethod set next is what makes those link
        // spans respond to taps.
        appCompatTextView2.setText(StringExtensionsKt.linkifyWithoutFromHtml(message));
        AppCompatTextView appCompatTextView3 = (AppCompatTextView) findCachedViewById(R.id.chatItemMessage);
        Intrinsics.checkNotNullExpressionValue(appCompatTextView3, "chatItemMessage");
        appCompatTextView3.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void bindAuthor(AuthorUi authorUi) {
        // Only system authors get a visible name; for other authors the name view is hidden and
        // the avatar shows their photo or initials.
        if (authorUi.isSystem()) {
            renderAuthor(authorUi);
        } else {
            AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
            Intrinsics.checkNotNullExpressionValue(appCompatTextView, "chatItemAuthorName");
            ViewVisibilityKt.hide(appCompatTextView);
            ((AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar)).renderAvatarOrInitials(authorUi.getInitialsOrDefault(), authorUi.getPhoto());
        }
    }

    public final void renderAuthor(AuthorUi authorUi) {
        CharSequence displayName = authorUi.getDisplayName();
        // A null or zero-length display name hides the name view; in both cases the avatar still
        // gets the initials.
        boolean isNullOrEmpty = displayName == null || displayName.length() == 0;
        if (isNullOrEmpty) {
            AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
            Intrinsics.checkNotNullExpressionValue(appCompatTextView, "chatItemAuthorName");
            ViewVisibilityKt.hide(appCompatTextView);
        } else {
            AppCompatTextView appCompatTextView2 = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
            Intrinsics.checkNotNullExpressionValue(appCompatTextView2, "chatItemAuthorName");
            ViewVisibilityKt.show(appCompatTextView2);
            AppCompatTextView appCompatTextView3 = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
            Intrinsics.checkNotNullExpressionValue(appCompatTextView3, "chatItemAuthorName");
            appCompatTextView3.setText(authorUi.getDisplayName());
        }
        ((AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar)).renderInitials(authorUi.getInitialsOrDefault());
    }

    public final void bindBubbleLayout(final ChatMessageUi event) {
        // This branch shows the avatar, sets the margin given by the second setMargins argument to
        // 0 and returns early, so neither the bubble background nor the author name is touched
        // here.
        if (event.isPreviousLineItem()) {
            AvatarView avatarView = (AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar);
            Intrinsics.checkNotNullExpressionValue(avatarView, "chatItemAuthorAvatar");
            ViewVisibilityKt.show(avatarView);
            RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            Intrinsics.checkNotNullExpressionValue(relativeLayout, "chatItemRootContainer");
            ViewVisibilityKt.setMargins(relativeLayout, null, 0, null, null);
            return;
        }
        RelativeLayout relativeLayout2 = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
        Intrinsics.checkNotNullExpressionValue(relativeLayout2, "chatItemRootContainer");
        // The first callback applies the middle bubble and the second the initial bubble; both
        // read hasNextSameAuthor to decide whether the bubble continues into the next message.
        setupViewDependingOnPreviousMessage(relativeLayout2, event.hasPreviousSameAuthor(), new Function0<Unit>() {
            @Override
            public Unit invoke() {
                ChatMessageViewHolder.this.applyMiddleBubble(event.hasNextSameAuthor());
                return Unit.INSTANCE;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                ChatMessageViewHolder.this.applyInitialBubble(event.hasNextSameAuthor());
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Hides the author name and makes the avatar invisible, then picks the background: a next
     * message by the same author gives the middle bubble, otherwise the normal bubble.
     */
    public final void applyMiddleBubble(boolean nextMessageEqualsAuthor) {
        FrameLayout frameLayout;
        Context context;
        int i;
        AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
        Intrinsics.checkNotNullExpressionValue(appCompatTextView, "chatItemAuthorName");
        ViewVisibilityKt.hide(appCompatTextView);
        AvatarView avatarView = (AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar);
        Intrinsics.checkNotNullExpressionValue(avatarView, "chatItemAuthorAvatar");
        ViewVisibilityKt.makeInvisible(avatarView);
        if (nextMessageEqualsAuthor) {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            Intrinsics.checkNotNullExpressionValue(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            Intrinsics.checkNotNullExpressionValue(relativeLayout, "chatItemRootContainer");
            context = relativeLayout.getContext();
            i = R.drawable.hs_beacon_agent_chat_middle_bubble_bg;
        } else {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            Intrinsics.checkNotNullExpressionValue(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout2 = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            Intrinsics.checkNotNullExpressionValue(relativeLayout2, "chatItemRootContainer");
            context = relativeLayout2.getContext();
            i = R.drawable.hs_beacon_agent_chat_normal_bubble_bg;
        }
        frameLayout.setBackground(ContextCompat.getDrawable(context, i));
    }

    /**
     * Counterpart of applyMiddleBubble for a message that starts a run: true gives the initial
     * bubble, false the normal bubble, and the avatar is shown afterwards.
     */
    public final void applyInitialBubble(boolean nextMessageEqualsAuthor) {
        FrameLayout frameLayout;
        Context context;
        int i;
        if (nextMessageEqualsAuthor) {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            Intrinsics.checkNotNullExpressionValue(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            Intrinsics.checkNotNullExpressionValue(relativeLayout, "chatItemRootContainer");
            context = relativeLayout.getContext();
            i = R.drawable.hs_beacon_agent_chat_initial_bubble_bg;
        } else {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            Intrinsics.checkNotNullExpressionValue(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout2 = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            Intrinsics.checkNotNullExpressionValue(relativeLayout2, "chatItemRootContainer");
            context = relativeLayout2.getContext();
            i = R.drawable.hs_beacon_agent_chat_normal_bubble_bg;
        }
        frameLayout.setBackground(ContextCompat.getDrawable(context, i));
        AvatarView avatarView = (AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar);
        Intrinsics.checkNotNullExpressionValue(avatarView, "chatItemAuthorAvatar");
        ViewVisibilityKt.show(avatarView);
    }

    /**
     * Despite its name, clears the dots' drawable and hides the view, the same two steps
     * showMessage takes before showing the text.
     */
    public final void animateLoadingDots() {
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemLoadingDots);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemLoadingDots");
        imageView.setImageDrawable(null);
        ViewVisibilityKt.hide(imageView);
    }

    // Looks up child views of the container once and caches them by id
    public View findCachedViewById(int i) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        // A null entry counts as a miss, so an id absent from the layout is looked up again on
        // every call.
        View view = (View) this.findViewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View containerView2 = getContainerView();
        if (containerView2 == null) {
            return null;
        }
        View findViewById = containerView2.findViewById(i);
        this.findViewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }
}
