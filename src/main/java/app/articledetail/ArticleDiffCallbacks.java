/*
 * Supplies the DiffUtil item callback that ArticleListAdapter passes to its base class to compare
 * article states. Items match by article id and contents match by full equality. When both the old
 * and new states are loaded Success states whose device feedback state differs, a FeedbackUpdate
 * payload is produced so the adapter can update just the rating part of the card.
 */
package app.articledetail;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArticleDiffCallbacks {

   @NotNull
   public static final DiffUtil.ItemCallback<ArticleState> callback = new DiffUtil.ItemCallback<ArticleState>() {

      // Whole states are equal.
      @Override
      public boolean areContentsTheSame(@NotNull ArticleState oldItem, @NotNull ArticleState newItem) {
         return Intrinsics.areEqual(oldItem, newItem);
      }

      // Both states belong to the same article.
      @Override
      public boolean areItemsTheSame(@NotNull ArticleState oldItem, @NotNull ArticleState newItem) {
         return Intrinsics.areEqual(oldItem.getArticleId(), newItem.getArticleId());
      }

      // A feedback update when both states are loaded and their feedback state differs.
      @Nullable
      @Override
      public Object getChangePayload(@NotNull ArticleState oldItem, @NotNull ArticleState newItem) {
         ArticleState.Success prevSuccess = oldItem instanceof ArticleState.Success ? (ArticleState.Success)oldItem : null;
         ArticleState.Success currentSuccess = newItem instanceof ArticleState.Success ? (ArticleState.Success)newItem : null;
         // DiffUtil asks for a payload only for items that are the same but whose contents differ.
         // A null result means a full rebind, as for any Loading, LoadingError or NotFound change.
         // Example: old details report no device feedback and new ones report true, with other
         // flags unchanged, so the payload carries the new state with hasLeftFeedback true.
         return prevSuccess != null && currentSuccess != null && !Intrinsics.areEqual(prevSuccess.withDeviceFeedbackState(), currentSuccess.withDeviceFeedbackState()) ? new ArticleFeedbackEvent.FeedbackUpdate(currentSuccess.withDeviceFeedbackState()) : null;
      }
   };

   /**
    * This is the same static instance every time, so all adapters share one callback.
    */
   @NotNull
   public static final DiffUtil.ItemCallback<ArticleState> getCallback() {
      return callback;
   }
}
