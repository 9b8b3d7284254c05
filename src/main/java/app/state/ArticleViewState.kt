package app.state

import app.articledetail.ArticleState
import mvi.MessageOutcome

/** The article screen's stack of articles, the newest last. */
data class ArticleViewState(val requiresAuth: Boolean, val articles: List<ArticleState> = emptyList()) : MessageOutcome
