/*
 * Models the article screens as navigation targets. Home, list and search are fixed routes exposed
 * as shared INSTANCE singletons, and the detail route carries an article id. The fixed routes do
 * not override equals, so they compare by identity and callers should reuse INSTANCE rather than
 * construct new ones. Detail routes compare by value, so two routes built from the same id are
 * interchangeable.
 */
package app.article;

import kotlin.jvm.internal.Intrinsics;

import app.ui.NavigationTarget;

public abstract class ArticleNavigation implements NavigationTarget {

    public ArticleNavigation() {
    }

    public static final class ArticleHomeRoute extends ArticleNavigation {
        public static final ArticleHomeRoute INSTANCE = new ArticleHomeRoute();

        public ArticleHomeRoute() {
            super();
        }
    }

    public static final class ArticleListRoute extends ArticleNavigation {
        public static final ArticleListRoute INSTANCE = new ArticleListRoute();

        public ArticleListRoute() {
            super();
        }
    }

    public static final class ArticleSearchRoute extends ArticleNavigation {
        public static final ArticleSearchRoute INSTANCE = new ArticleSearchRoute();

        public ArticleSearchRoute() {
            super();
        }
    }

    public static final class ArticleDetailRoute extends ArticleNavigation {

        public final String articleId;

        public ArticleDetailRoute(String articleId) {
            super();
            // Throws on a null id, so every detail route holds a non-null articleId.
            Intrinsics.checkNotNullParameter(articleId, "articleId");
            this.articleId = articleId;
        }

        public final String getArticleId() {
            return articleId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ArticleDetailRoute)) {
                return false;
            }
            ArticleDetailRoute route = (ArticleDetailRoute) other;
            // Equal exactly when the ids are equal: a route built from "42" equals any other built
            // from "42". hashCode below uses the same id, so routes behave consistently as map or
            // set keys.
            return Intrinsics.areEqual(articleId, route.articleId);
        }

        @Override
        public int hashCode() {
            String idValue = articleId;
            return idValue != null ? idValue.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Article(articleId=" + articleId + ")";
        }
    }
}
