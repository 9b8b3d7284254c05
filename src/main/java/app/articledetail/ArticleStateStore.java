/*
 * Keeps the latest state for each article id, together with a count of views using it. A first put
 * starts the count at one. Putting a new state for an id already present keeps its count. Lookups
 * return null for ids never stored or already released.
 */
package app.articledetail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Article state store with view counter for clearing the store when not needed anymore.
 *
 * {@link #retain} counts one more view of an article, {@link #release} counts one less and
 * clears the article's state when its last view is released.
 */
public final class ArticleStateStore {

   /**
    * Latest state per article id.
    */
   @NotNull
   public final Map<String, ArticleState> states = new LinkedHashMap<>();
   /**
    * View count per article id; an entry exists only while the id is also in states.
    */
   @NotNull
   public final Map<String, Integer> viewCounts = new LinkedHashMap<>();

   @Nullable(
      "Null if state absent"
   )
   public final ArticleState get(@NotNull String articleId) {
      return this.states.get(articleId);
   }

   public final void put(@NotNull ArticleState articleState) {
      String id = articleState.getArticleId();
      // Only a new id starts a count, so replacing a state never resets how many views hold it.
      ArticleState previous = this.states.put(id, articleState);
      if (previous == null) {
         this.viewCounts.put(id, 1);
      }

   }

   @Nullable(
      "Null if state absent or not a success"
   )
   public final ArticleState.Success getSuccess(@NotNull String articleId) {
      ArticleState state = this.get(articleId);
      ArticleState candidate = state;
      if (!(state instanceof ArticleState.Success)) {
         candidate = null;
      }

      ArticleState.Success success = (ArticleState.Success)candidate;
      return success;
   }

   public final boolean hasSingleView(@NotNull String articleId) {
      Integer count = this.viewCounts.get(articleId);
      // A missing count gives false.
      return count != null && count == 1;
   }

   @NotNull
   public final app.articledetail.ArticleStateStore retain(@NotNull String articleId) {
      Integer count = (Integer)this.viewCounts.get(articleId);
      // Retain on an unknown id changes nothing, so it only counts after a put. Example: put, then
      // retain twice, gives a count of 3.
      if (count != null) {
         int c = ((Number)count).intValue();
         this.viewCounts.put(articleId, c + 1);
      }

      return this;
   }

   public final void release(@NotNull String articleId) {
      Integer getCount = (Integer)this.viewCounts.get(articleId);
      if (getCount != null) {
         int c = ((Number)getCount).intValue();
         // With a count of 1 both maps lose the id; a release on an unknown id is ignored.
         // Example: a count of 3 needs three releases before the state is removed.
         if (c == 1) {
            this.states.remove(articleId);
            this.viewCounts.remove(articleId);
         } else {
            this.viewCounts.put(articleId, c - 1);
         }
      }

   }
}
