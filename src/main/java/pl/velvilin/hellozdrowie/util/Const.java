/*
 * Gathers app-wide constants: the base web address and the integer ids used for data loaders and
 * dashboard sections.
 */
package pl.velvilin.hellozdrowie.util;

public class Const {

    /**
     * Ends in a slash because Utils.createHTML substitutes it for the leading slash of relative
     * src and href values, so "/img/a.png" becomes this base followed by "img/a.png" with no
     * doubled slash.
     */
    public final static String HZ_URL = "http://www.portal.example/";

    /**
     * Loaders that share one LoaderManager are told apart only by id, and a repeated id hands back
     * the loader that already exists. Each value in this class is currently distinct, and the
     * values are not kept in numeric order.
     */
    public final static int ARTICLE_LAST_TIMESTAMP_LOADER_ID = 1;
    public final static int KNOWLEDGE_LAST_TIMESTAMP_LOADER_ID = 2;
    public final static int CHALLENGE_LAST_TIMESTAMP_LOADER_ID = 3;
    public final static int CATEGORIES_LOADER_ID = 100;
    public final static int ARTICLE_LIST_LOADER_ID = 1000;
    public final static int USER_CHALLENGES_STATUSES_LOADER_ID = 10001;
    public final static int ARTICLE_TYPE_LIST_LOADER_ID = 1100;
    public final static int ARTICLE_IMAGES_LOADER_ID = 1200;
    public final static int ARTICLE_SLUG_LOADER_ID = 120;
    public final static int CHALLENGE_SLUG_LOADER_ID = 121;
    public final static int CHALLENGE_TAB_LOADER_ID = 130;
    public final static int ARTICLE_DETAILS_LOADER_ID = 200000000;
    public final static int ARTICLE_PAGES_LOADER_ID = 100000000;
    public final static int ARTICLE_REFERENCE_LOADER_ID = 400000000;
    public final static int ARTICLE_FAVORITE_LOADER_ID = 300000000;
    public final static int CHALLENGE_LOADER_ID = 500000000;
    public final static int CHALLENGE_STEP_LOADER_ID = 600000000;
    public final static int CHALLENGE_STEP_NOTES_LOADER_ID = 20000;
    public final static int KNOWLEDGE_LOADER_ID = 900;
    public final static int KNOWLEDGE_REFERENCE_LOADER_ID = 901;
    public final static int KNOWLEDGE_QUESTION_LOADER_ID = 902;
    public final static int KNOWLEDGE_ANSWERS_LOADER_ID = 903;

    public final static int DASHBOARD_PENDING_CHALLENGES_ID = 200;
    public final static int DASHBOARD_NEW_CHALLENGE_ID = 201;
    public final static int DASHBOARD_RECOMENDED_ARTICLE_ID = 202;
    public final static int DASHBOARD_LATEST_ARTICLES_ID = 203;

}
