/*
 * A Glide url whose cache key drops the query string, so urls that differ only after the first '?'
 * share one cache entry.
 */
package app.attachment;

import com.bumptech.glide.load.model.GlideUrl;

import kotlin.jvm.internal.Intrinsics;


public final class QueryStrippedUrl extends GlideUrl {


    @Override
    public String getCacheKey() {
        String url = toStringUrl();
        Intrinsics.checkNotNullExpressionValue(url, "url");
        // For a/b.png?sig=1 the key is a/b.png; a url without '?' is its own key.
        if (url.contains("?")) {
            int queryStartIndex = url.indexOf("?");
            url = url.substring(0, queryStartIndex);
            Intrinsics.checkNotNullExpressionValue(url, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
        }
        return url;
    }

    public QueryStrippedUrl(String url) {
        super(url);
        Intrinsics.checkNotNullParameter(url, "url");
    }
}
