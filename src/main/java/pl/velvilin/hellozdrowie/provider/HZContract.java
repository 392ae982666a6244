package pl.velvilin.hellozdrowie.provider;

import android.net.Uri;

public abstract class HZContract {

    public static final String AUTHORITY = "pl.hellozdrowie";

    /**
     * Content URIs built from this reach only a provider registered under the same authority.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    protected interface MetaListColumns {

        String META_VISIBLE_ON_LIST = "meta_visible_on_list";
    }

    protected interface MetaUserColumns {

        String META_USER_ITEM = "meta_user_item";
    }
}
