/*
 * Declares the columns and content address for links from an article or a challenge to a target
 * article, on top of the inherited authority address.
 */
package pl.velvilin.hellozdrowie.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class RelatedArticlesContract extends HZContract {

    // An article can be related to an article or a challenge
    protected interface ArticleReferenceColumns{

        public static final String TARGET_ARTICLE_ID = "target_article_id";
        public static final String TARGET_ARTICLE_TITLE = "target_article_title";
        public static final String TARGET_ARTICLE_PHOTO_URL = "target_article_photo_url";
        public static final String TARGET_ARTICLE_TYPE_ID = "target_article_type_id";

    }

    /**
     * One row combines the target columns with the article id and challenge id columns, so the
     * same table can hold links from either kind of source.
     */
    public static class ArticleReference implements BaseColumns, ArticleReferenceColumns, ArticleContract.ArticleIdColumns, ChallengeContract.ChallengeIdColumns{

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "relations");

        private ArticleReference() {}
    }

    /**
     * Holds only a path segment and has no URI of its own.
     */
    public static class RelatedArticles {

        public static final String CONTENT_DIRECTORY = "related";

        private RelatedArticles() {}
    }

}
