/*
 * Maps one row of the Polls table through ORMLite. Each row holds start and end dates, a sequence
 * number, voted and not-sent flags, event and series ids, and localized title, description and
 * thank-you texts. The localized getters call checkCurrentLocalization() and fall back to an empty
 * string when no localization is current. isVisible depends on the title being non-empty. Polls
 * order naturally by sequence number alone.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.PollLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Polls")
public class PollModel extends BaseLocalizableModel<PollLocalization> implements Comparable<PollModel> {

    public static final String TABLE_NAME = "Polls";
    public static final String ORDER_COLUMN = "sequence";
    public static final String START_DATE_COLUMN = "startDate";
    public static final String END_DATE_COLUMN = "endDate";
    public static final String VOTED_COLUMN = "voted";
    public static final String NOT_SENT_COLUMN = "not_sent";
    public static final String IS_IN_EVENT_COLUMN = "isInEvent";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String SERIES_ID_COLUMN = "seriesId";

    /**
     * Persisted as java.util.Date through ORMLite; either date may be null, since the setters
     * accept any value.
     */
    @DatabaseField(columnName = START_DATE_COLUMN)
    private Date startDate;

    @DatabaseField(columnName = END_DATE_COLUMN)
    private Date endDate;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = VOTED_COLUMN)
    private boolean voted;

    /**
     * Kept apart from voted, so a poll can be marked voted and not sent at the same time; the two
     * setters change these flags independently.
     */
    @DatabaseField(columnName = NOT_SENT_COLUMN)
    private boolean notSent;

    @DatabaseField(columnName = IS_IN_EVENT_COLUMN)
    private boolean isInEvent;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    /**
     * Plain int columns rather than foreign references, so no related object is built or loaded
     * for eventId or seriesId.
     */
    @DatabaseField(columnName = SERIES_ID_COLUMN)
    private int seriesId;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<PollLocalization> localizationFields;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean value) {
        this.voted = value;
    }

    public boolean isNotSent() {
        return notSent;
    }

    public void setNotSent(boolean value) {
        this.notSent = value;
    }

    public boolean isInEvent() {
        return isInEvent;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }

    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getDescription();
    }

    /**
     * The thank-you texts come from the same current localization as the title, so they switch
     * language together with it.
     */
    public String getThanksTitle() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getThanksTitle();
    }

    public String getThanksDescription() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getThanksDescription();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<PollLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * Returns -1, 0 or 1 by sequence number only. Polls with the same number compare as 0, so a
     * stable sort keeps them in their incoming order.
     */
    @Override
    public int compareTo(PollModel another) {
        int lhs = getOrder();
        int rhs = another.getOrder();
        return lhs < rhs? -1 : lhs == rhs ? 0 : 1;
    }
}
