/*
 * Ties a localized promotion to an exhibitor or a facility through two foreign-key columns, each
 * set as a stub model carrying only an id. Title and visibility come from the inherited
 * localization handling. getTitle reads currentLocalization after checkCurrentLocalization, and
 * isVisible depends on that title.
 */
package be.torlenix.congres.models.mainmodels;

import android.text.TextUtils;

import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.AuctionLocalization;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A promotion ("auction") of an exhibitor or a facility.
 */
@DatabaseTable(tableName = AuctionModel.TABLE_NAME)
public class AuctionModel extends BaseLocalizableModel<AuctionLocalization> {
    public static final String TABLE_NAME = "Auctions";
    public static final String EXHIBITOR_COLUMN = "exhibitor";
    public static final String FACILITY_COLUMN = "facility";

    @DatabaseField(columnName = EXHIBITOR_COLUMN, foreign = true, foreignColumnName = ID_COLUMN)
    private ExhibitorModel exhibitor;

    @DatabaseField(columnName = FACILITY_COLUMN, foreign = true, foreignColumnName = ID_COLUMN)
    private FacilityModel facility;

    /**
     * ORMLite fills this with the AuctionLocalization rows whose foreign field points at this
     * auction. The base class reaches it through getLocalizationFields.
     */
    @ForeignCollectionField
    private ForeignCollection<AuctionLocalization> localizationFields;

    /**
     * @return the exhibitor of this auction, or null for an auction of a facility (exhibitor id 0)
     */
    public ExhibitorModel getExhibitor() {
        return exhibitor == null || exhibitor.getId() == 0 ? null : exhibitor;
    }

    public void setExhibitor(int exhibitorId) {
        if (exhibitor == null)
            exhibitor = new ExhibitorModel();
        exhibitor.setId(exhibitorId);
    }

    /**
     * Unlike getExhibitor, there is no id-0 check. A facility that was never set is null, while a
     * stub with id 0 is returned as is.
     */
    public FacilityModel getFacility() {
        return facility;
    }

    public void setFacility(int facilityId) {
        if (facility == null)
            facility = new FacilityModel();
        facility.setId(facilityId);
    }

    @Override
    public boolean isVisible() {
        // An auction with no current localization, or with an empty or null title, is hidden.
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public ForeignCollection<AuctionLocalization> getLocalizationFields() {
        return localizationFields;
    }
}
