// Stand-in for jtwitter's Twitter client (jtwitter is not served here): records the statuses and
// retweets it is asked to post instead of sending them.
package winterwell.jtwitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Twitter {

    public static final String SCREEN_NAME = "congres_user";

    /** Everything posted through any client, oldest first. */
    public static final List<Status> POSTED = new ArrayList<>();

    private final String name;

    public Twitter(String name, OAuthSignpostClient client) {
        this.name = name;
    }

    public String getScreenName() {
        return name != null ? name : SCREEN_NAME;
    }

    public Status updateStatus(String text) {
        return post(text, null, null);
    }

    public Status updateStatusWithMedia(String text, Long inReplyToStatusId, File media) {
        return post(text, media, null);
    }

    public Status getStatus(long id) {
        synchronized (POSTED) {
            for (Status status : POSTED)
                if (status.id == id)
                    return status;
        }
        return new Status(id, "", null, null);
    }

    public Status retweet(Status status) {
        return post(status.text, null, status);
    }

    private Status post(String text, File media, Status retweeted) {
        synchronized (POSTED) {
            Status status = new Status(POSTED.size() + 1, text, media, retweeted);
            POSTED.add(status);
            return status;
        }
    }

    public static class Status {
        public final long id;
        public final String text;
        public final File media;
        /** The status this one retweets, or null. */
        public final Status retweeted;

        Status(long id, String text, File media, Status retweeted) {
            this.id = id;
            this.text = text;
            this.media = media;
            this.retweeted = retweeted;
        }
    }
}
