/*
 * Maps one row of the labels table: a text key whose display text comes from
 * LabelsModelLocalization rows, picked through the base class's current localization. The public
 * KEY_ constants are values of the key column. The static helpers getLabel and getLabelImage query
 * the DAO held by SQLiteDataHelper by key and read from the first matching row. Sorting and
 * visibility both use the localized text, which is read through getTitle().
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.LabelsModelLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = LabelsModel.TABLE_NAME)
public class LabelsModel extends BaseLocalizableModel<LabelsModelLocalization> implements Comparable<LabelsModel>{

  /**
   * Each KEY_ constant is a value stored in the key column and passed to getLabel or getLabelImage
   * to find one label.
   */
  public static final String KEY_SCHEDULES_MORE_OPTION = "Schedule_More_Option";
  public static final String KEY_LABEL_SUGGEST_SWIPE_GREEN = "SuggestSwipe_Green";
  public static final String KEY_LABEL_SUGGEST_SWIPE_RED = "SuggestSwipe_Red";
  public static final String KEY_LABEL_SUGGEST_SWIPE_INTRO_1 = "SuggestSwipe_Intro1";
  public static final String KEY_LABEL_SUGGEST_SWIPE_INTRO_2 = "SuggestSwipe_Intro2";
  public static final String KEY_LABEL_SUGGEST_SWIPE_SUBMIT = "SuggestSwipe_Submit";
  public static final String KEY_LABEL_TOURIST_INFO_STATUS_1 = "TouristInfoStatus_Free";
  public static final String KEY_LABEL_TOURIST_INFO_STATUS_2 = "TouristInfoStatus_Busy";
  public static final String KEY_LABEL_TOURIST_INFO_STATUS_3 = "TouristInfoStatus_Full";
  public static final String KEY_SCHEDULES_URL_BUTTON = "Schedules_Url_Button";
  public static final String KEY_DEEP_LINKING_NOTIFICATION_NO_DATA = "deep_linking_notification_no_data";
  public static final String KEY_LABEL_RATING_DESCRIPTION = "Rating_Description";
  public static final String KEY_INVITATIONS_TIME_SLOTS = "Invitation_TimeSlots";
  public static final String KEY_LABEL_NETWORKING_FIRST = "Connect_Welcome_Message";
  public static final String KEY_LABEL_SCHEDULE_FIRST = "Schedule_Welcome_Message";
  public static final String KEY_LABEL_TIMELINE_CHEERS = "Timeline_Cheers";
  public static final String KEY_LABEL_TIMELINE_UN_CHEERS = "Timeline_Uncheers";
  public static final String KEY_LABEL_FILTER_TITLE_EVENTS = "FilterTitle_Events";
  public static final String KEY_LABEL_FILTER_TITLE_USERS = "FilterTitle_Users";
  public static final String KEY_LABEL_FILTER_TITLE_TIMELINE = "FilterTitle_Timeline";
  public static final String KEY_LABEL_FILTER_TITLE_TOURIST_INFO_A = "FilterTitle_TouristInfoA";
  public static final String KEY_LABEL_FILTER_TITLE_FACILITIES = "FilterTitle_Facilities";
  public static final String KEY_LABEL_FILTER_TITLE_FLOORS = "FilterTitle_Floors";
  public static final String KEY_LABEL_POLL_THANKS_DESCRIPTION = "pollThanksDescription";
  public static final String KEY_LABEL_POLL_THANKS_TITLE = "pollThanksTitle";
  public static final String KEY_LABEL_FILTER_TITLE_FLOORS_FOR_FACILITY = "FilterTitle_Floors_For_Facility";

  public static final String TABLE_NAME = "labels";
  public static final String KEY_COLUMN = "key";

  @DatabaseField(columnName = KEY_COLUMN)
  private String key;

  @ForeignCollectionField
  private ForeignCollection<LabelsModelLocalization> localizationFields;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public ForeignCollection<LabelsModelLocalization> getLocalizationFields() {
    return localizationFields;
  }

  @Override
  public boolean isVisible() {
    return !TextUtils.isEmpty(getTitle());
  }

  @Override
  public String getTitle() {
    checkCurrentLocalization();
    return currentLocalization == null ? "" : currentLocalization.getText();
  }

  @Override
  public int compareTo(LabelsModel another) {
    String title = getTitle();
    String anotherTitle = another.getTitle();
    int rez = (title == null ? "" : title).compareToIgnoreCase(anotherTitle == null ? "" : anotherTitle);
    return rez;
  }

  /**
   * Returns the first matching row's localized text. It returns null when no row has that key, and
   * "" when a row exists but has no current localization, so callers can tell the two cases apart.
   * If several rows share the key, only the first one in the query result is used.
   */
  public static String getLabel(SQLiteDataHelper dbHelper, String key) {
    List<LabelsModel> labelsModels = dbHelper.getLabelsDao().queryForEq(LabelsModel.KEY_COLUMN, key);
    if (!labelsModels.isEmpty()) {
      return labelsModels.get(0).getTitle();
    }
    return null;
  }

  /**
   * Returns the image id of the first row with that key, or 0 when no row matches.
   */
  public static int getLabelImage(SQLiteDataHelper dbHelper, String key) {
    List<LabelsModel> labelsModels = dbHelper.getLabelsDao().queryForEq(LabelsModel.KEY_COLUMN, key);
    if (!labelsModels.isEmpty()) {
      return labelsModels.get(0).getImageId();
    }
    return 0;
  }
}
