/*
 * Maps a row of the ProgramsTourists table that links a ProgramModel to a TouristInfoModel, both
 * stored as foreign _id references, with a sequence number for ordering. The setters take raw ids
 * and build fresh model objects that carry only those ids, enough for ORMLite to write the foreign
 * columns.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramsTourists.TABLE_NAME)
public class ProgramsTourists extends ManyToManyRelation {
    public final static String TABLE_NAME = "ProgramsTourists";
    public final static String PROGRAM_COLUMN = "program";
    public final static String TOURIST_COLUMN = "tourist";
    public final static String ORDER_COLUMN = "order_column";

    @DatabaseField(columnName = PROGRAM_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel program;

    @DatabaseField(columnName = TOURIST_COLUMN, foreign = true, foreignColumnName = "_id")
    private TouristInfoModel tourist;

    /**
     * Held as sequenceNumber in Java but stored in the column named order_column.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;

    public ProgramModel getProgram() {
        return program;
    }

    public void setProgram(int program) {
        this.program = new ProgramModel();
        this.program.setId(program);
    }

    public TouristInfoModel getTourist() {
        return tourist;
    }

    /**
     * Fills the tourist reference: a new TouristInfoModel holding only this id replaces any
     * earlier object.
     */
    public void setPerson(int tourist) {
        this.tourist = new TouristInfoModel();
        this.tourist.setId(tourist);
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
