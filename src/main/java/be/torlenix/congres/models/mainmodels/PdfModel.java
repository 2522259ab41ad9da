/*
 * Maps a PDF entry, a title and a link, to one ORMLite table.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PdfModel.TABLE_NAME)
public class PdfModel extends BaseDBModel {
    public static final String TABLE_NAME = "Pdfs";
    public static final String TITLE_COLUMN = "title";
    /**
     * The column is named pdfLink while the field is link, so queries must use LINK_COLUMN rather
     * than the field name.
     */
    public static final String LINK_COLUMN = "pdfLink";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
