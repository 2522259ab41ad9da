/*
 * Maps a tourist-info entry to an ORMLite table: contact data, coordinates, display flags, a
 * favorite flag, and foreign links to a map icon and a category. Localized texts live in
 * TouristicInfoLocalization rows gathered in a foreign collection, which is handed to
 * BaseLocalizableModel through getLocalizationFields. The title and description getters call the
 * inherited checkCurrentLocalization before reading currentLocalization, and they return an empty
 * string when it is still null. Visibility depends on that localized title.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.TouristicInfoLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TouristInfoModel.TABLE_NAME)
public class TouristInfoModel extends BaseLocalizableModel<TouristicInfoLocalization> {
    public static final String TABLE_NAME = "TouristInfo";
    public static final String MAP_ICON_COLUMN = "mapIcon";
    public static final String CATEGORY_COLUMN = "category";
    /**
     * The column is named sequence while the field is order, so queries must use ORDER_COLUMN.
     */
    public static final String ORDER_COLUMN = "sequence";
    public static final String WEBSITE_COLUMN = "webSite";
    public static final String EMAIL_COLUMN = "email";
    public static final String PHONE_COLUMN = "phone";
    public static final String ADDRESS_COLUMN = "address";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String PDF_URL_COLUMN = "pdfUrl";
    public static final String ALTITUDE_COLUMN = "altitude";
    public static final String DISPLAY_IN_INFO_LIST_COLUMN = "displayInInfoList";
    public static final String DISPLAY_IN_POI_LIST_COLUMN = "displayInPoiList";
    public static final String STATUS_COLUMN = "status";
    public static final String FAVORITE_COLUMN = "favorite";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String webSite;
    @DatabaseField(columnName = EMAIL_COLUMN)
    private String eMail;
    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;
    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private float latitude;
    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private float longitude;
    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;
    @DatabaseField(columnName = PDF_URL_COLUMN)
    private String pdfUrl;
    @DatabaseField(columnName = ALTITUDE_COLUMN)
    private int altitude;
    @DatabaseField(columnName = DISPLAY_IN_INFO_LIST_COLUMN)
    private boolean displayInInfoList;
    @DatabaseField(columnName = DISPLAY_IN_POI_LIST_COLUMN)
    private boolean displayInPoiList;
    @DatabaseField(columnName = STATUS_COLUMN)
    private int status;
    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;
    /**
     * Only the icon's id is stored. Unlike a foreignAutoCreate field, nothing here creates the
     * MapIconModel row, so the id should point at an icon row that is already stored.
     */
    @DatabaseField(columnName = MAP_ICON_COLUMN, foreign = true, foreignColumnName = ID_COLUMN)
    private MapIconModel mapIcon;
    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = ID_COLUMN)
    private CategoryModel category;

    /**
     * ORMLite fills this collection with TouristicInfoLocalization rows whose foreign field points
     * at this entry when the entry is read through a DAO. On an instance built with new, it stays
     * null.
     */
    @ForeignCollectionField
    private ForeignCollection<TouristicInfoLocalization> localizationFields;

    public void setOrder(int order) {
        this.order = order;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getEMail() {
        return eMail;
    }

    public void setEMail(String eMail) {
        this.eMail = eMail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public void setDisplayInInfoList(boolean displayInInfoList) {
        this.displayInInfoList = displayInInfoList;
    }

    public void setDisplayInPoiList(boolean displayInPoiList) {
        this.displayInPoiList = displayInPoiList;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Builds a placeholder MapIconModel holding only the id, or changes the id of the one already
     * attached, so the foreign column receives mapIconId.
     */
    public void setMapIcon(int mapIconId) {
        if (mapIcon == null)
            mapIcon = new MapIconModel();
        mapIcon.setId(mapIconId);
    }

    /**
     * Same pattern as setMapIcon: a CategoryModel holding only its id is enough for the foreign
     * column.
     */
    public void setCategory(int categoryId) {
        if (category == null)
            category = new CategoryModel();
        category.setId(categoryId);
    }

    /**
     * The localization must be resolved first. When none is current, the method gives "" instead
     * of null, so callers can use the result directly.
     */
    public String getBriefDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    /**
     * Same resolve-then-read pattern as getBriefDescription.
     */
    public String getFullDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    /**
     * Hidden when the current localization has no title. For example, no matching localization
     * gives getTitle() "", so this returns false; TextUtils.isEmpty also treats null as empty.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * Gives BaseLocalizableModel the collection it picks currentLocalization from; it is null
     * until ORMLite has filled it.
     */
    @Override
    public ForeignCollection<TouristicInfoLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
