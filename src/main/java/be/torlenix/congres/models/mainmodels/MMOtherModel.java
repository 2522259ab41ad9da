/*
 * Maps all inherited message columns to the messages_other table and adds nothing else.
 */
package be.torlenix.congres.models.mainmodels;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MMOtherModel.TABLE_NAME)
public class MMOtherModel extends MMBasemodel {
    public static final String TABLE_NAME = "messages_other";
}
