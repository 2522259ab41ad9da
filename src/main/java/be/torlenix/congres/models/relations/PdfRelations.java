/*
 * Maps a row of the PdfRelations table that attaches a PDF to an item, both given by plain int
 * ids, with an action type and an order value for sorting the PDFs of one item. ORMLite stores the
 * ids as raw numbers without loading the related rows.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PdfRelations.TABLE_NAME)
public class PdfRelations extends ManyToManyRelation {
    public static final String TABLE_NAME = "PdfRelations";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    /**
     * The item id is stored as a raw number; the action type stored next to it qualifies which
     * item it points to.
     */
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String PDF_ID_COLUMN = "pdfId";
    /**
     * The order value is stored in a column named "ord".
     */
    public static final String ORDER_COLUMN = "ord";

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private  int actionType;

    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    @DatabaseField(columnName = PDF_ID_COLUMN)
    private int pdfId;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getPdfId() {
        return pdfId;
    }

    public void setPdfId(int pdfId) {
        this.pdfId = pdfId;
    }
}
