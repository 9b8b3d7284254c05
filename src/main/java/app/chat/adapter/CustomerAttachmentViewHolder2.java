/*
 * Renders a customer's image attachment in the chat list and switches the row between a normal
 * look and a failed-upload look. bind sets up the image view, loads the picture through
 * bindAttachment, then branches on the event status. FAILED goes to handleFailedEvent, which wires
 * a retry tap, shows the upload error text and applies a failed bubble background. Every other
 * status goes to bindNormalStatus, which hides that text and clears the background and the tap
 * handler. A holder is reused for different events, so each branch resets what the other one sets.
 * View lookups go through findCachedViewById, and the localized strings are resolved lazily
 * through Koin.
 */
package app.chat.adapter;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.attachment.ImageLoader;
import app.attachment.LocalizedStrings;
import app.chat3.ChatAttachmentUi;
import com.melvinia.beacon.internal.core.di.KoinAware;
import app.textinput.ViewVisibilityKt;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.android.extensions.LayoutContainer;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class CustomerAttachmentViewHolder2 extends BaseChatViewHolder<ChatAttachmentUi> implements KoinAware, LayoutContainer {
    /**
     * Maps view ids to views found under containerView. It is created on the first lookup and kept
     * for the life of the holder, so a recycled holder reuses the views it has already found.
     */
    public HashMap viewCache;
    public final View containerView;
    public final Function1<ChatAttachmentUi, Unit> attachmentUploadFailsListener;
    public final Function2<String, View, Unit> onImageTapListener;
    /**
     * Resolves LocalizedStrings through KoinResolver the first time getViewModel reads it, using
     * Koin's default lazy mode. A holder that never binds a failed event never triggers the
     * lookup.
     */
    public final Lazy viewModel;


    public CustomerAttachmentViewHolder2(View containerView, Function1<? super ChatAttachmentUi, Unit> attachmentUploadFailsListener, Function2<? super String, ? super View, Unit> onImageTap) {
        super(containerView);
        Intrinsics.checkNotNullParameter(containerView, "containerView");
        Intrinsics.checkNotNullParameter(attachmentUploadFailsListener, "attachmentUploadFailsListener");
        Intrinsics.checkNotNullParameter(onImageTap, "onImageTap");
        this.containerView = containerView;
        this.attachmentUploadFailsListener = (Function1<ChatAttachmentUi, Unit>) attachmentUploadFailsListener;
        this.onImageTapListener = (Function2<String, View, Unit>) onImageTap;

        this.viewModel = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new KoinResolver(this, null, null));
    }

    /**
     * Static bridge that the load-complete callbacks in loadAttachmentImage and loadImageUrl use
     * to reach onSuccessLoadingImage.
     */
    public static final void access$onSuccessLoadingImage(CustomerAttachmentViewHolder2 holder) {
        holder.onSuccessLoadingImage();
    }

    /**
     * Returns the view with the given id and searches containerView only on a cache miss. A search
     * that finds nothing stores null, and a null entry reads the same as a missing one, so that id
     * is searched again on the next call. Returns null without caching anything when there is no
     * container.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View container = this.getContainerView();
            if (container == null) {
                return null;
            }
            view = container.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Puts the upload error text from LocalizedStrings into the status line and makes it visible.
     * bindNormalStatus hides it again when the holder later binds a non-failed event.
     */
    public final void bindStatusText() {
        TextView tvChatItemStatus = (TextView) this.findCachedViewById(R.id.chatItemStatusText);
        Intrinsics.checkNotNullExpressionValue(tvChatItemStatus, "chatItemStatusText");
        tvChatItemStatus.setText(this.getViewModel().getAttachmentUploadErrorText());
        tvChatItemStatus = (TextView) this.findCachedViewById(R.id.chatItemStatusText);
        Intrinsics.checkNotNullExpressionValue(tvChatItemStatus, "chatItemStatusText");
        ViewVisibilityKt.show(tvChatItemStatus);
    }

    /**
     * Normal-state bubble. It first removes any retry tap handler that a failed event bound
     * earlier may have left on the root container.
     */
    public final void bindBubbleState(ChatAttachmentUi event) {
        ConstraintLayout rootContainer = (ConstraintLayout) this.findCachedViewById(R.id.chatItemRootContainer);
        Intrinsics.checkNotNullExpressionValue(rootContainer, "chatItemRootContainer");
        rootContainer.setOnClickListener(null);
        // A sent image shows without a bubble, so a failed background that a recycled holder last
        // showed is cleared. Both callbacks are no-ops: only the previous-author spacing applies.
        this.findCachedViewById(R.id.chatItemBubble).setBackground(null);
        setupViewDependingOnPreviousMessage(rootContainer, event.hasPreviousSameAuthor(), NoOpFirstCallback.INSTANCE, NoOpSecondCallback.INSTANCE);
    }

    /**
     * Failed-upload path. A tap anywhere on the row container hands this event to
     * attachmentUploadFailsListener, and then the status text and the failed background are
     * applied.
     */
    public final void handleFailedEvent(final ChatAttachmentUi event) {

        ConstraintLayout rootContainer = (ConstraintLayout) this.findCachedViewById(R.id.chatItemRootContainer);
        rootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
             // The captured event is the one passed to this bind. A later bind replaces or clears
             // the listener, so a tap always reports the event currently shown.
             getAttachmentUploadFailsListener().invoke(event);
            }
        });


        this.bindStatusText();
        this.bindFailedState(event);

    }

    public void bind(final ChatAttachmentUi event) {
        Intrinsics.checkNotNullParameter(event, "event");

        ImageView imageView = (ImageView) this.findCachedViewById(R.id.chatItemImageCustomer);
        // Tapping the image passes the event URL and the image view itself to onImageTap. The URL
        // is passed even when the picture was loaded from a local Uri.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getOnImageTap().invoke(event.getUrl(), (ImageView) findCachedViewById(R.id.chatItemImageCustomer));
            }
        });
        imageView = (ImageView) this.findCachedViewById(R.id.chatItemImageCustomer);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageCustomer");
        // Clips drawing to the view's outline, so the picture follows the outline's shape instead
        // of drawing past it.
        imageView.setClipToOutline(true);
        imageView = (ImageView) this.findCachedViewById(R.id.chatItemImageCustomer);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageCustomer");
        // Uses the attachment name as the accessibility description of the image.
        imageView.setContentDescription(event.getName());
        this.bindAttachment(event);
        ChatEventStatus chatEventStatus = event.getStatus();
        // Only FAILED gets the failed look. Every other ChatEventStatus value is bound as normal.
        switch (chatEventStatus) {
            case FAILED:
                this.handleFailedEvent(event);
                break;
            default:
                this.bindNormalStatus(event);
                break;
        }

    }

    /**
     * Picks the image source. For example, an event with a non-null localUri loads from that Uri,
     * and an event whose localUri is null loads from getUrl().
     */
    public final void bindAttachment(ChatAttachmentUi event) {
        Uri localUri = event.getLocalUri();
        if (localUri != null) {
            this.loadAttachmentImage(event, localUri);
        } else {
            this.loadImageUrl(event);
        }

    }

    /**
     * Loads from a local Uri. GIFs go through loadUri and other images through loadUriAsDrawable,
     * and either way the success callback runs onSuccessLoadingImage. The event is read only for
     * isGif.
     */
    public final void loadAttachmentImage(final ChatAttachmentUi event, Uri localUri) {

        if (event.isGif()) {
            ImageView imageView = (ImageView) this.findCachedViewById(R.id.chatItemImageCustomer);
            Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageCustomer");
            new ImageLoader(imageView).loadUri(localUri, new Function0() {
                @Override
                public Object invoke() {
                    access$onSuccessLoadingImage(CustomerAttachmentViewHolder2.this);
                    return Unit.INSTANCE;
                }
            });
        } else {
            ImageView imageView = (ImageView) this.findCachedViewById(R.id.chatItemImageCustomer);
            Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageCustomer");
            new ImageLoader(imageView).loadUriAsDrawable(localUri, new Function0() {
                @Override
                public Object invoke() {
                    access$onSuccessLoadingImage(CustomerAttachmentViewHolder2.this);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Makes the same split for the remote URL. Non-GIF images use loadUrlPlain and GIFs use
     * loadUrl, and each reports success to onSuccessLoadingImage.
     */
    public final void loadImageUrl(ChatAttachmentUi event) {

        if (!event.isGif()) {
            ImageView imageView = (ImageView) this.findCachedViewById(R.id.chatItemImageCustomer);
            Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageCustomer");
            ImageLoader.loadUrlPlain$default(new ImageLoader(imageView), event.getUrl(), new Function0() {
                @Override
                public Object invoke() {
                    access$onSuccessLoadingImage(CustomerAttachmentViewHolder2.this);
                    return Unit.INSTANCE;
                }
            }, null, null, 12, null);
        } else {
            ImageView imageView = (ImageView) this.findCachedViewById(R.id.chatItemImageCustomer);
            Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageCustomer");
            ImageLoader.loadUrl$default(new ImageLoader(imageView), event.getUrl(), new Function0() {
                @Override
                public Object invoke() {
                    access$onSuccessLoadingImage(CustomerAttachmentViewHolder2.this);
                    return Unit.INSTANCE;
                }
            }, null, null, 12, null);
        }

    }

    /**
     * Passes both failed backgrounds to the helper as callbacks. The first applies the normal
     * failed background and the second applies the initial failed background.
     */
    public final void bindFailedState(ChatAttachmentUi event) {

        ConstraintLayout rootContainer = (ConstraintLayout) this.findCachedViewById(R.id.chatItemRootContainer);
        Intrinsics.checkNotNullExpressionValue(rootContainer, "chatItemRootContainer");
        // The base class picks one of the two backgrounds depending on the previous message's author
        setupViewDependingOnPreviousMessage(rootContainer, event.hasPreviousSameAuthor(), new Function0() {
            @Override
            public Object invoke() {
                // Fetches the views again inside the callback, through the same cache, instead of
                // capturing them from the enclosing method.
                FrameLayout bubble = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
                ViewGroup root = (ConstraintLayout) findCachedViewById(R.id.chatItemRootContainer);
                bubble.setBackground(ContextCompat.getDrawable(root.getContext(), R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg));
                return Unit.INSTANCE;
            }
        }, new Function0() {
            @Override
            public Object invoke() {
                FrameLayout bubble = (FrameLayout) findCachedViewById(R.id.chatItemBubble);
                ViewGroup root = (ConstraintLayout) findCachedViewById(R.id.chatItemRootContainer);
                bubble.setBackground(ContextCompat.getDrawable(root.getContext(), R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg));
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Hides the status line that a previous failed bind may have shown, then resets the bubble.
     */
    public final void bindNormalStatus(ChatAttachmentUi event) {
        TextView tvChatItemStatus = (TextView) this.findCachedViewById(R.id.chatItemStatusText);
        Intrinsics.checkNotNullExpressionValue(tvChatItemStatus, "chatItemStatusText");
        ViewVisibilityKt.hide(tvChatItemStatus);
        this.bindBubbleState(event);
    }

    /**
     * Runs from each image load's success callback. It is the only place in this class that shows
     * itemView, so the row is made visible only once a load reports success.
     */
    public final void onSuccessLoadingImage() {
        View itemView = this.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        ViewVisibilityKt.show(itemView);
    }

    @Override
    public Koin getKoin() {
        return KoinAware.DefaultImpls.getKoin(this);
    }

    /**
     * Reads the lazy field, so the first call triggers the Koin lookup of LocalizedStrings.
     */
    public final LocalizedStrings getViewModel() {
        return (LocalizedStrings) this.viewModel.getValue();
    }

    @Override
    public View getContainerView() {
        return this.containerView;
    }

    public final Function1<ChatAttachmentUi, Unit> getAttachmentUploadFailsListener() {
        return this.attachmentUploadFailsListener;
    }

    public final Function2<String, View, Unit> getOnImageTap() {
        return this.onImageTapListener;
    }
}
