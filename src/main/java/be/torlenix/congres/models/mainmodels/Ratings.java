/*
 * Holds one table row that pairs an order value with a star count, with no behaviour beyond its
 * accessors.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Ratings.TABLE_NAME)
public class Ratings extends BaseDBModel{
    public static final String TABLE_NAME = "Ratings";
    public static final String STARS_COUNT_COLUMN = "starsCount";
    /**
     * The column is not named order, because ORDER is an SQL keyword and would need quoting in
     * every query.
     */
    public static final String ORDER_COLUMN = "order_column";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
    @DatabaseField(columnName = STARS_COUNT_COLUMN)
    private int starsCount;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getStarsCount() {
        return starsCount;
    }

    public void setStarsCount(int starsCount) {
        this.starsCount = starsCount;
    }
}
