package app.chat.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.chat3.AuthorUi;
import app.chat3.ChatMessageUi;
import app.textinput.ImageViewKt;
import app.textinput.ViewVisibilityKt;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.internal.presentation.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Unit;

/**
 * Renders a text message or a typing indicator, together with the author name/avatar and the
 * bubble background chosen from the neighbouring messages.
 */
public final class ChatMessageViewHolder extends BaseChatViewHolder<ChatMessageUi> implements ve.a_2 {
    public HashMap findViewCache;
    public final View containerView;

    @Override
    public View f() {
        return this.containerView;
    }

    public ChatMessageViewHolder(View containerView) {
        super(containerView);
        cc.q_2.e(containerView, "containerView");
        this.containerView = containerView;
    }

    @Override
    public void bind(final ChatMessageUi event) {
        cc.q_2.e(event, "event");
        // A typing event shows the animated dots instead of the body. The body is not read in that
        // case.
        if (event.getMessageType() == ChatEventType.isTypingMessage) {
            showTypingIndicator();
        } else {
            showMessage(event.getBody());
        }
        bindAuthor(event.getMessageAuthor());
        bindBubbleLayout(event);
    }

    public final void showTypingIndicator() {
        AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemMessage);
        cc.q_2.d(appCompatTextView, "chatItemMessage");
        ViewVisibilityKt.hide(appCompatTextView);
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemLoadingDots);
        cc.q_2.d(imageView, "chatItemLoadingDots");
        ViewVisibilityKt.show(imageView);
        ImageView imageView2 = (ImageView) findCachedViewById(R.id.chatItemLoadingDots);
        cc.q_2.d(imageView2, "chatItemLoadingDots");
        ImageViewKt.startVectorDrawableAnimation(imageView2, R.drawable.hs_beacon_loading_dots, true);
    }

    public final void showMessage(String message) {
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemLoadingDots);
        cc.q_2.d(imageView, "chatItemLoadingDots");
        // Stops any dots animation a previous typing bind on this holder may have started, before
        // the text is shown.
        ImageViewKt.stopVectorDrawableAnimation(imageView, true);
        AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemMessage);
        cc.q_2.d(appCompatTextView, "chatItemMessage");
        ViewVisibilityKt.show(appCompatTextView);
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) findCachedViewById(R.id.chatItemMessage);
        cc.q_2.d(appCompatTextView2, "chatItemMessage");
        appCompatTextView2.setText(StringExtensionsKt.linkifyWithoutFromHtml(message));
        AppCompatTextView appCompatTextView3 = (AppCompatTextView) findCachedViewById(R.id.chatItemMessage);
        cc.q_2.d(appCompatTextView3, "chatItemMessage");
        // LinkMovementMethod is needed for the link spans produced by linkifyWithoutFromHtml to
        // react to taps. Without it, links render but do nothing.
        appCompatTextView3.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * System authors get a visible name and initials only. Other authors have the name hidden and
     * get the photo, falling back to initials.
     */
    public final void bindAuthor(AuthorUi authorUi) {
        if (authorUi.isSystem()) {
            renderAuthor(authorUi);
        } else {
            AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
            cc.q_2.d(appCompatTextView, "chatItemAuthorName");
            ViewVisibilityKt.hide(appCompatTextView);
            ((AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar)).renderAvatarOrInitials(authorUi.getInitialsOrDefault(), authorUi.getPhoto());
        }
    }

    public final void renderAuthor(AuthorUi authorUi) {
        CharSequence displayName = authorUi.getDisplayName();
        // A null or empty display name hides the name view, so no blank label takes up space.
        boolean isNullOrEmpty = displayName == null || displayName.length() == 0;
        if (isNullOrEmpty) {
            AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
            cc.q_2.d(appCompatTextView, "chatItemAuthorName");
            ViewVisibilityKt.hide(appCompatTextView);
        } else {
            AppCompatTextView appCompatTextView2 = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
            cc.q_2.d(appCompatTextView2, "chatItemAuthorName");
            ViewVisibilityKt.show(appCompatTextView2);
            AppCompatTextView appCompatTextView3 = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
            cc.q_2.d(appCompatTextView3, "chatItemAuthorName");
            appCompatTextView3.setText(authorUi.getDisplayName());
        }
        ((AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar)).renderInitials(authorUi.getInitialsOrDefault());
    }

    public final void bindBubbleLayout(final ChatMessageUi event) {
        // When this is a previous line item, the avatar is shown, the root margins are updated,
        // and the method returns before any bubble background is chosen.
        if (event.isPreviousLineItem()) {
            AvatarView avatarView = (AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar);
            cc.q_2.d(avatarView, "chatItemAuthorAvatar");
            ViewVisibilityKt.show(avatarView);
            RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            cc.q_2.d(relativeLayout, "chatItemRootContainer");
            ViewVisibilityKt.updateMargins(relativeLayout, null, 0, null, null, 13, null);
            return;
        }
        RelativeLayout relativeLayout2 = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
        cc.q_2.d(relativeLayout2, "chatItemRootContainer");
        setupViewDependingOnPreviousMessage(relativeLayout2, event.hasPreviousSameAuthor(), new bc.a_2() {
            @Override
            public Object invoke() {
                ChatMessageViewHolder.this.applyMiddleBubble(event.hasNextSameAuthor());
                return Unit.INSTANCE;
            }
        }, new bc.a_2() {
            @Override
            public Object invoke() {
                ChatMessageViewHolder.this.applyInitialBubble(event.hasNextSameAuthor());
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Used for a message that continues the same author's run. The name is hidden and the avatar
     * made invisible. The middle background is used only if the run continues after this message;
     * otherwise the normal one.
     */
    public final void applyMiddleBubble(boolean nextMessageEqualsAuthor) {
        FrameLayout frameLayout;
        Context context;
        int i;
        AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemAuthorName);
        cc.q_2.d(appCompatTextView, "chatItemAuthorName");
        ViewVisibilityKt.hide(appCompatTextView);
        AvatarView avatarView = (AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar);
        cc.q_2.d(avatarView, "chatItemAuthorAvatar");
        ViewVisibilityKt.makeInvisible(avatarView);
        if (nextMessageEqualsAuthor) {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            cc.q_2.d(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            cc.q_2.d(relativeLayout, "chatItemRootContainer");
            // The drawable is resolved with the root container's context.
            context = relativeLayout.getContext();
            i = R.drawable.hs_beacon_agent_chat_middle_bubble_bg;
        } else {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            cc.q_2.d(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout2 = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            cc.q_2.d(relativeLayout2, "chatItemRootContainer");
            context = relativeLayout2.getContext();
            i = R.drawable.hs_beacon_agent_chat_normal_bubble_bg;
        }
        frameLayout.setBackground(b0.a_2.f(context, i));
    }

    /**
     * Starts an author's run. The initial background is used if the same author follows; otherwise
     * the normal one. The avatar is always shown.
     */
    public final void applyInitialBubble(boolean nextMessageEqualsAuthor) {
        FrameLayout frameLayout;
        Context context;
        int i;
        if (nextMessageEqualsAuthor) {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            cc.q_2.d(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            cc.q_2.d(relativeLayout, "chatItemRootContainer");
            context = relativeLayout.getContext();
            i = R.drawable.hs_beacon_agent_chat_initial_bubble_bg;
        } else {
            frameLayout = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
            cc.q_2.d(frameLayout, "chatItemBubble");
            RelativeLayout relativeLayout2 = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
            cc.q_2.d(relativeLayout2, "chatItemRootContainer");
            context = relativeLayout2.getContext();
            i = R.drawable.hs_beacon_agent_chat_normal_bubble_bg;
        }
        frameLayout.setBackground(b0.a_2.f(context, i));
        AvatarView avatarView = (AvatarView) findCachedViewById(R.id.chatItemAuthorAvatar);
        cc.q_2.d(avatarView, "chatItemAuthorAvatar");
        ViewVisibilityKt.show(avatarView);
    }

    public final void animateLoadingDots() {
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemLoadingDots);
        cc.q_2.d(imageView, "chatItemLoadingDots");
        ImageViewKt.stopVectorDrawableAnimation(imageView, true);
    }

    // Looks up child views of the container once and caches them by id
    public View findCachedViewById(int i) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        View view = (View) this.findViewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View containerView2 = f();
        if (containerView2 == null) {
            return null;
        }
        View findViewById = containerView2.findViewById(i);
        this.findViewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }
}
