/*
 * ORMLite row holding one language's label text, in the LabelsModelLocalization table, linked to
 * its LabelsModel by _id in the owner column. This is the one localization here that also exposes
 * its owner.
 */
package be.torlenix.congres.models.localization;

import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.mainmodels.LabelsModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LabelsModelLocalization.TABLE_NAME)
public class LabelsModelLocalization extends BaseLocalization
{
    public static final String TABLE_NAME="LabelsModelLocalization";
    public static final String TEXT_COLUMN="localizedLabel";

    @DatabaseField(columnName = TEXT_COLUMN)
    private String text;



    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text=text;
    }

    /**
     * A placeholder owner is created on the first call, and only its id is set.
     */
    @Override
    public void setOwnerId(int ownerId){
        if (owner == null)
            owner=new LabelsModel();

        owner.setId(ownerId);
    }

    /**
     * Returns null until setOwnerId runs or ORMLite loads the row. Under default ORMLite settings,
     * a loaded owner carries only its id.
     */
    public LabelsModel getOwner()
    {
        return owner;
    }

    @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
    private LabelsModel owner;
}
