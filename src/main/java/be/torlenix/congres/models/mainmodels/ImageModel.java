/*
 * Maps one row of the images table, keeping two URL strings per image, url and originalUrl, each
 * read and written through plain accessors.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName =  ImageModel.TABLE_NAME)
public class ImageModel extends BaseDBModel {
  public static final String TABLE_NAME = "images";
  public static final String ORIGINAL_URL_COLUMN = "originalUrl";
  public static final String URL_COLUMN = "url";

  @DatabaseField(columnName = URL_COLUMN)
  private String url;

  /**
   * Stored in the originalUrl column, even though the field and its accessors carry a "Column"
   * suffix.
   */
  @DatabaseField(columnName = ORIGINAL_URL_COLUMN)
  private String originalUrlColumn;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getOriginalUrlColumn() {
    return originalUrlColumn;
  }

  public void setOriginalUrlColumn(String originalUrlColumn) {
    this.originalUrlColumn = originalUrlColumn;
  }
}
