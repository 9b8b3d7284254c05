/*
 * Binds an image attachment message into a chat row. bind resets the error and downloading panels,
 * stores the attachment, fills the labels from LocalizedStrings, starts a load and lays out the
 * author avatar. The load goes through ImageLoader with three callbacks that drive the panels:
 * onStart shows the downloading panel, onSuccessLoadingImage hides it, and onError hides it, shows
 * the error panel and arms a tap-to-retry that reloads the stored attachment's URL. Tapping the
 * image hands its URL and view to the onImageTap function given at construction, and child views
 * are looked up once per id through findCachedViewById.
 */
package app.chat.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.attachment.ImageLoader;
import app.attachment.LocalizedStrings;
import app.chat3.ChatAttachmentUi;
import app.textinput.ViewVisibilityKt;

import com.melvinia.beacon.internal.core.di.KoinAware;
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import kotlinx.android.extensions.LayoutContainer;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;
import org.koin.mp.KoinPlatformTools;

public final class ChatImageItemViewHolder extends BaseChatViewHolder<ChatAttachmentUi> implements KoinAware, LayoutContainer {
    /**
     * Map from view id to looked-up child view, created on first use by findCachedViewById.
     */
    public HashMap findViewCache;
    /**
     * Attachment from the latest bind. bindLabels and the retry listener read it and throw an
     * uninitialized-property error if it is still null, so bind must set it before calling
     * bindLabels.
     */
    public ChatAttachmentUi attachmentUi;
    public final View containerView;
    /**
     * Lazy holder of the LocalizedStrings instance. Nothing is resolved from Koin until
     * getViewModel first runs, which happens inside bindLabels.
     */
    public final Lazy viewModelDelegate;
    /**
     * Callback that receives the tapped image's URL and the image view itself.
     */
    public final Function2<String, View, Unit> onImageTap;

    @Override
    public View getContainerView() {
        return this.containerView;
    }

    public final Function2<String, View, Unit> getOnImageTap() {
        return this.onImageTap;
    }

    /**
     * Both arguments fail fast when null. The cast of onImageTap drops the wildcard bounds; the
     * holder only ever calls it with a String URL and the ImageView, which a function accepting
     * their supertypes also accepts.
     */
    public ChatImageItemViewHolder(View containerView, final Function2<? super String, ? super View, Unit> onImageTap) {
        super(containerView);
        Intrinsics.checkNotNullParameter(containerView, "containerView");
        Intrinsics.checkNotNullParameter(onImageTap, "onImageTap");
        this.containerView = containerView;
        this.onImageTap = (Function2<String, View, Unit>) onImageTap;
        // Resolves the localized strings lazily from the Koin scope
        this.viewModelDelegate = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new Function0() {
            @Override
            public Object invoke() {
                KoinComponent component = ChatImageItemViewHolder.this;
                // A holder that is a KoinScopeComponent resolves from its own scope; otherwise the
                // lookup falls back to the root scope of the Koin instance returned by getKoin.
                return (component instanceof KoinScopeComponent ? ((KoinScopeComponent) component).getScope() : component.getKoin().getScopeRegistry().getRootScope()).get(Reflection.getOrCreateKotlinClass(LocalizedStrings.class), null, null);
            }
        });
    }

    /**
     * Despite the name, returns the LocalizedStrings held by viewModelDelegate, resolving it on
     * the first call.
     */
    public final LocalizedStrings getViewModel() {
        return (LocalizedStrings) this.viewModelDelegate.getValue();
    }

    @Override
    public Koin getKoin() {
        // Delegates to the default KoinAware implementation, which the lazy lookup above uses when
        // the holder has no scope of its own.
        return KoinAware.DefaultImpls.getKoin(this);
    }

    @Override
    public void bind(final ChatAttachmentUi event) {
        Intrinsics.checkNotNullParameter(event, "event");
        ((ImageView) findCachedViewById(R.id.chatItemImageAgent)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The listener captures this bind's event, so each rebind replaces it and a tap
                // reports the URL of the attachment bound most recently.
                Function2<String, View, Unit> tapListener = ChatImageItemViewHolder.this.getOnImageTap();
                String url = event.getUrl();
                ImageView imageView = (ImageView) ChatImageItemViewHolder.this.findCachedViewById(R.id.chatItemImageAgent);
                Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageAgent");
                tapListener.invoke(url, imageView);
            }
        });
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemImageAgent);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageAgent");
        // Clips the image to the view's outline, such as a rounded background, instead of drawing
        // past it.
        imageView.setClipToOutline(true);
        LinearLayout linearLayout = (LinearLayout) findCachedViewById(R.id.chatItemImageErrorContainer);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "chatItemImageErrorContainer");
        // A recycled holder may still show the error or downloading panel from an earlier item, so
        // both are hidden before the new load begins.
        ViewVisibilityKt.hide(linearLayout);
        LinearLayout linearLayout2 = (LinearLayout) findCachedViewById(R.id.chatItemDownloadingContainer);
        Intrinsics.checkNotNullExpressionValue(linearLayout2, "chatItemDownloadingContainer");
        ViewVisibilityKt.hide(linearLayout2);
        // Must come before bindLabels, which reads attachmentUi for the content description.
        this.attachmentUi = event;
        bindLabels();
        // GIFs load through ImageLoader.loadUrl and all other images through loadUrlPlain; both
        // paths share the same start, success and error callbacks.
        if (event.isGif()) {
            loadImageFromCache(event.getUrl());
        } else {
            loadImageFromNetwork(event.getUrl());
        }
        bindLayout(event);
    }

    /**
     * Fills the retry, failure and downloading texts from LocalizedStrings and uses the attachment
     * name as the image's content description for accessibility.
     */
    public final void bindLabels() {
        TextView textView = (TextView) findCachedViewById(R.id.chatItemTapToRetryText);
        Intrinsics.checkNotNullExpressionValue(textView, "chatItemTapToRetryText");
        textView.setText(getViewModel().getTapToRetryText());
        TextView textView2 = (TextView) findCachedViewById(R.id.chatItemImageDownloadFailed);
        Intrinsics.checkNotNullExpressionValue(textView2, "chatItemImageDownloadFailed");
        textView2.setText(getViewModel().getImageAttachmentDownloadFailedText());
        TextView textView3 = (TextView) findCachedViewById(R.id.chatItemDownloadingText);
        Intrinsics.checkNotNullExpressionValue(textView3, "chatItemDownloadingText");
        textView3.setText(getViewModel().getImageAttachmentDownloadingText());
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemImageAgent);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageAgent");
        ChatAttachmentUi chatAttachmentUi = this.attachmentUi;
        if (chatAttachmentUi == null) {
            Intrinsics.throwUninitializedPropertyAccessException("attachmentUi");
        }
        imageView.setContentDescription(chatAttachmentUi.getName());
    }

    /**
     * Callbacks are passed positionally as success, error and start, so swapping them would show
     * the wrong panel. This path is also the one tap-to-retry uses.
     */
    public final void loadImageFromNetwork(String url) {
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemImageAgent);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageAgent");
        new ImageLoader(imageView).loadUrlPlain(url, new Function0() {
            @Override
            public Object invoke() {
                ChatImageItemViewHolder.this.onSuccessLoadingImage();
                return Unit.INSTANCE;
            }
        }, new Function0() {
            @Override
            public Object invoke() {
                ChatImageItemViewHolder.this.onError();
                return Unit.INSTANCE;
            }
        }, new Function0() {
            @Override
            public Object invoke() {
                ChatImageItemViewHolder.this.onStart();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Same callbacks as loadImageFromNetwork but through ImageLoader.loadUrl; bind picks this path
     * only for GIFs.
     */
    public final void loadImageFromCache(String url) {
        ImageView imageView = (ImageView) findCachedViewById(R.id.chatItemImageAgent);
        Intrinsics.checkNotNullExpressionValue(imageView, "chatItemImageAgent");
        new ImageLoader(imageView).loadUrl(url, new Function0() {
            @Override
            public Object invoke() {
                ChatImageItemViewHolder.this.onSuccessLoadingImage();
                return Unit.INSTANCE;
            }
        }, new Function0() {
            @Override
            public Object invoke() {
                ChatImageItemViewHolder.this.onError();
                return Unit.INSTANCE;
            }
        }, new Function0() {
            @Override
            public Object invoke() {
                ChatImageItemViewHolder.this.onStart();
                return Unit.INSTANCE;
            }
        });
    }

    public final void bindLayout(final ChatAttachmentUi event) {
        RelativeLayout relativeLayout = (RelativeLayout) findCachedViewById(R.id.chatItemRootContainer);
        Intrinsics.checkNotNullExpressionValue(relativeLayout, "chatItemRootContainer");
        // Passes the previous-same-author flag and two callbacks to the base class: the first
        // makes the avatar invisible, the second renders the author's photo or initials into it
        // and shows it.
        setupViewDependingOnPreviousMessage(relativeLayout, event.hasPreviousSameAuthor(), new Function0() {
            @Override
            public Object invoke() {
                AvatarView avatarView = (AvatarView) ChatImageItemViewHolder.this.findCachedViewById(R.id.chatItemAuthorAvatar);
                Intrinsics.checkNotNullExpressionValue(avatarView, "chatItemAuthorAvatar");
                ViewVisibilityKt.makeInvisible(avatarView);
                return Unit.INSTANCE;
            }
        }, new Function0() {
            @Override
            public Object invoke() {
                ((AvatarView) ChatImageItemViewHolder.this.findCachedViewById(R.id.chatItemAuthorAvatar)).renderAvatarOrInitials(event.getEventAuthor().getInitialsOrDefault(), event.getEventAuthor().getPhoto());
                AvatarView avatarView = (AvatarView) ChatImageItemViewHolder.this.findCachedViewById(R.id.chatItemAuthorAvatar);
                Intrinsics.checkNotNullExpressionValue(avatarView, "chatItemAuthorAvatar");
                ViewVisibilityKt.show(avatarView);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Error state: hides the downloading panel, arms the retry area, then shows the error panel.
     */
    public final void onError() {
        LinearLayout linearLayout = (LinearLayout) findCachedViewById(R.id.chatItemDownloadingContainer);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "chatItemDownloadingContainer");
        ViewVisibilityKt.hide(linearLayout);
        ((RelativeLayout) findCachedViewById(R.id.chatItemTapToRetry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Reads the stored attachment rather than a captured one, so a retry after a
                // rebind loads the newest item's URL, and it goes through loadImageFromNetwork
                // even for a GIF.
                ChatAttachmentUi attachment = ChatImageItemViewHolder.this.attachmentUi;
                if (attachment == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("attachmentUi");
                }
                ChatImageItemViewHolder.this.loadImageFromNetwork(attachment.getUrl());
            }
        });
        LinearLayout linearLayout2 = (LinearLayout) findCachedViewById(R.id.chatItemImageErrorContainer);
        Intrinsics.checkNotNullExpressionValue(linearLayout2, "chatItemImageErrorContainer");
        ViewVisibilityKt.show(linearLayout2);
    }

    /**
     * Loading state: the error panel is hidden first so a retry started from the error view swaps
     * it for the downloading panel.
     */
    public final void onStart() {
        LinearLayout linearLayout = (LinearLayout) findCachedViewById(R.id.chatItemImageErrorContainer);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "chatItemImageErrorContainer");
        ViewVisibilityKt.hide(linearLayout);
        LinearLayout linearLayout2 = (LinearLayout) findCachedViewById(R.id.chatItemDownloadingContainer);
        Intrinsics.checkNotNullExpressionValue(linearLayout2, "chatItemDownloadingContainer");
        ViewVisibilityKt.show(linearLayout2);
    }

    /**
     * Only the downloading panel changes; the error panel was already hidden by bind or onStart.
     */
    public final void onSuccessLoadingImage() {
        LinearLayout linearLayout = (LinearLayout) findCachedViewById(R.id.chatItemDownloadingContainer);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "chatItemDownloadingContainer");
        ViewVisibilityKt.hide(linearLayout);
    }

    // Looks up child views of the container once and caches them by id
    public View findCachedViewById(int i) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        // A null entry is not treated as a hit, so an id missing from the layout is searched for
        // again on every call.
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
