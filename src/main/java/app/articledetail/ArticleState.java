/*
 * Models what the detail screen knows about one article: still loading, failed to load, not found,
 * or loaded with its details and feedback state. Each variant exposes the article id, which the
 * diff callback and the state store use as the key. Loading, LoadingError and NotFound are value
 * types keyed only by id. Success pairs the details with four feedback flags and offers
 * Kotlin-style copy helpers, where a bitmask picks which arguments fall back to current or default
 * values.
 */
package app.articledetail;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.core.model.ArticleDetailsApi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ArticleState {

   public ArticleState() {
   }

   /**
    * Variants pass a null marker, which is ignored before delegating to the no-argument
    * constructor.
    */
   public ArticleState(DefaultConstructorMarker marker) {
      this();
   }

   /**
    * This is the list identity, so two states with the same id count as the same item even across
    * variants; a Loading can turn into a Success in place.
    */
   @NotNull
   public abstract String getArticleId();

   public static final class Loading extends app.articledetail.ArticleState {

      @NotNull
      public final String articleId;

      public Loading(@NotNull String articleId) {
         super((DefaultConstructorMarker) null);
         this.articleId = articleId;
      }

      @NotNull
      @Override
      public String getArticleId() {
         return this.articleId;
      }

      /**
       * Class and id must both match, so a Loading and a LoadingError for the same id are not
       * equal and force a full rebind.
       */
      @Override
      public boolean equals(@Nullable Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof Loading)) {
            return false;
         } else {
            Loading otherLoading = (Loading) other;
            return Intrinsics.areEqual(this.getArticleId(), otherLoading.getArticleId());
         }
      }

      @Override
      public int hashCode() {
         String id = this.getArticleId();
         // The hash depends only on the id, in line with equals.
         return id != null ? id.hashCode() : 0;
      }

      @NotNull
      @Override
      public String toString() {
         return "Loading(articleId=" + this.getArticleId() + ")";
      }
   }

   /**
    * The load failed; like Loading, it carries only the id.
    */
   public static final class LoadingError extends app.articledetail.ArticleState {

      @NotNull
      public final String articleId;

      public LoadingError(@NotNull String articleId) {
         super((DefaultConstructorMarker) null);
         this.articleId = articleId;
      }

      @NotNull
      @Override
      public String getArticleId() {
         return this.articleId;
      }

      @Override
      public boolean equals(@Nullable Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof LoadingError)) {
            return false;
         } else {
            LoadingError otherError = (LoadingError) other;
            // Equality requires the same variant and the same id.
            return Intrinsics.areEqual(this.getArticleId(), otherError.getArticleId());
         }
      }

      @Override
      public int hashCode() {
         String id = this.getArticleId();
         return id != null ? id.hashCode() : 0;
      }


      @NotNull
      @Override
      public String toString() {
         return "LoadingError(articleId=" + this.getArticleId() + ")";
      }
   }

   /**
    * The article could not be found; it carries only the id.
    */
   public static final class NotFound extends app.articledetail.ArticleState {

      @NotNull
      public final String articleId;

      public NotFound(@NotNull String articleId) {
         super((DefaultConstructorMarker) null);
         this.articleId = articleId;
      }

      @NotNull
      @Override
      public String getArticleId() {
         return this.articleId;
      }

      @Override
      public boolean equals(@Nullable Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof NotFound)) {
            return false;
         } else {
            NotFound otherNotFound = (NotFound) other;
            // Equality requires the same variant and the same id.
            return Intrinsics.areEqual(this.getArticleId(), otherNotFound.getArticleId());
         }
      }

      @Override
      public int hashCode() {
         String id = this.getArticleId();
         return id != null ? id.hashCode() : 0;
      }

      @NotNull
      @Override
      public String toString() {
         return "NotFound(articleId=" + this.getArticleId() + ")";
      }
   }

   /**
    * A loaded article: its details and its current feedback flags.
    */
   public static final class Success extends app.articledetail.ArticleState {

      @NotNull
      public final ArticleDetailsApi details;
      @NotNull
      public final Success.FeedbackInfoUiState feedbackInfo;

      @NotNull
      @Override
      public String getArticleId() {
         // The id comes from the details, so it changes if the details are swapped through copy.
         return this.details.getId();
      }

      @NotNull
      public final ArticleDetailsApi getDetailsApi() {
         return this.details;
      }

      // Only the "has left feedback" flag is taken from the article details; the other flags are kept.
      @NotNull
      public final Success.FeedbackInfoUiState withDeviceFeedbackState() {
         // Mask 14 is 2+4+8, so the sending, error and ignore flags come from the current state.
         // Bit 1 is clear, so the first argument becomes hasLeftFeedback. It is true only when the
         // details value equals Boolean true, so null counts as false. Example: flags (false,
         // true, false, false) with the details flag true give (true, true, false, false).
         return Success.FeedbackInfoUiState.copy$default(this.feedbackInfo, Intrinsics.areEqual(this.details.getDeviceHasLeftFeedback(), true), false, false, false, 14, null);
      }

      @NotNull
      public final app.articledetail.ArticleState.Success copy(@NotNull ArticleDetailsApi details, @NotNull app.articledetail.ArticleState.Success.FeedbackInfoUiState feedbackInfo) {
         return new app.articledetail.ArticleState.Success(details, feedbackInfo);
      }

      /**
       * Bit 1 keeps the current details and bit 2 keeps the current feedback info. Example: mask 1
       * with a new feedbackInfo changes only the feedback state. The last argument is ignored.
       */
      public static app.articledetail.ArticleState.Success copy$default(ArticleState.Success state, ArticleDetailsApi details, app.articledetail.ArticleState.Success.FeedbackInfoUiState feedbackInfo, int mask, Object unused) {
         if ((mask & 1) != 0) {
            details = state.details;
         }

         if ((mask & 2) != 0) {
            feedbackInfo = state.feedbackInfo;
         }

         return state.copy(details, feedbackInfo);
      }

      @Override
      public boolean equals(@Nullable Object other) {
         if (this == other) {
            return true;
         } else if (other instanceof ArticleState.Success) {
            Success otherSuccess = (Success)other;
            // Both the details and the feedback flags must match, so a change in either makes
            // DiffUtil see new contents.
            if (Intrinsics.areEqual(this.details, otherSuccess.details) && Intrinsics.areEqual(this.feedbackInfo, otherSuccess.feedbackInfo)) {
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }

      @Override
      public int hashCode() {
         ArticleDetailsApi detailsApi = this.details;
         int feedbackHash = 0;
         int detailsHash;
         if (detailsApi != null) {
            detailsHash = detailsApi.hashCode();
         } else {
            detailsHash = 0;
         }

         Success.FeedbackInfoUiState info = this.feedbackInfo;
         if (info != null) {
            feedbackHash = info.hashCode();
         }

         // Example: a details hash of 2 and a feedback hash of 3 give 2*31+3 = 65.
         return detailsHash * 31 + feedbackHash;
      }

      @NotNull
      @Override
      public String toString() {
         return "Success(detailsApi=" + this.details + ", feedbackInfo=" + this.feedbackInfo + ")";
      }

      public Success(@NotNull ArticleDetailsApi details, @NotNull Success.FeedbackInfoUiState feedbackInfo) {
         super((DefaultConstructorMarker) null);
         this.details = details;
         this.feedbackInfo = feedbackInfo;
      }

      // Bit 2 of the mask means feedbackInfo takes its default value.
      public Success(ArticleDetailsApi details, Success.FeedbackInfoUiState feedbackInfo, int mask, DefaultConstructorMarker marker) {
         // Mask 15 sets all four bits, so the default state has every flag false. The passed
         // feedbackInfo is then ignored.
         this(details, (mask & 2) != 0 ? new Success.FeedbackInfoUiState(false, false, false, false, 15, (DefaultConstructorMarker) null) : feedbackInfo);
      }

      /**
       * Four independent flags, with all four false by default; the adapter checks sending first,
       * then error and ignore, then hasLeftFeedback.
       */
      public static final class FeedbackInfoUiState {

         public final boolean hasLeftFeedback;
         public final boolean isSendingFeedback;
         public final boolean errorSendingFeedback;
         public final boolean ignoreError;

         public final boolean isHasLeftFeedback() {
            return this.hasLeftFeedback;
         }

         public final boolean isSendingFeedback() {
            return this.isSendingFeedback;
         }

         public final boolean isErrorSendingFeedback() {
            return this.errorSendingFeedback;
         }

         public final boolean isIgnoreError() {
            return this.ignoreError;
         }

         @NotNull
         public final Success.FeedbackInfoUiState copy(boolean hasLeftFeedback, boolean isSendingFeedback, boolean errorSendingFeedback, boolean ignoreError) {
            return new Success.FeedbackInfoUiState(hasLeftFeedback, isSendingFeedback, errorSendingFeedback, ignoreError);
         }

         /**
          * Each set bit keeps the matching flag from state: bit 1 hasLeftFeedback, 2 sending, 4
          * error, 8 ignore. Example: mask 1 keeps hasLeftFeedback and takes the other three from
          * the arguments.
          */
         public static Success.FeedbackInfoUiState copy$default(ArticleState.Success.FeedbackInfoUiState state, boolean hasLeftFeedback, boolean isSendingFeedback, boolean errorSendingFeedback, boolean ignoreError, int mask, Object unused) {
            if ((mask & 1) != 0) {
               hasLeftFeedback = state.hasLeftFeedback;
            }

            if ((mask & 2) != 0) {
               isSendingFeedback = state.isSendingFeedback;
            }

            if ((mask & 4) != 0) {
               errorSendingFeedback = state.errorSendingFeedback;
            }

            if ((mask & 8) != 0) {
               ignoreError = state.ignoreError;
            }

            return state.copy(hasLeftFeedback, isSendingFeedback, errorSendingFeedback, ignoreError);
         }

         @Override
         public boolean equals(@Nullable Object other) {
            if (this == other) {
               return true;
            } else if (other instanceof Success.FeedbackInfoUiState) {
               Success.FeedbackInfoUiState otherInfo = (Success.FeedbackInfoUiState)other;
               // All four flags must match; the diff callback relies on this to detect a feedback
               // change.
               return this.hasLeftFeedback == otherInfo.hasLeftFeedback
                       && this.isSendingFeedback == otherInfo.isSendingFeedback
                       && this.errorSendingFeedback == otherInfo.errorSendingFeedback
                       && this.ignoreError == otherInfo.ignoreError;
            } else {
               return false;
            }
         }

         @Override
         public int hashCode() {
            // Example: (true, false, true, false) gives 1, then 31, then 962, then 29822.
            int result = this.hasLeftFeedback ? 1 : 0;
            result = result * 31 + (this.isSendingFeedback ? 1 : 0);
            result = result * 31 + (this.errorSendingFeedback ? 1 : 0);
            return result * 31 + (this.ignoreError ? 1 : 0);
         }

         @NotNull
         @Override
         public String toString() {
            // The printed name is ArticleFeedbackInfoUiState, not the class name.
            return "ArticleFeedbackInfoUiState(hasLeftFeedBack=" + this.hasLeftFeedback + ", isSendingFeedback=" + this.isSendingFeedback + ", errorSendingFeedback=" + this.errorSendingFeedback + ", ignoreError=" + this.ignoreError + ")";
         }

         public FeedbackInfoUiState() {
            // Mask 15 turns every flag to its default, false.
            this(false, false, false, false, 15, (DefaultConstructorMarker) null);
         }

         public FeedbackInfoUiState(boolean hasLeftFeedback, boolean isSendingFeedback, boolean errorSendingFeedback, boolean ignoreError) {
            this.hasLeftFeedback = hasLeftFeedback;
            this.isSendingFeedback = isSendingFeedback;
            this.errorSendingFeedback = errorSendingFeedback;
            this.ignoreError = ignoreError;
         }

         // Each set bit of the mask replaces the matching flag with its default, false.
         public FeedbackInfoUiState(boolean hasLeftFeedback, boolean isSendingFeedback, boolean errorSendingFeedback, boolean ignoreError, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? false : hasLeftFeedback,
                    (mask & 2) != 0 ? false : isSendingFeedback,
                    (mask & 4) != 0 ? false : errorSendingFeedback,
                    (mask & 8) != 0 ? false : ignoreError);
         }
      }
   }
}
