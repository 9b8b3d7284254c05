/*
 * Serves every BeaconApiClient call offline, answering from JSON text in the companion object or
 * from fixed literal values instead of a network. Fetch methods turn their constant into the
 * matching model type with JsonMapper.mapper.forType(...).fromJson(...), and most methods first
 * suspend in awaitMockLatency to imitate a slow round trip. No argument (ids, search terms, page
 * numbers, drafts, tokens) affects the result, and the class keeps no mutable state, so repeated
 * calls in any order return identical data. Write-style calls do nothing beyond the delay and
 * return fixed ids, flags or statuses, while both file-download calls throw.
 */
package app.mock

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AgentsApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldApi
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.domain.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import download.FileDownload
import json.JsonMapper
import kotlinx.coroutines.delay
import message.Attachment
import message.MessageDraft
import parsing.ResponseParser

/**
 * Callers can swap this in wherever a BeaconApiClient is expected. Each override either returns
 * canned data or throws, so screens can be exercised without a backend.
 */
class MockBeaconApiClient(private val parser: ResponseParser) :
    BeaconApiClient {

    /**
     * Every payload is a raw string, so its indentation and line breaks are part of the text. This
     * is harmless because JSON ignores whitespace between tokens. Editing a payload changes what
     * every caller of the matching method sees. A key that no longer fits the target model may
     * make that method's parse fail.
     */
    companion object {
        /**
         * getChatToken and getAnonymousChatToken both read the token field from this payload.
         * While it parses, neither falls back to its default string.
         */
        const val TOKEN_JSON =
            """
        {
            "token":"eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIyNlFwdGZNTVM4dHVrNnVPRTBocnpjZnRoYmNJRWpPODNBdTBnUFp0RzdDbHJJeE41eGFvZjFKdllnMjJSV2tldzRTcE1qSFJRRzkyV0JJQ2xGcEFwS2JSeTYvamsxcUNBMFVOelI5UnU2N2N1Lzk2QThlWllna2xHbTl3VjVHejRUcUFXUFZlWUM5cUdZY3VtNEJuUkZGNnFvQUZHRXlwOUJDMXVjV3FoZHhNT0tEZ3AzS0RKRUkzQXpKUmlreENEdzhQZHZDK0ZyK055UzRhK0VYSVBaM1NtRURtY3BReUY4bjBPRHZ3N1Vhekl5UGdmU2srNVRuSUJPNVFwYUZSOUMwN3JEakFiNmE2VXg5RERPS0tYTXdVSXlLdGhkRXpCUUZicEFiUE1kNVJ3MUhqWmxSc0VFRkx3NXdzckJTMlVaK2pNeWxSSzRGNGVxaEN5UHJRYXI3RzdkYTM0RmREeFdNVkJjQ1gxZ09razNIYm15NUpGR3hmS3h0ZVVndjNYK1NrZ3ZLR1ZFY2pKejJVKzNJdEtwODM4eXpjU09aQUZJQnY0a25jekxOM3JwazlOL0dHMktsTmlWT016RjJod0F0QkRMNndNVEQzcXlvUm9hT3NNeHpJUFlzOGw0MFZTOVp5U29PYzBJVEhzd0F1ZVN2TjFBQVk3NmkyNUd1ckNQZzJINjE1UDJyc2hFT2I0NmphaDdSTWF4eWNldlNmVy9ObHB4VmwyemlReXBWeVdId1hQSXpxdG1NZjl4SUptMkpVVzhJdUZvYUVJVVAyc3RTTEpGUFA5S0hzVGxobWI4dlFCV1FGcU1wcnBPSE5FUytNSUVzNlhHc3U5MHZhamozdU02L3l2dG9sUit1Nkx1LzJraWRQV2VEckR5bDQzMkVWZkVnUkpFNFFweDI0VjFycU44ZWR0YUVKK2hVTXhUMzlQZVkzMERGSU1RdXU0Kytjd3p1eTZuZXl4WGRFdVZWay8wQTBqalBCUW5lVlNnRks6Vm9KbE1RL3Rla0Jna1dOYyIsImlzcyI6ImJlYWNvbi1hcGkiLCJleHAiOjE1NTY3MTgxMDAsImlhdCI6MTU1NjcxNDUwMCwianRpIjoiOWU0MzczNmUtNjliNi00MWNkLWJiYTctN2U2MWUwZDcyMDc2In0.kJ1C4kE9EJfc6NCOIMgOSlkUj1Fn9V9-G5qBT_PA7uw"
        }
        """
        /**
         * Parsed by getBeaconConfig into BeaconConfigApi. Its flags turn on docs, messaging, chat,
         * attachments and custom fields, so UI driven by this config shows all of those paths.
         */
        const val BEACON_CONFIG_JSON = """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true,
                    "showGetInTouch":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

        /**
         * Returned by getArticleById whatever id is requested. It holds two related entries, so
         * screens listing related articles always show two.
         */
        const val ARTICLE_DETAILS_JSON = """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.melvinia.net/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Help Scout",
                        "url":"http://docs.melvinia.net/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.melvinia.net/article/229-multiple-docs-sites"
            }
        """

        /**
         * Mixes three items of type "article" with two of type "link". getSuggestions passes each
         * item through BeaconArticlesSuggestionConverter, which turns this one envelope into a
         * list of ArticleApi.
         */
        const val ARTICLE_SUGGESTIONS_JSON = """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://docs.sample.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.sample.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.sample.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://melvinia.com","text":"Help Scout"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

        /**
         * The paging block is fixed at page 1 of 4 with a count of 75, but only two items are
         * present. Whatever page is requested, searchForArticles returns these same two items with
         * this same paging.
         */
        const val ARTICLE_SEARCH_JSON = """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Help Scout conversations via your email client...",
                 "url":"http://docs.melvinia.net/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Help Scout",
                 "preview":"A mailbox in Help Scout is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.melvinia.net/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

        /**
         * Both conversation items share id 1234. Like the search payload, the paging claims 4
         * pages and 75 conversations while only two items come back for every page number.
         */
        const val CONVERSATIONS_JSON = """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Harry Hoola",
                        "initials": "HH",
                        "image": "https://avatars.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Jordan Mills",
                        "initials": "JM",
                        "image": "https://avatars.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Jordan Mills",
                      "initials":"JM",
                      "image":"https://cdn.example/users/120359.49685.png"
                    },
                    {
                      "name":"Casey Lane",
                      "initials":"CL",
                      "image":"https://cdn.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Harry Hoola",
                        "initials": "HH",
                        "image": "https://avatars.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Jordan Mills",
                        "initials": "JM",
                        "image": "https://avatars.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Jordan Mills",
                      "initials":"JM",
                      "image":"https://cdn.example/users/120359.49685.png"
                    },
                    {
                      "name":"Casey Lane",
                      "initials":"CL",
                      "image":"https://cdn.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

        /**
         * Three message threads under paging that reports page 3 of 4 with pageSize 10 and count
         * 32. getConversationThreads returns them unchanged for any conversation or page.
         */
        const val CONVERSATION_THREADS_JSON = """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

        /**
         * Unlike the threads payload, the threads here sit inside the conversation object with
         * their own nested paging block. Both threads list one entry under uploadAttachmentStates.
         */
        const val CONVERSATION_JSON = """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Jordan Mills",
              "initials":"JM",
              "image":"https://cdn2.example/users/1.1.jpg"
            },
            {
              "name":"Casey Lane",
              "initials":"CL",
              "image":"https://cdn2.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "createdBy": {
                      "type": "user",
                      "name": "Jordan Mills",
                      "initials": "JM",
                      "image": "https://avatars.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "createdBy": {
                      "type": "user",
                      "name": "Robin Hale",
                      "initials": "RH",
                      "image": "https://cdn.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

        /**
         * Five agents, each with name, initials and an image URL, parsed through AgentsApi by
         * getAgents.
         */
        const val AGENTS_JSON = """
        {
            "items": [
                {
                    "name": "Morgan Reed",
                    "initials": "MR",
                    "image": "https://avatars.example/users/4338.494.jpg"
                },
                {
                    "name": "Taylor Brooks",
                    "initials": "TB",
                    "image": "https://avatars.example/users/4359.536.jpg"
                },
                {
                    "name": "Buddy Tester",
                    "initials": "BT",
                    "image": "https://avatars.example/users/4351.538.jpg"
                },
                {
                    "name": "Jamie Ford",
                    "initials": "JF",
                    "image": "https://1.gravatar.com/avatar/00000000000000000000000000000000"
                },
                {
                    "name": "Drew Parker",
                    "initials": "DP",
                    "image": "https://avatars.example/users/4351.538.jpg"
                }
            ]
        }
        """

        /**
         * One optional single-line field with an empty options list and one required dropdown with
         * two options. A form built from this list therefore needs the dropdown answered before it
         * can be submitted.
         */
        const val CUSTOM_FIELDS_JSON = """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

        /**
         * getConversationsCount returns this count field directly, so callers always get 75.
         */
        const val CONVERSATIONS_COUNT_JSON = """
            {
                "count" : 75
            }
            """
    }

    /**
     * Parses first and then waits, unlike most other methods here, which wait before parsing.
     */
    override suspend fun getSuggestions(): List<ArticleApi> {
        // The parse may yield null. That case is handled below, so this method never throws on a
        // null result.
        val response = JsonMapper.mapper
            .forType(ArticleSuggestionsResponseApi::class.java)
            .fromJson(ARTICLE_SUGGESTIONS_JSON)

        // A new converter is built on every call. None is held on the instance.
        val articleConverter = BeaconArticlesSuggestionConverter()
        awaitMockLatency()
        // If the response or its items list is null, orEmpty gives an empty list, so the result is
        // then empty rather than a failure. Otherwise the five raw items map one-to-one into five
        // ArticleApi values.
        return response?.items
            .orEmpty()
            .map { articleConverter.map(it) }
    }

    /**
     * The requested id is ignored. If the parse returns null, the !! throws NullPointerException
     * instead of returning an empty article.
     */
    override suspend fun getArticleById(id: String): ArticleDetailsApi {
        awaitMockLatency()
        return JsonMapper.mapper.forType(ArticleDetailsApi::class.java).fromJson(ARTICLE_DETAILS_JSON)!!
    }

    /**
     * The search term and page are not read. Each call parses ARTICLE_SEARCH_JSON again, so
     * callers never share one result instance.
     */
    override suspend fun searchForArticles(term: String, page: Int): ArticleSearchResponseApi {
        val response = JsonMapper.mapper.forType(ArticleSearchResponseApi::class.java).fromJson(
            ARTICLE_SEARCH_JSON
        )
        awaitMockLatency()
        // The !! applies only after the delay has run. A null parse therefore still costs the full
        // latency before it throws NullPointerException.
        return response!!
    }

    /**
     * Only waits; no rating is stored, so rating the same article twice behaves the same as once.
     */
    override suspend fun rateArticle(articleId: String, rating: String) {
        awaitMockLatency()
    }

    /**
     * Only waits; the feedback body is discarded.
     */
    override suspend fun sendArticleFeedback(articleId: String, body: ArticleFeedbackBodyApi) {
        awaitMockLatency()
    }

    /**
     * Waits first, then returns the parsed config. A null parse throws NullPointerException
     * through the !!.
     */
    override suspend fun getBeaconConfig(): BeaconConfigApi {
        awaitMockLatency()
        return JsonMapper.mapper
            .forType(BeaconConfigApi::class.java)
            .fromJson(BEACON_CONFIG_JSON)!!
    }

    /**
     * The page number has no effect, so paging through all four advertised pages yields the same
     * two conversations each time.
     */
    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        awaitMockLatency()
        return JsonMapper.mapper.forType(BeaconConversationsApi::class.java).fromJson(CONVERSATIONS_JSON)!!
    }

    /**
     * Reports success for any conversation id without recording a subscription.
     */
    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        awaitMockLatency()
        return true
    }

    /**
     * The declared result is List<CustomField>, while parsing goes through the CustomFieldApi
     * wrapper and unwraps its items.
     */
    override suspend fun getCustomFields(): List<CustomField> {
        awaitMockLatency()
        // The safe call and the !! together mean a null wrapper or a null items list both end in
        // NullPointerException. Unlike getSuggestions, this method has no empty-list fallback.
        return JsonMapper.mapper.forType(CustomFieldApi::class.java).fromJson(CUSTOM_FIELDS_JSON)?.items!!
    }

    /**
     * Neither conversationId nor page is read. Every conversation therefore shows the same three
     * threads, reported as page 3.
     */
    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int
    ): ConversationThreadsApi {
        awaitMockLatency()
        return JsonMapper.mapper.forType(ConversationThreadsApi::class.java).fromJson(CONVERSATION_THREADS_JSON)!!
    }

    /**
     * Goes through BeaconConversationsCountApi and returns its count as an Int. A null parse
     * throws NullPointerException.
     */
    override suspend fun getConversationsCount(): Int {
        awaitMockLatency()
        return JsonMapper.mapper.forType(BeaconConversationsCountApi::class.java)
            .fromJson(CONVERSATIONS_COUNT_JSON)!!.count
    }

    /**
     * Any user, with any fields, is reported back as CustomerStatus.UPDATED.
     */
    override suspend fun identifyCustomer(user: BeaconUser): CustomerStatus {
        awaitMockLatency()
        return CustomerStatus.UPDATED
    }

    /**
     * Like getCustomFields, a null wrapper or null items list throws instead of returning an empty
     * list.
     */
    override suspend fun getAgents(): List<BeaconAgent> {
        awaitMockLatency()
        return JsonMapper.mapper.forType(AgentsApi::class.java).fromJson(AGENTS_JSON)?.items!!
    }

    /**
     * The conversation, optional thread id and tags are all ignored. The call finishes after the
     * delay with no effect.
     */
    override suspend fun updateConversationTags(
        conversationId: String,
        threadId: String?,
        tags: List<String>
    ) {
        awaitMockLatency()
    }

    /**
     * Skips awaitMockLatency and returns at once. The same token string comes back for any
     * visitorId, including null.
     */
    override suspend fun getChatToken(visitorId: String?): String {
        val tokenApi = JsonMapper.mapper.forType(TokenApi::class.java).fromJson(TOKEN_JSON)
        // The Elvis falls back to "chat_token" only when the parse gives null or its token field
        // is null.
        return tokenApi?.token ?: "chat_token"
    }

    /**
     * The draft, custom field values, timeline and metadata are discarded. After the delay, every
     * conversation gets the same id, so two creations cannot be told apart by id.
     */
    override suspend fun createConversation(
        draft: MessageDraft,
        customFields: List<CustomFieldValue>,
        timeline: List<TimelineEvent>,
        metadata: Map<String, String>
    ): String {
        awaitMockLatency()
        return "MOCK_CONVO_ID"
    }

    /**
     * Returns the CONVERSATION_JSON payload for any id. That payload's own id stays 1234, so it
     * need not match the id the caller asked for.
     */
    override suspend fun getConversation(conversationId: String): ConversationApi {
        awaitMockLatency()
        return JsonMapper.mapper.forType(ConversationApi::class.java).fromJson(CONVERSATION_JSON)!!
    }

    /**
     * Every upload is reported under the one fixed id "MOCK_ATTACHMENT_ID", whatever the
     * attachment.
     */
    override suspend fun uploadAttachment(attachment: Attachment): String {
        awaitMockLatency()
        return "MOCK_ATTACHMENT_ID"
    }

    /**
     * Throws RuntimeException immediately, without the latency delay. Callers must be ready to
     * handle this throw.
     */
    override suspend fun downloadFile(url: String): FileDownload {
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * Reads the same TOKEN_JSON as getChatToken with no delay. Only the fallback string differs.
     */
    override suspend fun getAnonymousChatToken(): String {
        val tokenApi = JsonMapper.mapper.forType(TokenApi::class.java).fromJson(TOKEN_JSON)
        return tokenApi?.token ?: "anonymous_chat_token"
    }

    /**
     * Waits the full delay and only then throws RuntimeException. From the caller's view this
     * looks like a slow request that failed.
     */
    override suspend fun downloadThreadAttachment(
        conversationId: String,
        attachmentId: String
    ): FileDownload {
        awaitMockLatency()
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * Accepts any push token and reports true without storing it.
     */
    override suspend fun registerPushToken(token: String): Boolean {
        awaitMockLatency()
        return true
    }

    // Simulates network latency for the mocked calls
    suspend fun awaitMockLatency() {
        // delay suspends the calling coroutine for 1500 milliseconds without blocking its thread,
        // so mocked calls on the main dispatcher do not freeze the UI. Changing this value changes
        // the wait for every method that calls it.
        delay(1500)
    }
}
