/*
 * Maps one row of the PollAnswers table through ORMLite. Each row holds a foreign poll, a sequence
 * number, a checked flag and localized title and description texts. Answers have two orderings:
 * compareTo uses only the sequence number, while the shared BY_ORDER_COMPARATOR also breaks ties
 * by title.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.PollAnswerLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = "PollAnswers")
public class PollAnswerModel extends BaseLocalizableModel<PollAnswerLocalization> implements Comparable<PollAnswerModel> {

    public static final String TABLE_NAME = "PollAnswers";
    public static final String POLL_COLUMN = "poll";
    public static final String ORDER_COLUMN = "sequence";
    public static final String CHECKED_COLUMN = "checked";
    /**
     * The comparator holds no state, so one shared instance can serve every caller.
     */
    public static final ByOrderComparator BY_ORDER_COMPARATOR = new ByOrderComparator();

    /**
     * Only the poll's _id is stored in the poll column.
     */
    @DatabaseField(columnName = POLL_COLUMN, foreign = true, foreignColumnName = "_id")
    private PollModel poll;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = CHECKED_COLUMN)
    private boolean checked;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<PollAnswerLocalization> localizationFields;

    public PollModel getPoll() {
        return poll;
    }

    /**
     * Creates a PollModel holding only the given id when no poll is attached; an attached poll has
     * its id overwritten in place.
     */
    public void setPoll(int value) {
        if (poll == null) {
            poll = new PollModel();
        }
        poll.setId(value);
    }

    public void setPoll(PollModel value) {
        poll = value;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ImageModel getImage() {
        return image;
    }

    public void setImage(int value) {
        if (image == null) {
            image = new ImageModel();
        }
        image.setId(value);
    }
    public void setImage(ImageModel value) {
        image = value;
    }

    @Override
    public ForeignCollection<PollAnswerLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization.getDescription();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns -1, 0 or 1 from the sequence numbers alone, so answers with equal numbers compare as
     * 0 whatever their titles.
     */
    @Override
    public int compareTo(PollAnswerModel another) {
        int lhs = getOrder();
        int rhs = another.getOrder();
        return lhs < rhs? -1 : lhs == rhs ? 0 : 1;
    }

    public static class ByOrderComparator implements Comparator<PollAnswerModel> {

        @Override
        public int compare(PollAnswerModel lhs, PollAnswerModel rhs) {
            int lhsOrder = lhs.getOrder();
            int rhsOrder = rhs.getOrder();
            // Orders 2 and 2 tie here, so the titles decide, ignoring case. Orders 1 and 2 give -1
            // without reading the titles.
            int orderComp = lhsOrder < rhsOrder? -1 : lhsOrder == rhsOrder ? 0 : 1;
            if (orderComp == 0) {
                orderComp = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
            return orderComp;
        }
    }
}
