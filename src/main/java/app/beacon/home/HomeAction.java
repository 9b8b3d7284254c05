/*
 * Events the home view can emit: choosing a tab, opening the ask screen, or opening an article by
 * URL. SelectTab and OpenArticle compare by their single value, so two events carrying the same
 * tab or URL are equal. OpenAsk carries nothing and is used through its one shared instance.
 */
package app.beacon.home;

import mvi.ViewEvent;

import kotlin.jvm.internal.Intrinsics;

public abstract class HomeAction implements ViewEvent {
    /**
     * Unlike OpenArticle, this does not check its tab, so it may hold null. Equality, hashing and
     * toString all handle that case, and a null tab hashes to 0.
     */
    public static final class SelectTab extends HomeAction {
        public final HomeTab homeTab;

        public final HomeTab getHomeTab() {
            return this.homeTab;
        }

        public SelectTab(HomeTab homeTab) {
            super();
            this.homeTab = homeTab;
        }

        @Override
        public boolean equals(Object other) {
            // A reference check comes first. After that, only another SelectTab whose tab is equal
            // counts as equal, and null tabs match each other.
            if (this != other) {
                if (other instanceof SelectTab) {
                    SelectTab that = (SelectTab) other;
                    if (Intrinsics.areEqual(this.homeTab, that.homeTab)) {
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
            HomeTab homeTab = this.homeTab;
            return homeTab != null ? homeTab.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "SelectTab(homeTab=" + this.homeTab + ")";
        }
    }

    public static final class OpenAsk extends HomeAction {
        /**
         * OpenAsk does not override equals, so events compare by identity. Code should pass this
         * instance rather than create new ones.
         */
        public static final OpenAsk instance;

        static {
            OpenAsk openAsk = new OpenAsk();
            instance = openAsk;
        }
    }

    public static final class OpenArticle extends HomeAction {
        public final String articleUrl;

        public final String getArticleUrl() {
            return this.articleUrl;
        }

        public OpenArticle(String articleUrl) {
            super();
            // A null URL throws here, so any OpenArticle holds a URL.
            Intrinsics.checkNotNullParameter(articleUrl, "articleUrl");
            this.articleUrl = articleUrl;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof OpenArticle) {
                    OpenArticle that = (OpenArticle) other;
                    if (Intrinsics.areEqual(this.articleUrl, that.articleUrl)) {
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
            String articleUrl = this.articleUrl;
            // Because the constructor rejects null, this always hashes the URL itself.
            return articleUrl != null ? articleUrl.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "OpenArticle(articleUrl=" + this.articleUrl + ")";
        }
    }
}
