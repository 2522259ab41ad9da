/*
 * Holds one tweet for display: its raw text, author names, status id and posted time, plus two
 * lazily built display values. setAgo parses the raw time string into a Date right away.
 * getPreparedMessage turns the text into HTML with colored hashtags and caches it until setMessage
 * clears it. getPreparedTweetInfo hands the model and its age to TwitterUtils and caches the
 * result until resetTweetInfo is called.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.TwitterUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterModel {
    /**
     * Color used for hashtag markup; only its low 24 bits end up in the HTML.
     */
    private int hashTagColor;

    public TwitterModel(int hashTagColor) {
        this.hashTagColor = hashTagColor;
    }

    private String ago;
    private String message;
    private String pictureUrl;
    private String preparedMessage;
    private String username;
    private String atUsername;
    private Date date;
    private String statusId;
    /**
     * Group 0 includes the leading whitespace character when there is one, so that space ends up
     * inside the font tag along with the tag text; a hash in the middle of a word does not match.
     */
    private final static Pattern HASH_TAG_PATTERN = Pattern.compile("(?:\\s|\\A)[##]+([A-Za-z0-9-_]+)");
    private CharSequence preparedTweetInfo;

    /**
     * A null message leaves the result null and an empty one returns it unchanged; otherwise the
     * result is computed once and reused until setMessage.
     */
    public String getPreparedMessage() {
        if (preparedMessage == null) {
            preparedMessage = message;
            if (message != null && message.length() > 0) {
                Matcher m = HASH_TAG_PATTERN.matcher(preparedMessage);
                StringBuffer sb = new StringBuffer();
                String part;
                while (m.find()) {
                    part = m.group();
                    // Masking drops the alpha byte, so a color of 0xFF3366CC gives "<font
                    // color=#3366CC> #tag</font>"; quoteReplacement stops a "$" or backslash in
                    // the tweet from being read as a group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement(String.format("<font color=#%06X>%s</font>", 0xFFFFFF & hashTagColor, part)));
                }
                m.appendTail(sb);
                preparedMessage = sb.toString();
            }
        }
        return preparedMessage;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getAgo() {
        return ago;
    }

    public String getMessage() {
        return message;
    }

    public String getUsername() {
        return username;
    }

    public String getAtUsername() {
        return atUsername;
    }

    /**
     * Keeps the raw string and immediately derives the Date from it, so getDate reflects the
     * latest call.
     */
    public void setAgo(String date) {
        this.ago = date;
        parseDate();
    }

    private void parseDate() {
        try {
            this.date = DateUtils.TWITTER.parse(ago);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable time falls back to the current moment rather than leaving date null
            // or keeping the old value.
            date = new Date();
        }
    }

    public void setMessage(String message) {
        this.message = message;
        // Clearing the cache makes the next getPreparedMessage rebuild the markup from the new
        // text.
        this.preparedMessage = null;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAtUsername(String atUsername) {
        this.atUsername = atUsername;
    }

    public Date getDate() {
        return date;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    /**
     * Built once from the age at first call; setAgo and setMessage do not clear it, so callers
     * must call resetTweetInfo to get a fresh age or text.
     */
    public CharSequence getPreparedTweetInfo(TwitterUtils tUtils) {
        if(preparedTweetInfo == null) {
            String time = tUtils.getTweetAge(getDate());
            preparedTweetInfo = tUtils.makeTweetInfo(this, time);
        }
        return preparedTweetInfo;
    }

    public void resetTweetInfo() {
        preparedTweetInfo = null;
    }
}
