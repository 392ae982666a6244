/*
 * Defines the column names, content URIs and MIME types that describe article, page, category and
 * favorite data for code that talks to the app's content provider. Small protected interfaces each
 * hold a group of column name strings. The public nested classes combine those groups with
 * BaseColumns, which adds the _ID and _COUNT names, and pair them with a URI built under
 * AUTHORITY_URI inherited from HZContract. Because interfaces are combined, a column name added to
 * one interface reaches every class that implements it or an interface extending it.
 */
package pl.velvilin.hellozdrowie.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schemat tabel z informacjami o artykułąch.
 */
public class ArticleContract extends HZContract{

    /**
     * Full article row columns. Extending BaseArticleColumns adds title, publication date, author,
     * type and URL, so Article and CategoryArticles expose all of those too.
     */
    protected interface ArticleColumns extends BaseArticleColumns{
        public static final String SLUG = "slug";
        public static final String LEAD = "lead";
        public static final String CATEGORY_ID = "category_id";
        public static final String PHOTO_URL = "photo_url";
        public static final String UPDATED_AT = "updated_at";
    }
    protected interface MetaArticleColumns {
        public static final String META_VISIBLE_ON_TYPE_LIST = "meta_visible_on_type_list";
    }
    protected interface BaseArticleColumns{
        public static final String TITLE = "title";
        public static final String PUBLICATE_AT = "publicate_at";
        public static final String AUTHOR = "author";
        public static final String TYPE_ID = "type_id";
        public static final String URL = "url";
    }
    /**
     * Through ArticleIdColumns each page row also carries ARTICLE_ID. PHOTO_URL here has the same
     * value as in ArticleColumns, and a class implementing both interfaces could not refer to
     * PHOTO_URL by its simple name, because Java reports the inherited field as ambiguous.
     */
    protected interface ArticlePageColumns extends ArticleIdColumns{
        public static final String NUMBER = "number";
        public static final String PHOTO_URL = "photo_url";
        public static final String SUBTITLE = "subtitle";
        public static final String CONTENT = "content";
        public static final String VIDEO_URL = "video_url";
    }
    protected interface ArticleIdColumns{
        public static final String ARTICLE_ID = "article_id";
    }

    protected interface CategoryColumns {
        public static final String NAME = "name";
        public static final String POSITION = "position";
        public static final String SLUG = "slug";
    }


    /**
     * These are compile-time int constants, so their values are copied into the code that uses
     * them when that code is compiled.
     */
    public static final int CATEGORY_ID_HEALTH_STYLES = 7;
    public static final int TYPE_ID_BLOG = 2;
    public static final int TYPE_ID_GALLERY = 5;

    public static class Category implements BaseColumns, CategoryColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "categories");
        /**
         * The MIME types follow the Android cursor convention: the dir form names a set of rows
         * and the item form names a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.categories";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.category";
        private Category(){}
    }

    public static class Article implements BaseColumns, HZContract.MetaListColumns, MetaArticleColumns, ArticleColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "articles");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.articles";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.article";
        private Article(){}

        public static class User implements BaseColumns, ArticleIdColumns, ArticleColumns {
            /**
             * withAppendedPath adds "articles/user" as an encoded path, so the slash stays a
             * separator and this URI sits two segments deep, below the articles URI.
             */
            public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "articles/user");
            public static final String CONTENT_DIRECTORY = "user";
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.user.articles";
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.user.article";
        }
    }

    public static class ArticlePage implements BaseColumns, ArticlePageColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "pages");
        public static final String CONTENT_DIRECTORY = "pages";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.article.pages";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.article.page";
        private ArticlePage(){}
    }

    /**
     * Holds no URI or MIME types, only the path segment "content". It unites the basic article
     * columns with the page columns, so one row shape can carry both; the two groups share no
     * constant names, so every name here resolves without ambiguity.
     */
    public static class ArticleContent implements BaseArticleColumns, ArticlePageColumns {
        public static final String CONTENT_DIRECTORY = "content";
        private ArticleContent(){}
    }

    /**
     * Its URI is also two segments deep, and it declares only a dir MIME type with no item form.
     */
    public static class CategoryArticles implements BaseColumns, ArticleColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,"articles/category");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.articles.category";
        private CategoryArticles(){}
    }

    /**
     * Implements only BaseColumns, so this contract names no favorite columns beyond _ID and
     * _COUNT.
     */
    public static class ArticleFavorite implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "favorites");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.articles.favorite";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.articles.favorite";
        private ArticleFavorite(){};
    }
}
