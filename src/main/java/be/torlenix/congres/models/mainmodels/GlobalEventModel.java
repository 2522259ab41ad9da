/*
 * Maps one row of the GlobalEvents table: an event or content page with a code, a time span, a
 * sequence number, a favorite flag and a content type. Its localized title and description come
 * from a foreign collection of GlobalEventLocalization rows, selected through the base class's
 * current localization. Visibility depends only on that localized title being non-empty.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.GlobalEventLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = GlobalEventModel.TABLE_NAME)
public class GlobalEventModel extends BaseLocalizableModel<GlobalEventLocalization> {

  public static final String TABLE_NAME = "GlobalEvents";
  public static final String ORDER_COLUMN = "sequence";
  public static final String CODE_COLUMN = "code";
  public static final String START_TIME_COLUMN = "startTime";
  public static final String END_TIME_COLUMN = "endTime";
  public static final String FAVORITE_COLUMN = "favorite";
  public static final String TYPE_COLUMN = "type";

  @DatabaseField(columnName = CODE_COLUMN)
  private String code;
  @DatabaseField(columnName = START_TIME_COLUMN)
  private Date startTime;
  @DatabaseField(columnName = END_TIME_COLUMN)
  private Date endTime;
  /**
   * The Java field is named order, but it is stored in the "sequence" column.
   */
  @DatabaseField(columnName = ORDER_COLUMN)
  private int order;
  @DatabaseField(columnName = FAVORITE_COLUMN)
  private boolean favorite;
  /**
   * ORMLite stores this enum by its constant name by default, so renaming EVENT or CONTENT_PAGE
   * would stop existing rows from matching.
   */
  @DatabaseField(columnName = TYPE_COLUMN)
  private ContentType type;

  @ForeignCollectionField
  private ForeignCollection<GlobalEventLocalization> localization;

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public ContentType getType() {
    return type;
  }

  public void setType(ContentType type) {
    this.type = type;
  }

  @Override
  public boolean isVisible() {
    return !TextUtils.isEmpty(getTitle());
  }

  @Override
  public ForeignCollection<GlobalEventLocalization> getLocalizationFields() {
    return localization;
  }

  public boolean isFavorite() {
    return favorite;
  }

  public void setFavorite(boolean value) {
    favorite = value;
  }

  @Override
  public String getTitle() {
    checkCurrentLocalization();
    return currentLocalization == null ? "" : currentLocalization.getTitle();
  }

  /**
   * Like getTitle(), this returns "" rather than null when no current localization is found.
   */
  public String getDescription() {
    checkCurrentLocalization();
    return currentLocalization == null ? "" : currentLocalization.getDescription();
  }

  public enum ContentType {EVENT, CONTENT_PAGE}
}
