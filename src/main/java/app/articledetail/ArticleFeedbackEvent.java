/*
 * Defines the change payload that the diff callback returns and the list adapter reads to update
 * just the rating area of an article card. Its subclass FeedbackUpdate is a value holder whose
 * equality and hash depend on its feedback info alone. Two updates with the same flags are
 * therefore equal even if they were built from different article states.
 */
package app.articledetail;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal event that describes article feedback state change
 */
public abstract class ArticleFeedbackEvent {

   public ArticleFeedbackEvent() {
   }

   /**
    * Subclasses call this with a null marker; the marker is ignored and construction goes on
    * through the no-argument constructor.
    */
   public ArticleFeedbackEvent(DefaultConstructorMarker marker) {
      this();
   }

   public static final class FeedbackUpdate extends app.articledetail.ArticleFeedbackEvent {

      @NotNull
      public final ArticleState.Success.FeedbackInfoUiState feedbackInfo;

      @NotNull
      public final ArticleState.Success.FeedbackInfoUiState getFeedbackInfo() {
         // The adapter reads these flags to choose between showing the rating as sent, resetting
         // it, or doing nothing.
         return this.feedbackInfo;
      }

      public FeedbackUpdate(@NotNull ArticleState.Success.FeedbackInfoUiState feedbackInfo) {
         super((DefaultConstructorMarker)null);
         this.feedbackInfo = feedbackInfo;
      }

      @Override
      public boolean equals(@Nullable Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof app.articledetail.ArticleFeedbackEvent.FeedbackUpdate)) {
            return false;
         } else {
            app.articledetail.ArticleFeedbackEvent.FeedbackUpdate otherUpdate = (app.articledetail.ArticleFeedbackEvent.FeedbackUpdate)other;
            // Equality is decided by the four flags of the feedback info, compared through its own
            // equals.
            return Intrinsics.areEqual(this.feedbackInfo, otherUpdate.feedbackInfo);
         }
      }

      @Override
      public int hashCode() {
         ArticleState.Success.FeedbackInfoUiState info = this.feedbackInfo;
         // Equal updates hash alike because the hash is the feedback info's hash.
         return info != null ? info.hashCode() : 0;
      }

      @NotNull
      @Override
      public String toString() {
         return "FeedbackUpdate(feedbackInfo=" + this.feedbackInfo + ")";
      }
   }
}
