/*
 * Binds one chat attachment item to its row view. bind sets the name text and wires a throttled
 * tap that hands the item to onOpenAttachment. It also switches between a downloading look and a
 * ready look based on the attachment status, and styles the bubble and avatar from the
 * neighbouring messages' authors. Every view lookup goes through findViewById, which memoizes
 * results per id in viewCache, so the helpers can fetch the same views again cheaply.
 * showDownloading and showReady touch the same three views, so either one fully undoes the other.
 */
package app.chat.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.attachment.Throttle;
import app.chat3.ChatAttachmentUi;
import com.melvinia.beacon.internal.core.di.KoinAware;
import app.textinput.ViewVisibilityKt;

import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus;
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.android.extensions.LayoutContainer;

import org.koin.core.Koin;

/**
 * Show a UI representation of {@link ChatAttachmentUi}, which contains an attachment name and
 * supports the following actions:
 *
 * <ul>
 *     <li>show attachment download progress</li>
 *     <li>open attachment</li>
 * </ul>
 */
public final class ChatAttachmentViewHolder extends BaseChatViewHolder<ChatAttachmentUi> implements KoinAware, LayoutContainer {
   /**
    * Lazily created map from view id to the view found under containerView; it is raw-typed, so
    * the int ids are stored boxed.
    */
   public HashMap viewCache;
   public final View containerView;
   public final Function1<ChatAttachmentUi, Unit> onOpenAttachment;
   public final Throttle throttler;

   /**
    * On a miss, looks the id up under the container and caches the result. A missing view is
    * stored as null, which reads back as a miss, so an absent id is searched again on every call.
    * A null container returns null without touching the cache.
    */
   public View findViewById(int id) {
      if (viewCache == null) {
        viewCache = new HashMap();
      }
      View cache = (View)viewCache.get(id);
      if (cache == null) {
         View root = this.getContainerView();
         if (root == null) {
            return null;
         }
         cache = root.findViewById(id);
         this.viewCache.put(id, cache);
      }
      return cache;
   }

   /**
    * Disables the name and swaps the file icon for the progress loader.
    */
   public final void showDownloading() {
      AppCompatTextView nameView = (AppCompatTextView)this.findViewById(R.id.attachmentName);
      nameView.setEnabled(false);
      ImageView iconView = (ImageView)this.findViewById(R.id.attachmentIcon);
      ViewVisibilityKt.hide(iconView);
      ProgressBar loader = (ProgressBar)this.findViewById(R.id.downloadingAttachmentLoader);
      ViewVisibilityKt.show(loader);
   }

   public final void showReady() {
      AppCompatTextView nameView = (AppCompatTextView)this.findViewById(R.id.attachmentName);
      nameView.setEnabled(true);
      ImageView iconView = (ImageView)this.findViewById(R.id.attachmentIcon);
      ViewVisibilityKt.show(iconView);
      ProgressBar loader = (ProgressBar)this.findViewById(R.id.downloadingAttachmentLoader);
      ViewVisibilityKt.hide(loader);
   }

   /**
    * Each call replaces the name's click listener, so the captured event is always the last one
    * bound. Taps go through the throttler, which decides whether onOpenAttachment runs for a given
    * tap.
    */
   public void bind(final ChatAttachmentUi event) {
      int nameId = R.id.attachmentName;
      AppCompatTextView nameView = (AppCompatTextView)this.findViewById(nameId);
      nameView.setText(event.getName());
      AppCompatTextView clickView = (AppCompatTextView)this.findViewById(nameId);
      clickView.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            ChatAttachmentViewHolder.this.throttler.runThrottled(new Function0<Unit>() {
               @Override
               public Unit invoke() {
                  ChatAttachmentViewHolder.this.onOpenAttachment.invoke(event);
                  return Unit.INSTANCE;
               }
            });
         }
      });
      this.bindStatus(event.getAttachmentStatus());
      this.bindWithBubbles(event);
   }

   /**
    * Only Downloading gets the loader; any other status value shows the ready look. A null status
    * makes the enum switch throw NullPointerException.
    */
   public final void bindStatus(ChatAttachmentStatus attachmentStatus) {
      switch(attachmentStatus) {
      case Downloading:
         this.showDownloading();
         break;
      default:
         this.showReady();
      }
   }

   /**
    * Passes the base class the previous-author flag and two callbacks. The first calls
    * showGroupedBubble with the next-author flag. The second paints the initial bubble and draws
    * the author's avatar or initials. setupViewDependingOnPreviousMessage decides which callback
    * runs.
    */
   public final void bindWithBubbles(final ChatAttachmentUi event) {
      RelativeLayout rootContainer = (RelativeLayout)this.findViewById(R.id.chatItemRootContainer);
      this.setupViewDependingOnPreviousMessage(rootContainer, event.isPreviousFromSameAuthor(), new Function0<Unit>() {
         @Override
         public Unit invoke() {
            ChatAttachmentViewHolder.this.showGroupedBubble(event.isNextFromSameAuthor());
            return Unit.INSTANCE;
         }
      }, new Function0<Unit>() {
         @Override
         public Unit invoke() {
            FrameLayout bubble = (FrameLayout)ChatAttachmentViewHolder.this.findViewById(R.id.chatItemBubble);
            RelativeLayout root = (RelativeLayout)ChatAttachmentViewHolder.this.findViewById(R.id.chatItemRootContainer);
            bubble.setBackground(ContextCompat.getDrawable(root.getContext(), R.drawable.hs_beacon_agent_chat_initial_bubble_bg));
            int avatarId = R.id.chatItemAuthorAvatar;
            ((AvatarView)ChatAttachmentViewHolder.this.findViewById(avatarId)).renderAvatarOrInitials(event.getEventAuthor().getInitialsOrDefault(), event.getEventAuthor().getPhoto());
            // The avatar is shown explicitly because showGroupedBubble hides this same view, and
            // nothing else here makes it visible again.
            AvatarView avatar = (AvatarView)ChatAttachmentViewHolder.this.findViewById(avatarId);
            ViewVisibilityKt.show(avatar);
            return Unit.INSTANCE;
         }
      });
   }

   // Follow-up message of the same author: no avatar, middle bubble if more of the author's messages follow.
   public final void showGroupedBubble(boolean isNextFromSameAuthor) {
      AvatarView avatar = (AvatarView)this.findViewById(R.id.chatItemAuthorAvatar);
      ViewVisibilityKt.hide(avatar);
      FrameLayout bubble;
      Context context;
      int background;
      // Example: if the next message is from the same author, the bubble gets the middle
      // background. If it is not, the bubble gets the normal background, which closes the run.
      if (isNextFromSameAuthor) {
         bubble = (FrameLayout)this.findViewById(R.id.chatItemBubble);
         RelativeLayout root = (RelativeLayout)this.findViewById(R.id.chatItemRootContainer);
         context = root.getContext();
         background = R.drawable.hs_beacon_agent_chat_middle_bubble_bg;
      } else {
         bubble = (FrameLayout)this.findViewById(R.id.chatItemBubble);
         RelativeLayout root = (RelativeLayout)this.findViewById(R.id.chatItemRootContainer);
         context = root.getContext();
         background = R.drawable.hs_beacon_agent_chat_normal_bubble_bg;
      }
      bubble.setBackground(ContextCompat.getDrawable(context, background));
   }

   @Override
   public View getContainerView() {
      return this.containerView;
   }

   @Override
   public Koin getKoin() {
      return KoinAware.DefaultImpls.getKoin(this);
   }

   public ChatAttachmentViewHolder(View containerView, Function1<? super ChatAttachmentUi, Unit> onOpenAttachment, Throttle throttler) {
      super(containerView);
      this.containerView = containerView;
      this.onOpenAttachment = (Function1<ChatAttachmentUi, Unit>) onOpenAttachment;
      this.throttler = throttler;
   }

   /**
    * Default-argument bridge. With mask 4, (4 & 4) != 0, so the passed throttler is ignored and
    * replaced by a new Throttle built from its own defaults. With mask 0, the given throttler is
    * kept.
    */
   public ChatAttachmentViewHolder(View containerView, Function1 onOpenAttachment, Throttle throttler, int mask, DefaultConstructorMarker marker) {
      this(containerView, onOpenAttachment, (mask & 4) != 0 ? new Throttle(0L, 1, (DefaultConstructorMarker)null) : throttler);
   }
}
