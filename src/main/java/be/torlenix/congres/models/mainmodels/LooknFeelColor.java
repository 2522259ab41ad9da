/*
 * Maps one row of the LooknFeelColor table: a look-and-feel attribute that carries one color
 * string. The TYPE_ constants number the color roles from 1 to 9, covering background, font,
 * additional, message, hash, link, date, name and account colors.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseLFAttribute;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LooknFeelColor.TABLE_NAME)
public class LooknFeelColor extends BaseLFAttribute {

  public static final String TABLE_NAME = "LooknFeelColor";
  public static final int TYPE_BG_COLOR = 1;
  public static final int TYPE_FONT_COLOR = 2;
  public static final int TYPE_ADDITIONAL_COLOR = 3;

  public static final String COLOR_COLUMN = "color";
  /**
   * These numbers continue the TYPE_ sequence above, and each TYPE_ value is distinct.
   */
  public static final int TYPE_MESSAGE_COLOR = 4;
  public static final int TYPE_HASH_COLOR = 5;
  public static final int TYPE_LINK_COLOR = 6;
  public static final int TYPE_DATE_COLOR = 7;
  public static final int TYPE_NAME_COLOR = 8;
  public static final int TYPE_ACCOUNT_COLOR = 9;

  /**
   * Held as text exactly as stored, so its format is whatever the row contains.
   */
  @DatabaseField(columnName = COLOR_COLUMN)
  private String color;

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }
}
