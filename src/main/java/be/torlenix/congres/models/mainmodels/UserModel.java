/*
 * Maps the local user record to the Users table through ORMLite: identifiers, e-mail, LinkedIn
 * details and an optional QR code. Apart from plain accessors, the only logic is hasQRCode, which
 * decides whether a usable QR code is present.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserModel.TABLE_NAME)
public class UserModel extends BaseDBModel {
    public static final String TABLE_NAME = "Users";
    public static final String USER_ID_COLUMN = "userid";
    public static final String CODE_COLUMN = "code";
    public static final String EMAIL_COLUMN = "email";
    public static final String LINKED_IN_NAME_COLUMN = "linkedInName";
    public static final String LINKED_IN_ID_COLUMN = "linkedInId";
    public static final String QR_CODE_URL_COLUMN = "qr_code_url";
    public static final String QR_CODE_ID_COLUMN = "qr_code_id";

    /**
     * The default applies to the database column when a row is inserted without a value; the Java
     * field itself still starts as null.
     */
    @DatabaseField(columnName = USER_ID_COLUMN, defaultValue = "-1")
    private String userID;

    /**
     * Also a column default, so a new row without a code stores "0" while the field starts null in
     * memory.
     */
    @DatabaseField(columnName = CODE_COLUMN, defaultValue = "0")
    private String userCode;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = LINKED_IN_NAME_COLUMN)
    private String LinkedInName;

    @DatabaseField(columnName = LINKED_IN_ID_COLUMN)
    private String linkedInId;

    @DatabaseField(columnName = QR_CODE_URL_COLUMN)
    private String qrCodeUrl;

    /**
     * A primitive int, so an object that never had a QR id set holds 0, which hasQRCode treats as
     * no code.
     */
    @DatabaseField(columnName = QR_CODE_ID_COLUMN)
    private int qrCodeId;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLinkedInName() {
        return LinkedInName;
    }

    public void setLinkedInName(String linkedInName) {
        LinkedInName = linkedInName;
    }

    public String getLinkedInId() {
        return linkedInId;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public int getQrCodeId() {
        return qrCodeId;
    }

    public void setQrCodeId(int qrCodeId) {
        this.qrCodeId = qrCodeId;
    }

    /**
     * Needs both a positive id and a URL that is neither null nor empty: id 5 with an empty URL
     * gives false, and id 0 with a URL also gives false.
     */
    public boolean hasQRCode(){
        return qrCodeId > 0 && !TextUtils.isEmpty(qrCodeUrl);
    }
}
