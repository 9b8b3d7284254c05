package app.state

import mvi.Action

/** What the article screen asks its reducer: load, follow a link, rate, dismiss, reload, leave for a tab. */
sealed class ArticleAction : Action {
    data class LoadArticle(val articleId: String) : ArticleAction()
    data class LinkClicked(val url: String?, val linkedArticleUrls: Map<String, String>?) : ArticleAction()
    data class RateHelpful(val articleId: String) : ArticleAction()
    data class RateNotHelpful(val articleId: String) : ArticleAction()
    object Dismiss : ArticleAction()
    object Reload : ArticleAction()
    object OpenAnswer : ArticleAction()
    object OpenAsk : ArticleAction()
}
