/*
 * Holds the relative endpoint paths of the backend service, plus one image path template, and
 * joins any of them to a host read from the config store. Paths written with braces, such as {id},
 * {userId}, {pollId}, {couponId}, {version} and {0}, are templates whose placeholders the caller
 * must replace; get does no substitution. get only concatenates the configured apiHost with the
 * path. No separator is added, so the stored host must end with its own slash: a host ending in
 * "/" plus "mobile.svc/v3/statistic" gives host/mobile.svc/v3/statistic.
 */
package be.torlenix.congres.utils;

import be.torlenix.congres.db.SQLiteDataHelper;

public final class ApiUrls {
    /**
     * Paths under mobile.svc carry their version as a segment (v3, v3.2). Changing the version
     * means editing the string itself.
     */
    public static final String LAST_VERSION = "mobile.svc/v3/update-info/";
    /**
     * {id} is a placeholder left for the caller to fill in before the path is passed to get.
     */
    public static final String FAVORITE_SCHEDULES = "meetandmatch.svc/users/{id}/schedules";
    /**
     * Same resource as SCHEDULE_RATE, but under the v3.2 segment instead of v3, so the two
     * constants point at different service versions.
     */
    public static final String SCHEDULE_RATINGS = "mobile.svc/v3.2/schedules/rate";
    public static final String SCHEDULE_RATE = "mobile.svc/v3/schedules/rate";
    public static final String SCHEDULE_INTERESTED = "meetandmatch.svc/users/schedules/interested";
    public static final String STATISTIC = "mobile.svc/v3/statistic";
    public static final String MB_ATTACH_IN_BEACON_DEVICE = "meetandmatch.svc/users/{id}/inbeacon";
    public static final String LOOK_N_FEEL = "mobile.svc/lookandfeel/data/";
    public static final String GLOBAL_EVENTS = "globalevents.svc/events";
    public static final String PUBLIC_EVENTS = "mobile.svc/v3/accounts/public/update/";
    /**
     * TIMELINE, TIMELINE_CHECK and TIMELINE_MESSAGES hold identical strings but are separate
     * constants, so editing one leaves the others unchanged.
     */
    public static final String TIMELINE = "mobile.svc/v3.2/timeline";
    /**
     * The {id} here sits after "reactions/", so it identifies a reaction rather than a timeline
     * message, unlike TIMELINE_REACTION below.
     */
    public static final String TIMELINE_REACTION_DELETE = "mobile.svc/v3.2/timeline/reactions/{id}";
    public static final String TIMELINE_REACTION = "mobile.svc/v3.2/timeline/{id}/reactie";
    public static final String TIMELINE_FLAG_MESSAGES = "mobile.svc/v3.2/timeline/{id}/flag";
    public static final String TIMELINE_FLAG_REACTION = "mobile.svc/v3.2/timeline/reactions/{id}/flag";
    public static final String TIMELINE_CHECK = "mobile.svc/v3.2/timeline";
    public static final String TIMELINE_LIKE = "mobile.svc/v3.2/timeline/{id}/like";
    public static final String TIMELINE_MESSAGE = "mobile.svc/v3.2/timeline/{id}";
    public static final String TIMELINE_MESSAGES = "mobile.svc/v3.2/timeline";
    public static final String UPDATE = "mobile.svc/v3/update/";

    public static final String MY_CONTENT = "meetandmatch.svc/users/{id}/mycontent";
    /**
     * Has two placeholders, {userId} and {id}, and both must be replaced before the path is used.
     */
    public static final String ATTACH_OR_DELETE_MY_CONTENT = "meetandmatch.svc/users/{userId}/mycontent/{id}";
    public static final String NOTIFICATION_REGISTER = "mobile.svc/integration/devices";
    public static final String NOTIFICATION_UNREGISTER = "mobile.svc/integration/devices/unsubscribe";
    public static final String DEVICE_LOCALIZATION = "mobile.svc/integration/devices/{id}/localization";

    public static final String SEND_V_CARD = "mail.svc/vcard";
    public static final String SEND_EMAIL = "mail.svc/v2/email";

    public static final String UPDATE_EVENTS_LIST = "meetandmatch.svc/users/accounts";

    public static final String MB_USER_GOOGLE = "meetandmatchsecure.svc/user/googleplus";
    public static final String MB_USER_SOCIAL_REGISTER = "meetandmatchsecure.svc/social";
    public static final String MB_USER_LINKEDIN = "meetandmatchsecure.svc/user/linkedin";
    public static final String MB_USER_TWITTER = "meetandmatchsecure.svc/user/twitter";
    public static final String MB_USER_FACEBOOK = "meetandmatchsecure.svc/user/facebook";
    public static final String MB_USER_EDIT = "meetandmatchsecure.svc/user";
    public static final String MB_USER_REGISTER = "meetandmatchsecure.svc/createandlogin";
    public static final String MB_USER_FAVORITES = "meetandmatch.svc/users/{id}/favorite";
    public static final String MB_USER_FAVORITE_NEWS = "meetandmatch.svc/users/{id}/news";
    public static final String MB_USER_RECOVER_PASSWORD = "meetandmatch.svc/users/password/recover";
    public static final String MB_USER_UPDATE_PASSWORD = "meetandmatch.svc/users/{id}/password/update";

    public static final String EXTERNAL_LOGIN = "meetandmatchsecure.svc/login";
    public static final String EXTERNAL_CODE_LOGIN = "meetandmatch.svc/users/code/generation";


    public static final String MEETINGS = "mobile.svc/ey/users/{id}/meetings";
    public static final String MEETINGS_TIME = "mobile.svc/ey/users/{id}/meetings-time";

    /**
     * Has two placeholders: {id} in the user segment and {pollId} in the poll segment.
     */
    public static final String POLL_VOTE = "meetandmatch.svc/users/{id}/polls/{pollId}/vote";
    public static final String POLL_IS_VOTED = "meetandmatch.svc/users/{id}/polls/{pollId}/voted";

    public static final String SWIPE_USER_LIST = "mobile.svc/ey/swipe/users/{id}/userslist";
    public static final String SWIPE_USER_RATE = "mobile.svc/ey/swipe/users/{id}/rate";
    public static final String SWIPE_USER_MATCHES = "mobile.svc/ey/swipe/users/{id}/matches";


    public static final String USERS_IN_EVENT = "mobile.svc/v3/account/users";

    public static final String BUCKETS_DELETE = "mobile.svc/v3.2/bucketlist/{id}/goal/delete";
    public static final String BUCKETS_LIST = "mobile.svc/v3.2/bucketlist/{id}/goals";
    public static final String BUCKETS_CREATE = "mobile.svc/v3.2/bucketlist/{id}/goal";

    public static final String MB_CHATS = "meetandmatch.svc/private/messages";
    /**
     * The only template whose placeholder is {version} rather than an identifier.
     */
    public static final String MB_MESSAGES = "meetandmatch.svc/messages/{version}";
    public static final String MB_CREATE_MESSAGE = "meetandmatch.svc/messages";

    public static final String USER_GALLEY = "meetandmatch.svc/users/gallery";
    public static final String USER_SHARED_GALLEY = "meetandmatch.svc/users/sharedgallery";
    public static final String USER_ALBUM = "meetandmatch.svc/users/album";
    public static final String USER_CREATE_IMAGE = "meetandmatch.svc/users/album/{id}/image";
    public static final String USER_DELETE_IMAGE = "meetandmatch.svc/users/image/{id}";
    public static final String USER_SHARE_IMAGE = "meetandmatch.svc/users/image/share";

    public static final String INVITATIONS = "mobile.svc/ey/users/{id}/invitations";
    public static final String INVITATIONS_REVIEW = "mobile.svc/ey/invitations/{id}/review";
    /**
     * Uses the {0} placeholder form, which is the token that AsyncImageLoader's six-argument
     * displayImage replaces with an image id. For example, id 7 turns this into logos/7.png.
     */
    public static final String IMAGE_PROVIDER_EX = "logos/{0}.png";

    public static final String COUPONS = "meetandmatch.svc/users/coupons";
    /**
     * {couponId} must be replaced with the coupon's identifier before the request is made.
     */
    public static final String COUPON_CHECK = "meetandmatch.svc/users/coupon/{couponId}/check";

    /**
     * Uses %s%s, so a null host is formatted as the literal text null in front of the path.
     */
    public static String get(SQLiteDataHelper dbHelper, String urlPart) {
        return String.format("%s%s", ConfigUnits.getString(dbHelper, "apiHost"), urlPart);
    }

}
