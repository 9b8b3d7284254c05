/*
 * Feeds article states into a RecyclerView through ListAdapter, using the shared article diff
 * callback and one ArticleDetailView per item. A full bind passes the state, the adapter-wide
 * rating flag and the click handler to the view. A partial bind with FeedbackUpdate payloads only
 * touches the rating area, marking it sent or resetting it. The view holder also tells the
 * card-stack animator whether to play its entry animation, which happens at most once per holder.
 */
package app.articledetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;


import com.melvinia.beacon.internal.ui.common.widget.stack.CardStackViewAnimatorHelper;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArticleListAdapter extends ListAdapter<ArticleState, ArticleListAdapter.ArticleViewHolder> {

   @NotNull
   public final ArticleDetailView.ArticleDetailItemClicks itemClicks;

   /**
    * Read on each full bind. Changing it does not trigger a rebind, so cards already on screen
    * keep the old value until they are bound again.
    */
   public boolean ratingShown;

   public final void setRatingShown(boolean shown) {
      this.ratingShown = shown;
   }

   @NotNull
   @Override
   public ArticleListAdapter.ArticleViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
      Context context = parent.getContext();
      return new ArticleListAdapter.ArticleViewHolder(new ArticleDetailView(context));
   }

   @Override
   public void onBindViewHolder(@NotNull ArticleListAdapter.ArticleViewHolder holder, int position) {
      ArticleState article = this.getItem(position);
      holder.bind(article, this.ratingShown, this.itemClicks);
   }

   /**
    * DiffUtil payloads arrive here, and an empty list means a full rebind is needed. Payloads of
    * any other type are skipped without binding.
    */
   @Override
   public void onBindViewHolder(@NotNull ArticleListAdapter.ArticleViewHolder holder, int position, @NotNull List<Object> payloads) {
      if (payloads.isEmpty()) {
         this.onBindViewHolder(holder, position);
      } else {
         Iterator<Object> iterator = payloads.iterator();

         while(iterator.hasNext()) {
            Object payload = iterator.next();
            if (payload instanceof ArticleFeedbackEvent.FeedbackUpdate) {
               this.bindFeedbackChange(holder, (ArticleFeedbackEvent.FeedbackUpdate)payload);
            }
         }

      }
   }

   /**
    * Flags are read in priority order: while sending, nothing changes. An error that is not
    * ignored resets the rating. An ignored error, or no error once feedback was left, shows it as
    * sent. With no error and no feedback left, nothing changes.
    */
   public final void bindFeedbackChange(ArticleListAdapter.ArticleViewHolder holder, ArticleFeedbackEvent.FeedbackUpdate update) {
      ArticleState.Success.FeedbackInfoUiState info = update.getFeedbackInfo();
      if (!info.isSendingFeedback()) {
         if (info.isErrorSendingFeedback()) {
            if (!info.isIgnoreError()) {
               holder.showFeedbackError();
               return;
            }
         } else if (!info.isHasLeftFeedback()) {
            return;
         }

         holder.showFeedbackSent();
      }

   }

   public ArticleListAdapter(@NotNull ArticleDetailView.ArticleDetailItemClicks articleDetailItemClicks) {
      // The shared callback makes item identity follow the article id.
      super(ArticleDiffCallbacks.getCallback());
      this.itemClicks = articleDetailItemClicks;
   }

   public static final class ArticleViewHolder extends RecyclerView.ViewHolder implements CardStackViewAnimatorHelper {

      @NotNull
      public final ArticleDetailView articleView;
      /**
       * The last bound state, read by shouldAnimate; it is null before the first bind.
       */
      @Nullable
      public ArticleState article;
      /**
       * Set once the animation has been granted, so every later call returns false.
       */
      public boolean animated;

      // Animates only once, for the first position, when the article is no longer loading.
      @Override
      public boolean shouldAnimate() {
         boolean animate;
         // Example: a first bind with Loading at position 0 gives false. A rebind with Success at
         // position 0 gives true once, then false.
         if (!this.animated && this.getAdapterPosition() == 0 && !(this.article instanceof ArticleState.Loading)) {
            animate = true;
         } else {
            animate = false;
         }

         if (animate) {
            this.animated = true;
         }

         return animate;
      }

      public final void bind(@NotNull ArticleState article, boolean ratingShown, @NotNull ArticleDetailView.ArticleDetailItemClicks articleDetailItemClicks) {
         this.article = article;
         // The position is taken at bind time and passed to the view along with the state.
         this.articleView.bind(article, this.getAdapterPosition(), ratingShown, articleDetailItemClicks);
      }

      public final void showFeedbackSent() {
         this.articleView.onRatingSubmitted();
      }

      public final void showFeedbackError() {
         this.articleView.resetRating();
      }

      public ArticleViewHolder(@NotNull ArticleDetailView articleDetailItemView) {
         super(articleDetailItemView);
         this.articleView = articleDetailItemView;
      }
   }
}
