/*
 * States of an article search. Idle, Opened, Closed, Dismissed and NoResults carry no data and
 * each offers a shared instance. Error and Loading carry the search term, and Initial and More
 * carry a list of articles and a hasMore flag. The data-carrying states define value equality and
 * hashCode, while the data-free ones keep identity equality, so code comparing them must use the
 * shared instances.
 */
package ui;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.ui.model.ArticleUI;

import java.util.List;

public abstract class SearchState {
  public SearchState() {}

  public static final class Idle extends SearchState {

    /**
     * Idle does not override equals, so a separately built new Idle() does not equal this
     * instance; the same holds for the other data-free states.
     */
    public static final Idle instance = new Idle();

    public Idle() {
      super();
    }
  }

  public static final class Opened extends SearchState {

    public static final Opened instance = new Opened();

    public Opened() {
      super();
    }
  }

  public static final class Closed extends SearchState {

    public static final Closed instance = new Closed();

    public Closed() {
      super();
    }
  }

  public static final class Dismissed extends SearchState {

    public static final Dismissed instance = new Dismissed();

    public Dismissed() {
      super();
    }
  }

  public static final class NoResults extends SearchState {

    public static final NoResults instance = new NoResults();

    public NoResults() {
      super();
    }
  }

  public static final class Error extends SearchState {

    public final String searchTerm;

    public Error(String searchTerm) {
      // A null term fails here with the parameter name.
      Intrinsics.checkNotNullParameter(searchTerm, "searchTerm");
      this.searchTerm = searchTerm;
    }

    public final String getSearchTerm() {
      return this.searchTerm;
    }

    @Override
    public boolean equals(Object object) {
      if (this != object) {
        if (object instanceof Error) {
          Error error = (Error) object;
          // The instanceof test makes an Error equal only another Error; Error("x") never equals
          // Loading("x").
          if (Intrinsics.areEqual(this.searchTerm, error.searchTerm)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      String term = this.searchTerm;
      // The hash is just the term's hash, so equal terms hash alike.
      return term != null ? term.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "Error(searchTerm=" + this.searchTerm + ")";
    }
  }

  public static final class Loading extends SearchState {

    public final String searchTerm;

    public Loading(String searchTerm) {
      // Same null check as Error; Loading differs from Error only by type.
      Intrinsics.checkNotNullParameter(searchTerm, "searchTerm");
      this.searchTerm = searchTerm;
    }

    public final String getSearchTerm() {
      return this.searchTerm;
    }

    @Override
    public boolean equals(Object object) {
      if (this != object) {
        if (object instanceof Loading) {
          Loading loading = (Loading) object;
          if (Intrinsics.areEqual(this.searchTerm, loading.searchTerm)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      String term = this.searchTerm;
      return term != null ? term.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "Loading(searchTerm=" + this.searchTerm + ")";
    }
  }

  public static final class More extends SearchState {

    public final List<ArticleUI> items;
    public final boolean hasMore;

    public More(List<? extends ArticleUI> items, boolean hasMore) {
      // A null list fails here; the caller's list is stored without copying.
      Intrinsics.checkNotNullParameter(items, "items");
      this.items = (List<ArticleUI>) items;
      this.hasMore = hasMore;
    }

    public final List<ArticleUI> getItems() {
      return this.items;
    }

    public final boolean getHasMore() {
      return this.hasMore;
    }

    @Override
    public boolean equals(Object object) {
      if (this != object) {
        if (object instanceof More) {
          More more = (More) object;
          // Both the list and the flag must match.
          if (Intrinsics.areEqual(this.items, more.items)
              && this.hasMore == more.hasMore) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      List itemList = this.items;
      // Items hash times 31 plus 1 or 0 for hasMore: a list hashing to 10 with hasMore true gives
      // 311.
      int out = (itemList != null ? itemList.hashCode() : 0) * 31;
      int hasMoreHash = this.hasMore ? 1 : 0;
      return out + hasMoreHash;
    }

    @Override
    public String toString() {
      return "More(items=" + this.items + ", hasMore=" + this.hasMore + ")";
    }
  }

  public static final class Initial extends SearchState {

    public final List<ArticleUI> items;
    public final boolean hasMore;

    public Initial(List<? extends ArticleUI> items, boolean hasMore) {
      Intrinsics.checkNotNullParameter(items, "items");
      this.items = (List<ArticleUI>) items;
      this.hasMore = hasMore;
    }

    public final List<ArticleUI> getItems() {
      return this.items;
    }

    public final boolean getHasMore() {
      return this.hasMore;
    }

    @Override
    public boolean equals(Object object) {
      if (this != object) {
        if (object instanceof Initial) {
          Initial initial = (Initial) object;
          // An Initial never equals a More holding the same list and flag, because the instanceof
          // test is by class.
          if (Intrinsics.areEqual(this.items, initial.items)
              && this.hasMore == initial.hasMore) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      List itemList = this.items;
      int out = (itemList != null ? itemList.hashCode() : 0) * 31;
      int hasMoreHash = this.hasMore ? 1 : 0;
      return out + hasMoreHash;
    }

    @Override
    public String toString() {
      return "Initial(items=" + this.items + ", hasMore=" + this.hasMore + ")";
    }
  }
}
