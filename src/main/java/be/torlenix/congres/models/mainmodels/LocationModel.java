/*
 * Maps one row of the Locations table: a location with a code, a sequence number, flags for
 * fictive and for use in meetings, and a foreign link to its floor. The localized title comes from
 * LocationLocalization rows through the base class's current localization, and visibility depends
 * on that title. utilityTitle is a field with no database annotation, so ORMLite neither stores
 * nor loads it.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.LocationLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LocationModel.TABLE_NAME)
public class LocationModel extends BaseLocalizableModel<LocationLocalization> {

  public static final String TABLE_NAME = "Locations";
  public static final String FLOOR_COLUMN = "floor";
  public static final String ORDER_COLUMN = "sequence";
  public static final String FICTIVE_COLUMN = "fictive";
  public static final String USED_FOR_MEETINGS = "usedForMeetings";
  public static final String CODE_COLUMN = "code";

  /**
   * Holds the floor's _id. After setFloor(int), this is a FloorModel whose only set field is that
   * id.
   */
  @DatabaseField(columnName = FLOOR_COLUMN, foreign = true, foreignColumnName = "_id")
  private FloorModel floor;
  @DatabaseField(columnName = CODE_COLUMN)
  private String code;
  @DatabaseField(columnName = ORDER_COLUMN)
  private int order;
  @DatabaseField(columnName = FICTIVE_COLUMN)
  private boolean fictive;
  @DatabaseField(columnName = USED_FOR_MEETINGS)
  private boolean usedForMeetings;

  @ForeignCollectionField
  private ForeignCollection<LocationLocalization> localizationFields;

  /**
   * Not annotated with DatabaseField, so the value lives only in memory and is lost when the row
   * is reloaded.
   */
  private String utilityTitle;

  public FloorModel getFloor() {
    return floor;
  }

  /**
   * The first call creates an empty FloorModel; later calls reuse it and replace its id.
   */
  public void setFloor(int floor) {
    if (this.floor == null) this.floor = new FloorModel();
    this.floor.setId(floor);
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  @Override
  public String getTitle() {
    // A location with id 0 gets "" straight away, without consulting any localization, so it is
    // also not visible.
    if (getId() == 0) {
      return "";
    }
    checkCurrentLocalization();
    return currentLocalization == null ? "" : currentLocalization.getTitle();
  }

  @Override
  public boolean isVisible() {
    return !TextUtils.isEmpty(getTitle());
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public boolean isFictive() {
    return fictive;
  }

  public void setFictive(boolean fictive) {
    this.fictive = fictive;
  }

  public boolean isUsedForMeetings() {
    return usedForMeetings;
  }

  public void setUsedForMeetings(boolean usedForMeetings) {
    this.usedForMeetings = usedForMeetings;
  }

  @Override
  public ForeignCollection<LocationLocalization> getLocalizationFields() {
    return localizationFields;
  }

  public String getUtilityTitle() {
    return utilityTitle;
  }

  public void setUtilityTitle(String utilityTitle) {
    this.utilityTitle = utilityTitle;
  }
}
