/*
 * Maps one row of the Facilities table through ORMLite. A facility links to a category and a
 * location by id and has a sequence number, a URL, auctions, and a localized title and
 * descriptions. Two orderings are provided. compareTo and the shared BY_ORDER_COMPARATOR both sort
 * by sequence ascending and break ties by case-insensitive title; they differ only in how empty
 * titles are handled.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.FacilityLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = FacilityModel.TABLE_NAME)
public class FacilityModel extends BaseLocalizableModel<FacilityLocalization> implements Comparable<FacilityModel> {
    public static final String TABLE_NAME = "Facilities";
    public static final String ORDER_COLUMN = "sequence";
    public static final String URL_COLUMN = "url";
    public static final String LOCATION_COLUMN = "location";
    public static final String CATEGORY_COLUMN = "category";
    /**
     * The comparator keeps no state, so this one shared instance serves every caller.
     */
    public static final ByOrderComparator BY_ORDER_COMPARATOR = new ByOrderComparator();

    /**
     * Only the ids of category and location are persisted. setCategory and setLocation reuse the
     * current object, or create a placeholder, and overwrite its id.
     */
    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = "_id")
    private CategoryModel category;
    @DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignColumnName = "_id")
    private LocationModel location;
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
    @DatabaseField(columnName = URL_COLUMN)
    private String url;
    /**
     * getAuction reads the first element of this collection, or returns null when it is empty.
     */
    @ForeignCollectionField
    private ForeignCollection<AuctionModel> auctions;

    @ForeignCollectionField
    private ForeignCollection<FacilityLocalization> localizationFields;

    public CategoryModel getCategory() {
        return category;
    }

    public void setCategory(int categoryId) {
        if (category == null)
            category = new CategoryModel();
        category.setId(categoryId);
    }

    public LocationModel getLocation() {
        return location;
    }

    public void setLocation(int locationId) {
        if (location == null)
            location = new LocationModel();
        location.setId(locationId);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public ForeignCollection<FacilityLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getBriefInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    @Override
    public int compareTo(FacilityModel another) {
        int result;
        int currentOrder = getOrder();
        int anotherOrder = another.getOrder();
        if (currentOrder < anotherOrder) {
            result = -1;
        } else if (currentOrder == anotherOrder) {
            result = 0;
        } else {
            result = 1;
        }
        if (result == 0 && !TextUtils.isEmpty(this.getTitle()) && !TextUtils.isEmpty(another.getTitle()))
            result = this.getTitle().compareToIgnoreCase(another.getTitle());
        return result;
    }

    public AuctionModel getAuction() {
        return auctions.isEmpty() ? null : auctions.iterator().next();
    }

    public static class ByOrderComparator implements Comparator<FacilityModel> {

        @Override
        public int compare(FacilityModel  model1, FacilityModel  model2) {
            int order1 = model1.getOrder();
            int order2 = model2.getOrder();
            return order1 > order2 ? 1 : order1 < order2 ? -1 :
                    model1.getTitle().compareToIgnoreCase(model2.getTitle());
        }
    }

}
