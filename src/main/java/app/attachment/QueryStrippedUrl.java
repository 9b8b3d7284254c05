package app.attachment;

import com.bumptech.glide.load.model.GlideUrl;

import kotlin.jvm.internal.Intrinsics;

import te.u_2;

/**
 * A Glide URL whose c() value drops the query string, so URLs differing only in their query map to
 * the same value.
 */
public final class QueryStrippedUrl extends GlideUrl {


    @Override
    public String c() {
        String url = h();
        Intrinsics.d(url, "url");
        // Cuts at the first "?"; for example, "a.png?sig=1" becomes "a.png". URLs without "?" are
        // returned unchanged.
        if (u_2.J(url, "?", false, 2, null)) {
            int queryStartIndex = u_2.Z(url, "?", 0, false, 6, null);
            url = url.substring(0, queryStartIndex);
            Intrinsics.d(url, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
        }
        return url;
    }

    public QueryStrippedUrl(String url) {
        super(url);
        Intrinsics.e(url, "url");
    }
}
