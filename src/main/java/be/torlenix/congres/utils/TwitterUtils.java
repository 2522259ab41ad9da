/*
 * Formats tweet metadata for display. makeTweetInfo joins author name, age text and account handle
 * with a separator and colours each part, and getTweetAge turns a tweet time into a today,
 * yesterday or "N days ago" label. Ages are measured against local midnight fixed when the object
 * is built, so an instance kept across midnight keeps its old reference day.
 */
package be.torlenix.congres.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import be.torlenix.congres.R;
import be.torlenix.congres.models.mainmodels.TwitterModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TwitterUtils {

    private int sepLength, authorColor, dateColor, accountColor, separatorColor;
    private String separator, wrongTime;
    private Context mContext;
    private Calendar calTodayStart;

    /**
     * The separator is the R.string.line text padded with one space on each side, so sepLength is
     * that text's length plus two.
     */
    public TwitterUtils(Context c, int authorColor, int dateColor, int accountColor, int separatorColor) {
        this.separator = String.format(" %s ", c.getString(R.string.line));
        this.sepLength = separator.length();
        this.authorColor = authorColor;
        this.dateColor = dateColor;
        this.accountColor = accountColor;
        this.separatorColor = separatorColor;
        wrongTime = c.getString(R.string.unknown_time);
        calTodayStart = new GregorianCalendar();
        calTodayStart.set(Calendar.MILLISECOND, 0);
        calTodayStart.set(Calendar.SECOND, 0);
        calTodayStart.set(Calendar.MINUTE, 0);
        calTodayStart.set(Calendar.HOUR_OF_DAY, 0);
        // Calling getTimeInMillis makes the Calendar recompute its time from the fields just set.
        calTodayStart.getTimeInMillis();
        mContext = c;
    }

    public CharSequence makeTweetInfo(TwitterModel tweet, String dateTimeAge) {
        Spannable span = new SpannableString(String.format("%s%s%s%s%s",
                tweet.getUsername(), separator, dateTimeAge, separator, tweet.getAtUsername()));

        // Span bounds are running offsets into the joined string. For example, a 3-character name,
        // a 3-character separator and the age "today" give cI1=3, cI2=6, cI3=11, cI4=14, and the
        // handle is coloured from 14 to 14 plus its length.
        int cI1 = tweet.getUsername().length(),
            cI2 = cI1 + sepLength,
            cI3 = cI2 + dateTimeAge.length(),
            cI4 = cI3 + sepLength;
        span.setSpan(new ForegroundColorSpan(authorColor), 0, cI1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(separatorColor), cI1, cI2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(dateColor), cI2, cI3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(separatorColor), cI3, cI4,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(accountColor), cI4, cI4 + tweet.getAtUsername().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    public String getTweetAge(Date tweetingTime) {
        String age;

        try {
            final float ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;
            // dif is the tweet's distance from today's midnight in days: 0 to below 1 is today, -1
            // to below 0 is yesterday.
            float dif = ((tweetingTime.getTime() - calTodayStart.getTimeInMillis()) / ONE_DAY_IN_MS);
            // A time at or after the next midnight is routed to the catch block, as is a null
            // date, and both yield the unknown-time text.
            if (dif >= 1) {
                throw new Exception("Future tweets not allowed");
            }
            else if (dif >= 0) {
                age = mContext.getString(R.string.today);
            }
            else if (dif >= -1) {
                age = mContext.getString(R.string.yesterday);
            }
            else {
                // Older tweets round their day count up: a tweet 30 hours before today's midnight
                // gives dif -1.25 and daysAgo 2, and the plural resource is chosen for 2.
                int daysAgo = (int) Math.ceil(-1 * dif);
                age = daysAgo + " " + mContext.getResources()
                                              .getQuantityString(R.plurals.twitter_days_ago,
                                                      daysAgo);
            }
        }
        catch (Exception e) {
            age = wrongTime;
        }
        return age;
    }
}
