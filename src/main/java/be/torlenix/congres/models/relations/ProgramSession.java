/*
 * Maps a row of the ProgramSession table that links two ProgramModel rows, a program and a
 * session, as foreign references stored by _id. The setters take plain ids and wrap each one in a
 * new ProgramModel that carries only that id, which is all ORMLite needs to write the foreign
 * column.
 */
package be.torlenix.congres.models.relations;

import be.torlenix.congres.models.ManyToManyRelation;
import be.torlenix.congres.models.mainmodels.ProgramModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramSession.TABLE_NAME)
public class ProgramSession extends ManyToManyRelation {
    public final static String TABLE_NAME = "ProgramSession";
    public final static String PROGRAM_COLUMN = "program";
    public final static String SESSION_COLUMN = "session";

    @DatabaseField(columnName = PROGRAM_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel program;

    @DatabaseField(columnName = SESSION_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel session;

    public ProgramModel getProgram() {
        return program;
    }

    public void setProgram(int program) {
        // Always replaces the reference with a fresh object holding only the id, so any fields
        // loaded earlier are dropped.
        this.program = new ProgramModel();
        this.program.setId(program);
    }

    public ProgramModel getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = new ProgramModel();
        this.session.setId(session);
    }
}
