/*
 * Maps one row of the News table through ORMLite. Each row holds a date stored as a long, Twitter
 * and YouTube values, two favorite flags and a foreign reference to its submodule. Title and
 * description texts come from the current localization of the base class. Each text getter calls
 * checkCurrentLocalization() first and returns an empty string when no localization is current, so
 * title comparisons and the visibility check get no null from this class. Both compareTo and the
 * comparator from getComparator put larger date values first and break ties by title, ignoring
 * case.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.ActionTypeItemInterface;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.NewsLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = "News")
public class NewsModel extends BaseLocalizableModel<NewsLocalization> implements Comparable<NewsModel>, ActionTypeItemInterface {

    public static final String TABLE_NAME = "News";

    public static final String DATE_COLUMN = "date_column";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String SUBMODULE_COLUMN = "submoduleId";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String FAVORITE_SET_FROM_BACKEND_COLUMN = "favoriteSetFromBackEnd";

    @DatabaseField(columnName = DATE_COLUMN)
    private long date;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitterLink;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    /**
     * ORMLite stores only the referenced row's _id in this column; with no auto-refresh option
     * set, a loaded news item carries a submodule object that holds just that id.
     */
    @DatabaseField(columnName = SUBMODULE_COLUMN, foreign = true, foreignColumnName = "_id")
    private SubmoduleModel submodule;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = FAVORITE_SET_FROM_BACKEND_COLUMN)
    private boolean favoriteSetFromBackEnd;

    @ForeignCollectionField
    private ForeignCollection<NewsLocalization> localization;

    @Override
    public ForeignCollection<NewsLocalization> getLocalizationFields() {
        return localization;
    }

    public String getBriefDescription() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getBriefDescription();
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Every change of the favorite flag also records whether it came from the backend, so both
     * columns are written together; setFavoriteSetFromBackEnd changes only the second one.
     */
    public void setFavorite(boolean favorite, boolean fromBackEnd) {
        this.favorite = favorite;
        this.favoriteSetFromBackEnd = fromBackEnd;
    }

    public boolean isFavoriteSetFromBackEnd() {
        return favoriteSetFromBackEnd;
    }

    public void setFavoriteSetFromBackEnd(boolean favoriteSetFromBackEnd) {
        this.favoriteSetFromBackEnd = favoriteSetFromBackEnd;
    }

    public String getFullDescription() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getFullDescription();
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public void setTwitterLink(String twitterLink) {
        this.twitterLink = twitterLink;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getYoutube() {
        return youtube;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getTitle();
    }

    @Override
    public SubmoduleModel getSubmodule() {
        return submodule;
    };

    @Override
    public void setSubmodule(SubmoduleModel submodule) {
        this.submodule = submodule;
    }

    /**
     * Builds a placeholder SubmoduleModel that holds only the id when none is attached; if one is
     * already attached, its id is overwritten in place and the object is kept.
     */
    public void setSubmodule(int id)  {
        if (submodule == null) {
            submodule = new SubmoduleModel();
        }
        submodule.setId(id);
    }

    /**
     * Sorts newest first: for dates 200 and 100 the first item gets -1 and comes before. Equal
     * dates fall back to a case-insensitive title comparison, which works because getTitle returns
     * an empty string rather than null.
     */
    @Override
    public int compareTo(NewsModel another) {
        if (date < another.date) {
            return 1;
        } else if (date > another.date) {
            return -1;
        } else {
            return getTitle().compareToIgnoreCase(another.getTitle());
        }
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * Takes the action type from the linked submodule, or 0 when no submodule is set.
     */
    @Override
    public int getOptActionType() {
        return submodule != null? submodule.getActionType() : 0;
    }

    /**
     * Walks the given parameters in order and stops at the first one it handles, so later
     * parameters never act as tie-breakers; with an empty array every pair compares as 0. Both
     * arguments are cast to NewsModel, so only news items can be sorted with it.
     */
    private static class NewsComparator implements Comparator<Object> {
        private SortParameter[] parameters;

        private NewsComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        public int compare(Object lhs, Object rhs) {
            int result = 0;
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case BY_TITLE: {
                        result = ((NewsModel)lhs).getTitle().compareToIgnoreCase(((NewsModel)rhs).getTitle());
                        break;
                    }
                    case BY_DATE_DESC: {
                        long date1 = ((NewsModel)lhs).getDate();
                        long date2 = ((NewsModel)rhs).getDate();
                        // Same rule as compareTo: the later date sorts first, and equal dates are
                        // ordered by title.
                        result = (date1 < date2) ? 1 : (date1 > date2) ? -1 : ((NewsModel)lhs).getTitle().compareToIgnoreCase(((NewsModel)rhs).getTitle());
                        break;
                    }
                    default:
                        continue;
                }
                // the first recognized parameter decides the order
                break;
            }
            return result;
        }
    }

    public enum SortParameter {
        BY_DATE_DESC,
        BY_TITLE
    }

    public static Comparator<Object> getComparator(SortParameter... sortParameters) {
        return new NewsComparator(sortParameters);
    }
}
