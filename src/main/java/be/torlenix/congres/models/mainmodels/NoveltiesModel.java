/*
 * Maps one row of the Novelties table through ORMLite. Each row holds a link, a YouTube value, a
 * sequence number, favorite and visited flags and a foreign range, and its title and description
 * texts come from the current localization. The text getters call checkCurrentLocalization() first
 * and return an empty string when no localization is current. isVisible shows an item only when
 * its title is non-empty. getComparator returns a comparator that sorts by sequence number or by
 * title, depending on the first parameter it is given.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.NoveltiesLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = "Novelties")
public class NoveltiesModel extends BaseLocalizableModel<NoveltiesLocalization> {

    public static final String TABLE_NAME = "Novelties";
    public static final String LINK_COLUMN = "link";
    public static final String ORDER_COLUMN = "n_sequence";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String VISITED_COLUMN = "visited";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String RANGE_COLUMN = "range";

    /**
     * foreignAutoCreate makes ORMLite insert the referenced range row when this record is created
     * and the range has no id yet; this column stores only the range's _id.
     */
    @DatabaseField(columnName = RANGE_COLUMN, foreign = true, foreignAutoCreate = true, foreignColumnName = "_id")
    private RangeModel range;

    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = VISITED_COLUMN)
    private boolean visited;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<NoveltiesLocalization> localizationFields;

    public RangeModel getRange() {
        return range;
    }

    /**
     * Takes a range id rather than an object. It creates a RangeModel holding just that id when
     * none is attached; otherwise it overwrites the id of the attached one.
     */
    public void setRange(int value) {
        if (range == null) {
            range = new RangeModel();
        }
        range.setId(value);
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    @Override
    public ForeignCollection<NoveltiesLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getTitle();
    }

    public String getBriefInfo() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getBriefDescription();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null? "" : currentLocalization.getFullDescription();
    }

    public enum SortParameter {
        BY_ORDER,
        BY_TITLE
    }

    /**
     * Only the first parameter in the array decides the result, and with an empty array all items
     * compare as equal. Both arguments are cast to NoveltiesModel.
     */
    private static class NoveltyComparator implements Comparator<Object> {
        private SortParameter[] parameters;

        private NoveltyComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        public int compare(Object lhs, Object rhs) {
            int result = 0;
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case BY_ORDER: {
                        // Difference of the sequence numbers, so 3 against 5 gives -2 and the
                        // lower number sorts first. Titles break a tie only when both are
                        // non-empty; otherwise equal sequence numbers leave the result at 0.
                        result = ((NoveltiesModel)lhs).getOrder() - ((NoveltiesModel)rhs).getOrder();
                        if (result == 0 && !TextUtils.isEmpty(((NoveltiesModel)lhs).getTitle()) && !TextUtils.isEmpty(((NoveltiesModel)rhs).getTitle())) {
                            result = ((NoveltiesModel)lhs).getTitle().compareToIgnoreCase(((NoveltiesModel)rhs).getTitle());
                        }
                        break;
                    }
                    case BY_TITLE: {
                        result = ((NoveltiesModel)lhs).getTitle().compareToIgnoreCase(((NoveltiesModel)rhs).getTitle());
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

    public static Comparator<Object> getComparator(SortParameter... sortParameters) {
        return new NoveltyComparator(sortParameters);
    }

}
