/*
 * Search-flow actions, each an immutable mvi Action. The cases that carry data compare and hash by
 * all their fields, and every String field must be non-null at construction. CloseSearch and
 * ResetSearch carry no data, expose a shared instance and compare by identity. The HomeTab in
 * ArticlesClosed is the one reference field accepted without a null check.
 */
package app.state;

import app.beacon.home.HomeTab;
import mvi.Action;
import kotlin.jvm.internal.Intrinsics;

public abstract class SearchAction implements Action {

  public SearchAction() {
  }

  public static final class DoSearch extends SearchAction {

    public final String query;
    public final int page;

    public final String getQuery() {
      return this.query;
    }

    public final int getPage() {
      return this.page;
    }

    public DoSearch(String query, int page) {
      super();
      Intrinsics.checkNotNullParameter(query, "query");
      this.query = query;
      this.page = page;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof DoSearch)) {
        return false;
      }
      DoSearch other = (DoSearch) o;
      return Intrinsics.areEqual(this.query, other.query) && this.page == other.page;
    }

    @Override
    public int hashCode() {
      int result = this.query != null ? this.query.hashCode() : 0;
      // The page is added directly as an int. For query "a" (hashCode 97) and page 2 the result is
      // 97*31 + 2 = 3009.
      return result * 31 + this.page;
    }

    @Override
    public String toString() {
      return "DoSearch(query=" + this.query + ", page=" + this.page + ")";
    }
  }

  public static final class GetBeacon extends SearchAction {

    public final String signature;
    public final boolean askTabSelectedOverride;

    public final String getSignature() {
      return this.signature;
    }

    public final boolean getAskTabSelectedOverride() {
      return this.askTabSelectedOverride;
    }

    public GetBeacon(String signature, boolean askTabSelectedOverride) {
      super();
      Intrinsics.checkNotNullParameter(signature, "signature");
      this.signature = signature;
      this.askTabSelectedOverride = askTabSelectedOverride;
    }

    /**
     * Delegates to the two-argument constructor with fixed defaults, so every no-argument instance
     * compares equal and shares one hash code.
     */
    public GetBeacon() {
      this("", false);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof GetBeacon)) {
        return false;
      }
      GetBeacon other = (GetBeacon) o;
      return Intrinsics.areEqual(this.signature, other.signature)
        && this.askTabSelectedOverride == other.askTabSelectedOverride;
    }

    @Override
    public int hashCode() {
      int result = this.signature != null ? this.signature.hashCode() : 0;
      return result * 31 + (this.askTabSelectedOverride ? 1 : 0);
    }

    @Override
    public String toString() {
      return "GetBeacon(signature=" + this.signature + ", askTabSelectedOverride="
        + this.askTabSelectedOverride + ")";
    }
  }

  public static final class CloseSearch extends SearchAction {
    /**
     * Without an equals override, CloseSearch.instance equals only itself, so a new CloseSearch()
     * will not match it.
     */
    public static final CloseSearch instance = new CloseSearch();

    public CloseSearch() {
      super();
    }
  }

  public static final class ArticlesClosed extends SearchAction {

    public final HomeTab destinationHomeTab;

    public final HomeTab getDestinationHomeTab() {
      return this.destinationHomeTab;
    }

    /**
     * Unlike the other cases, destinationHomeTab is not null-checked. equals and hashCode allow
     * for null: two nulls compare equal and null hashes to 0.
     */
    public ArticlesClosed(HomeTab destinationHomeTab) {
      super();
      this.destinationHomeTab = destinationHomeTab;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ArticlesClosed)) {
        return false;
      }
      ArticlesClosed other = (ArticlesClosed) o;
      return Intrinsics.areEqual(this.destinationHomeTab, other.destinationHomeTab);
    }

    @Override
    public int hashCode() {
      return this.destinationHomeTab != null ? this.destinationHomeTab.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "ArticlesClosed(destinationHomeTab=" + this.destinationHomeTab + ")";
    }
  }

  public static final class OpenArticle extends SearchAction {

    public final String url;

    public final String getUrl() {
      return this.url;
    }

    public OpenArticle(String url) {
      super();
      Intrinsics.checkNotNullParameter(url, "url");
      this.url = url;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof OpenArticle)) {
        return false;
      }
      OpenArticle other = (OpenArticle) o;
      return Intrinsics.areEqual(this.url, other.url);
    }

    @Override
    public int hashCode() {
      return this.url != null ? this.url.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "OpenArticle(url=" + this.url + ")";
    }
  }

  /**
   * Same shape as OpenArticle but a distinct type, so an OpenArticle and an OpenArticleLink with
   * the same url never compare equal.
   */
  public static final class OpenArticleLink extends SearchAction {

    public final String url;

    public final String getUrl() {
      return this.url;
    }

    public OpenArticleLink(String url) {
      super();
      Intrinsics.checkNotNullParameter(url, "url");
      this.url = url;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof OpenArticleLink)) {
        return false;
      }
      OpenArticleLink other = (OpenArticleLink) o;
      return Intrinsics.areEqual(this.url, other.url);
    }

    @Override
    public int hashCode() {
      return this.url != null ? this.url.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "OpenArticleLink(url=" + this.url + ")";
    }
  }

  public static final class ResetSearch extends SearchAction {
    public static final ResetSearch instance = new ResetSearch();

    public ResetSearch() {
      super();
    }
  }

  public static final class OpenToSearch extends SearchAction {

    public final String signature;
    public final String searchTerm;

    public final String getSignature() {
      return this.signature;
    }

    public final String getSearchTerm() {
      return this.searchTerm;
    }

    public OpenToSearch(String signature, String searchTerm) {
      super();
      Intrinsics.checkNotNullParameter(signature, "signature");
      Intrinsics.checkNotNullParameter(searchTerm, "searchTerm");
      this.signature = signature;
      this.searchTerm = searchTerm;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof OpenToSearch)) {
        return false;
      }
      OpenToSearch other = (OpenToSearch) o;
      // Both strings must match. A signature that matches with a different search term is a
      // different action.
      return Intrinsics.areEqual(this.signature, other.signature)
        && Intrinsics.areEqual(this.searchTerm, other.searchTerm);
    }

    @Override
    public int hashCode() {
      int result = this.signature != null ? this.signature.hashCode() : 0;
      return result * 31 + (this.searchTerm != null ? this.searchTerm.hashCode() : 0);
    }

    @Override
    public String toString() {
      return "OpenToSearch(signature=" + this.signature + ", searchTerm=" + this.searchTerm + ")";
    }
  }
}
