package beacon.data;

import com.melvinia.beacon.internal.core.model.ArticleApi;
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi;
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi;
import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi;
import com.melvinia.beacon.internal.domain.model.BeaconAgent;
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.domain.model.ConversationApi;
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi;
import com.melvinia.beacon.internal.domain.model.CustomField;

import java.io.IOException;
import java.util.List;

import kotlin.Unit;

import tb.d_2;

/**
 * Remote calls for articles, conversations, agents, custom fields, unread count and configuration.
 * Every method declares IOException, so each call site must handle a failed request. Each method
 * takes a trailing completion argument and returns Object.
 */
public interface BeaconApi {
    Object getArticles(d_2<? super List<? extends ArticleApi>> $completion) throws IOException;

    Object getArticleDetails(String articleId, d_2<? super ArticleDetailsApi> $completion) throws IOException;

    /**
     * The query and page number are passed together, so each call fetches one page of results for
     * one query.
     */
    Object searchArticles(String query, int page, d_2<? super ArticleSearchResponseApi> $completion) throws IOException;

    Object sendArticleVote(String articleId, String vote, d_2<? super Unit> $completion) throws IOException;

    Object submitArticleFeedback(String articleId, ArticleFeedbackBodyApi articleFeedbackBodyApi, d_2<? super Unit> $completion) throws IOException;

    Object getBeaconAgents(d_2<? super List<BeaconAgent>> $completion) throws IOException;

    Object getConversations(int page, d_2<? super BeaconConversationsApi> $completion) throws IOException;

    Object getConversation(String conversationId, d_2<? super ConversationApi> $completion) throws IOException;

    Object getCustomFields(d_2<? super List<CustomField>> $completion) throws IOException;

    Object getConversationThreads(String conversationId, int page, d_2<? super ConversationThreadsApi> $completion) throws IOException;

    Object getUnreadCount(d_2<? super Integer> $completion) throws IOException;

    /**
     * This is the only call that takes a CacheMode, so callers choose per request how the
     * configuration is obtained.
     */
    Object getBeaconConfig(CacheMode cacheMode, d_2<? super BeaconConfigApi> $completion) throws IOException;
}
