/*
 * Defines the column names, content URIs and MIME types for challenges, their steps, a user's
 * progress through steps, and challenge statuses, as exposed through the app's content provider.
 * As in the article contract, protected interfaces group column name strings, and public nested
 * classes combine them with BaseColumns and with a URI under AUTHORITY_URI from HZContract.
 * Linking columns are shared by extension: ChallengeIdColumns feeds both StatusesColumns and
 * StepColumns, and ChallengeStepIdColumns feeds UserChallengeStepsColumns. A change to either
 * linking interface therefore alters several table contracts at once.
 */
package pl.velvilin.hellozdrowie.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ChallengeContract extends HZContract{

    protected interface ChallengeColumns {
        public static final String TITLE = "title";
        public static final String SLUG = "slug";
        public static final String LEAD = "lead";
        public static final String PHOTO_URL = "photo_url";
        public static final String PUBLICATE_AT = "publicate_at";
        public static final String IS_TOP10 = "is_top10";
        public static final String DIFFICULTY = "difficulty";
        public static final String DESCRIPTION = "description";
        public static final String DURATION = "duration";
        public static final String STEPS = "steps";
        public static final String UPDATED_AT = "updated_at";
        public static final String URL = "url";
    }

    /**
     * Through ChallengeIdColumns a status row holds both CHALLENGE_ID and CHALLENGE_URL next to
     * its own status fields.
     */
    protected interface StatusesColumns extends ChallengeIdColumns {
        public static final String STATUS = "status";
        public static final String USER_STEP_ID = "user_step_id";
        public static final String BARRIER_DATE = "barrier_date";
    }

    /**
     * POSITION also appears in StepColumns with the same value. The two interfaces are used by
     * different classes, so no clash arises, but a class implementing both could not use POSITION
     * by its simple name.
     */
    protected interface UserChallengeStepsColumns extends  ChallengeStepIdColumns{
        public static final String CREATED_AT = "created_at";
        public static final String STEP_STATUS = "step_status";
        public static final String USER_FAILED = "user_failed";
        public static final String POSITION = "position";
        public static final String CONFIRMED = "confirmed";
        public static final String UPDATED_AT = "updated_at";
        public static final String FROM_TIME = "from_time";
        public static final String TO_TIME = "to_time";

    }

    protected interface ChallengeStepIdColumns{
        public static final String STEP_ID = "step_id";
    }

    protected interface ChallengeIdColumns {
        public static final String CHALLENGE_ID = "challenge_id";
        public static final String CHALLENGE_URL = "challenge_url";
    }

    protected interface StepColumns extends ChallengeIdColumns{
        public static final String POSITION = "position";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String TIME_INTERVAL = "time_interval";
        public static final String VIDEO = "video";
    }

    /**
     * Also pulls in the shared list and user meta columns from HZContract. Any constant they
     * declare with the same name as one in ChallengeColumns would be ambiguous when read through
     * Challenge.
     */
    public static class Challenge implements BaseColumns, HZContract.MetaListColumns, HZContract.MetaUserColumns, ChallengeColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "challenges");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.challenges";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.challenge";
        private Challenge(){}

    }

    public static class ChallengeStep implements BaseColumns, StepColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "steps");
        public static final String CONTENT_DIRECTORY = "steps";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.challenge.steps";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.challenge.step";

        private ChallengeStep(){}
    }

    /**
     * Offers two path segments, user_steps and user_challenges, while its URI uses only
     * user_steps.
     */
    public static class UserChallengeStep implements BaseColumns, UserChallengeStepsColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "user_steps");
        public static final String CONTENT_DIRECTORY = "user_steps";
        public static final String USER_CONTENT_DIRECTORY = "user_challenges";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/pl.hellozdrowie.challenge.user_steps";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/pl.hellozdrowie.challenge.user_step";
        private UserChallengeStep(){}

    }

    /**
     * Has a URI but no MIME types. CHALLENGES_JOIN_CONTENT_DIRECTORY is a second path segment kept
     * beside the plain statuses one.
     */
    public static class Status implements BaseColumns, StatusesColumns{
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "statuses");
        public static final String CONTENT_DIRECTORY = "statuses";
        public static final String CHALLENGES_JOIN_CONTENT_DIRECTORY = "pending_challenges";
        private Status(){}
    }

}
