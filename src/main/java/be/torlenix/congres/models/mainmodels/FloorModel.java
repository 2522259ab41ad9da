/*
 * Maps one row of the Floors table through ORMLite. Each row holds a floor's code, map reference,
 * map scale, display order, overview flag and a foreign link to its building. Its translated
 * titles live in a foreign collection of FloorLocalization rows. The title comes from the current
 * localization chosen through the base class, and both visibility and sorting depend on it: a
 * floor with no matching translation reads as an empty title, counts as hidden and sorts by order
 * alone.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.FloorLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = FloorModel.TABLE_NAME)
public class FloorModel extends BaseLocalizableModel<FloorLocalization> implements Comparable<FloorModel>, Serializable {

  public static final String TABLE_NAME = "Floors";
  public static final String BUILDING_COLUMN = "building";
  public static final String CODE_COLUMN = "code";
  public static final String MAP_COLUMN = "map";
  public static final String MAP_SCALE_COLUMN = "map_scale";
  public static final String ORDER_COLUMN = "order_column";
  public static final String OVERVIEW_COLUMN = "overview";
  public static final String TITLE_COLUMN = "title";
  @DatabaseField(columnName = CODE_COLUMN)
  private String code;
  @DatabaseField(columnName = MAP_COLUMN)
  private String map;
  @DatabaseField(columnName = ORDER_COLUMN)
  private int order;
  @DatabaseField(columnName = MAP_SCALE_COLUMN)
  private float mapScale;
  /**
   * Holds the building's _id value. After setBuilding(int), this is a BuildingModel whose only set
   * field is that id.
   */
  @DatabaseField(columnName = BUILDING_COLUMN, foreign = true, foreignColumnName = "_id")
  private BuildingModel building;
  @DatabaseField(columnName = OVERVIEW_COLUMN)
  private boolean isOverview;

  @ForeignCollectionField
  private ForeignCollection<FloorLocalization> localizationsFields;

  public boolean isOverview() {
    return isOverview;
  }

  public void setOverview(boolean overview) {
    isOverview = overview;
  }

  public BuildingModel getBuilding() {
    return building;
  }

  /**
   * Takes an id rather than an object. The first call creates an empty BuildingModel; later calls
   * reuse that instance and overwrite its id.
   */
  public void setBuilding(int building) {
    if (this.building == null) this.building = new BuildingModel();
    this.building.setId(building);
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getMap() {
    return map;
  }

  public void setMap(String map) {
    this.map = map;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public float getMapScale() {
    return mapScale;
  }

  public void setMapScale(float mapScale) {
    this.mapScale = mapScale;
  }

  @Override
  public boolean isVisible() {
    return !TextUtils.isEmpty(getTitle());
  }

  @Override
  public ForeignCollection<FloorLocalization> getLocalizationFields() {
    return localizationsFields;
  }

  @Override
  public int compareTo(FloorModel another) {
    int rez = 0;
    int thisInt = getOrder();
    int anotherInt = another.getOrder();

    if (thisInt < anotherInt) rez = -1;
    else if (thisInt == anotherInt) rez = 0;
    else rez = 1;
    if(rez == 0 && !TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(another.getTitle())) {
      rez = getTitle().compareToIgnoreCase(another.getTitle());
    }
    return rez;
  }

  @Override
  public String getTitle() {
    checkCurrentLocalization();
    return currentLocalization == null ? "" : currentLocalization.getTitle();
  }
}
