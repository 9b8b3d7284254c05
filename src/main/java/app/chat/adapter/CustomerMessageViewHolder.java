/*
 * Renders a customer's text message bubble with clickable links, plus a failed-send state that can
 * be tapped to retry. bind sets the body text, and then bindEventState applies the previous-author
 * layout and branches on status. FAILED shows the failure text, a failed background and a
 * throttled retry tap. Any other status clears the tap handler, hides the status text and sets the
 * normal background. In both branches the background depends on whether the previous message has
 * the same author. Views come from the findCachedViewById cache, and the failure text comes from
 * LocalizedStrings resolved lazily through Koin.
 */
package app.chat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.attachment.Throttle;
import app.attachment.LocalizedStrings;
import app.chat3.ChatMessageUi;
import com.melvinia.beacon.internal.core.di.KoinAware;
import app.textinput.ViewVisibilityKt;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.android.extensions.LayoutContainer;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class CustomerMessageViewHolder extends BaseChatViewHolder<ChatMessageUi> implements KoinAware, LayoutContainer {
    public HashMap viewCache;
    public final View containerView;
    public final Function1<ChatMessageUi, Unit> failsListener;
    /**
     * Resolves LocalizedStrings through KoinResolver on the first getViewModel call.
     */
    public final Lazy viewModel$delegate;
    /**
     * One Throttle per holder, so the same instance gates retry taps for every event this holder
     * binds over time.
     */
    public final Throttle retryThrottle;

    /**
     * Static accessors that the retry tap listener in bindFailedState uses to reach the holder's
     * fields.
     */
    public static final Function1 getFailsListener(CustomerMessageViewHolder $this) {
        return $this.failsListener;
    }

    public static final Throttle getRetryThrottle(CustomerMessageViewHolder $this) {
        return $this.retryThrottle;
    }

    public final LocalizedStrings getViewModel() {
        return (LocalizedStrings)this.viewModel$delegate.getValue();
    }

    /**
     * Normal-state bubble. It hides the failure text and picks the background by author: true
     * gives the normal bubble and false gives the initial bubble. For example, the second of two
     * consecutive messages by the same author gets hs_beacon_customer_chat_normal_bubble_bg.
     */
    public final void setBubbleBackground(boolean hasSameAuthorAsPreviousMessage) {
        TextView tvChatItemStatus = (TextView)this.findCachedViewById(R.id.chatItemStatusText);
        Intrinsics.checkNotNullExpressionValue(tvChatItemStatus, "chatItemStatusText");
        ViewVisibilityKt.hide(tvChatItemStatus);
        FrameLayout bubble = (FrameLayout)this.findCachedViewById(R.id.chatItemBubble);
        Intrinsics.checkNotNullExpressionValue(bubble, "chatItemBubble");
        ConstraintLayout rootContainer;
        Context context;
        int backgroundRes;
        if(hasSameAuthorAsPreviousMessage) {
            rootContainer = (ConstraintLayout)this.findCachedViewById(R.id.chatItemRootContainer);
            Intrinsics.checkNotNullExpressionValue(rootContainer, "chatItemRootContainer");
            context = rootContainer.getContext();
            backgroundRes = R.drawable.hs_beacon_customer_chat_normal_bubble_bg;
        } else {
            rootContainer = (ConstraintLayout)this.findCachedViewById(R.id.chatItemRootContainer);
            Intrinsics.checkNotNullExpressionValue(rootContainer, "chatItemRootContainer");
            context = rootContainer.getContext();
            backgroundRes = R.drawable.hs_beacon_customer_chat_initial_bubble_bg;
        }
        bubble.setBackground(ContextCompat.getDrawable(context, backgroundRes));
    }

    /**
     * Failed-send state. It sets the retry tap, shows the failure text and applies a failed
     * background chosen by author.
     */
    public final void bindFailedState(final ChatMessageUi event) {
        final ConstraintLayout root = (ConstraintLayout)this.findCachedViewById(R.id.chatItemRootContainer);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Each tap goes through retryThrottle.runThrottled, which decides whether the
                // wrapped call to failsListener runs. The event passed is the one captured when
                // this bind ran.
                getRetryThrottle(CustomerMessageViewHolder.this).runThrottled((Function0)(new Function0() {
                    @Override
                    public Object invoke() {
                        getFailsListener(CustomerMessageViewHolder.this).invoke(event);
                        return Unit.INSTANCE;
                    }
                }));
            }
        });
        TextView tvChatItemStatus = (TextView)this.findCachedViewById(R.id.chatItemStatusText);
        Intrinsics.checkNotNullExpressionValue(tvChatItemStatus, "chatItemStatusText");
        ViewVisibilityKt.show(tvChatItemStatus);
        TextView statusText = (TextView)this.findCachedViewById(R.id.chatItemStatusText);
        Intrinsics.checkNotNullExpressionValue(statusText, "chatItemStatusText");
        statusText.setText(this.getViewModel().getChatMessageFailedText());
        FrameLayout bubble = (FrameLayout)this.findCachedViewById(R.id.chatItemBubble);
        Intrinsics.checkNotNullExpressionValue(bubble, "chatItemBubble");
        Drawable drawable;
        // Makes the same author choice as setBubbleBackground, but uses the failed variants of the
        // two backgrounds.
        if(event.hasPreviousSameAuthor()) {
            ConstraintLayout normalRoot = root;
            Intrinsics.checkNotNullExpressionValue(root, "chatItemRootContainer");
            drawable = ContextCompat.getDrawable(normalRoot.getContext(), R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg);
        } else {
            ConstraintLayout initialRoot = root;
            Intrinsics.checkNotNullExpressionValue(root, "chatItemRootContainer");
            drawable = ContextCompat.getDrawable(initialRoot.getContext(), R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg);
        }

        bubble.setBackground(drawable);
    }

    public final void bindEventState(ChatMessageUi event) {
        ConstraintLayout chatItemRootContainer = (ConstraintLayout)this.findCachedViewById(R.id.chatItemRootContainer);
        Intrinsics.checkNotNullExpressionValue(chatItemRootContainer, "chatItemRootContainer");
        // Runs the helper without custom callbacks, because both branches below set the bubble
        // background themselves.
        setupViewDependingOnPreviousMessage$default(this, chatItemRootContainer, event.hasPreviousSameAuthor(), (Function0)null, (Function0)null, 12, (Object)null);
        ChatEventStatus status = event.getStatus();
        switch(status) {
            case FAILED:
                this.bindFailedState(event);
                break;
            default:
                // Removes any retry handler left from a failed event this holder showed earlier,
                // so taps on a normal message's row do nothing.
                chatItemRootContainer.setOnClickListener(null);
                this.setBubbleBackground(event.hasPreviousSameAuthor());
                break;
        }

    }

    /**
     * Works like the other holders' caches. A miss searches containerView and stores the result,
     * and a stored null is searched again on the next call.
     */
    public View findCachedViewById(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View cached = (View)this.viewCache.get(id);
        View view;
        if(cached == null) {
            View container = this.getContainerView();
            if(container == null) {
                return null;
            }

            view = container.findViewById(id);
            this.viewCache.put(id, view);
        } else {
            view = cached;
        }

        return view;
    }

    public void bind(ChatMessageUi event) {
        Intrinsics.checkNotNullParameter(event, "event");
        TextView messageView = (AppCompatTextView)this.findCachedViewById(R.id.chatItemMessage);
        Intrinsics.checkNotNullExpressionValue(messageView, "chatItemMessage");
        // The body passes through linkifyWithoutFromHtml before display. LinkMovementMethod on the
        // next step lets the text view handle taps on the resulting link spans.
        messageView.setText(StringExtensionsKt.linkifyWithoutFromHtml(event.getBody()));
        messageView = (AppCompatTextView)this.findCachedViewById(R.id.chatItemMessage);
        Intrinsics.checkNotNullExpressionValue(messageView, "chatItemMessage");
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        this.bindEventState(event);
    }

    @Override
    public Koin getKoin() {
        return KoinAware.DefaultImpls.getKoin(this);
    }

    @Override
    public View getContainerView() {
        return this.containerView;
    }

    public CustomerMessageViewHolder(View containerView, Function1<? super ChatMessageUi, Unit> failsListener) {
        super(containerView);
        Intrinsics.checkNotNullParameter(containerView, "containerView");
        Intrinsics.checkNotNullParameter(failsListener, "failsListener");
        this.containerView = containerView;
        this.failsListener = (Function1<ChatMessageUi, Unit>) failsListener;
        this.viewModel$delegate = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), (Function0)(new KoinResolver(this, null, null)));
        // Built once here, so the throttle's state lasts across rebinds of this holder.
        this.retryThrottle = new Throttle(1000L);
    }
}
