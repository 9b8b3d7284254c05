package app.articledetail;

import com.melvinia.beacon.internal.core.model.ArticleApi;
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;


/**
 * Small wrapper for converting {@link ArticleDetailsApi} into HTML article view
 */
public final class ArticleHtmlRenderer {

   @NotNull
   public final String render(@NotNull ArticleDetailsApi articleApi, @NotNull String relatedArticlesTitle) {
      // The body text is inserted as given, so it has to be HTML already. Only the related block
      // passes through the formatter.
      return "<!doctype html>\n            <html>\n            <head>\n            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>\n            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>\n            </head>\n            <body>\n                <div class=\"c-article-container\">\n                    <article id=\"fullArticle\">" + this.rewriteProtocolRelativeUrls(articleApi.getText()) + "</article>\n            </div>\n            " + this.renderRelatedArticles(articleApi.getRelated(), relatedArticlesTitle) + "\n            </body>\n            </html>";
   }

   // Protocol-relative image sources are turned into https ones.
   public final String rewriteProtocolRelativeUrls(String text) {
      return text.replace("src=\"//", "src=\"https://");
   }

   public final String renderRelatedArticles(List<ArticleApi.ArticleDocPreview> previews, String relatedArticlesTitle) {
      String html;
      // An empty list yields an empty string, so no heading is shown without cards.
      if (!previews.isEmpty()) {
         StringBuilder builder = new StringBuilder();
         Iterator<ArticleApi.ArticleDocPreview> iterator = previews.iterator();

         while(iterator.hasNext()) {
            ArticleApi.ArticleDocPreview preview = iterator.next();
            // The three %s slots are filled in order with the url, the name and the description.
            String value = "\n            <a href=\"%s\" class=\"c-RelatedArticles__card\">\n" + "                <div class=\"c-RelatedArticles__card-title\">%s</div>\n" + "                <div class=\"c-RelatedArticles__card-desc\">%s</div>\n" + "              </a>\n        ";
            String pre = preview.getPreview();
            String cleaned;
            if (pre != null) {
               cleaned = StringExtensionsKt.cleanUpPreview(pre);
            } else {
               cleaned = null;
            }

            String description;
            // A null preview gives an empty description instead of the text "null" that
            // String.format would print.
            if (cleaned == null) {
               description = "";
            } else {
               description = cleaned;
            }

            Object[] args = new Object[]{preview.getUrl(), preview.getName(), description};
            // Only the template is parsed as a format, so a % inside the url, name or description
            // is copied literally.
            String format = String.format(value, Arrays.copyOf(args, args.length));
            builder.append(format);
         }

         String fragment = builder.toString();
         String value = "\n            <div class=\"c-RelatedArticles\">\n                <div class=\"c-RelatedArticles__content\">\n                <div class=\"c-RelatedArticles__title\">%s</div>\n                    %s\n                </div>\n            </div>\n        ";
         Object[] variables = new Object[]{relatedArticlesTitle, fragment};
         // The title fills the first slot and the joined cards fill the second.
         html = String.format(value, Arrays.copyOf(variables, variables.length));
      } else {
         html = "";
      }

      return html;
   }
}
