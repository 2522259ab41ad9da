/*
 * Maps one row of the MMUserRatings table: the rating and like/dislike state that the user given
 * by thisUserId holds about another user, who is referenced as an MMUserModel. The base class
 * takes its two-part identity from getIdPart1 and getIdPart2, so the local user id and the other
 * user's id must both be set before that identity is used. Two flags record whether the entry is
 * committed and whether its like state has been uploaded. A comparator sorts entries with the
 * highest rating first.
 */
package be.torlenix.congres.models.mainmodels;

import be.torlenix.congres.models.BaseDoubleCompIdDBModel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable(tableName = MMUserRatingsModel.TABLE_NAME)
public class MMUserRatingsModel extends BaseDoubleCompIdDBModel{
    public static final String TABLE_NAME = "MMUserRatings";

    public static final String THIS_USER_COLUMN = "this_user";
    public static final String OTHER_USER_COLUMN = "other_user";
    public static final String USER_RATING_COLUMN = "rating";
    public static final String LIKE_STATUS_COLUMN = "like_status";
    public static final String COMMITTED_COLUMN = "committed";
    public static final String WAS_LIKE_UPLOADED_COLUMN = "status_uploaded";

    @DatabaseField(columnName = THIS_USER_COLUMN)
    private int thisUserId;

    @DatabaseField(columnName = OTHER_USER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel otherUserId;

    @DatabaseField(columnName = USER_RATING_COLUMN)
    private int rating;
    @DatabaseField(columnName = LIKE_STATUS_COLUMN)
    private LikeDislikeStatus likeStatus;
    @DatabaseField(columnName = COMMITTED_COLUMN)
    private boolean committed;
    @DatabaseField(columnName = WAS_LIKE_UPLOADED_COLUMN)
    private boolean wasLikeStatusUploaded;

    public MMUserRatingsModel() {
    }

    /**
     * Starts a new rating with the like state not chosen and both flags false; the other user is
     * represented by an MMUserModel that holds only its id.
     */
    public MMUserRatingsModel(int thisUserId, int otherUserId, int rating) {
        this.thisUserId = thisUserId;
        this.otherUserId = new MMUserModel();
        this.otherUserId.setId(otherUserId);
        this.rating = rating;
        likeStatus = LikeDislikeStatus.NOT_CHOSEN;
        committed = false;
        wasLikeStatusUploaded = false;
    }

    @Override
    protected int getIdPart1() {
        return thisUserId;
    }

    /**
     * Reads the id from the referenced user object, so after the no-argument constructor this
     * throws NullPointerException until setOtherUserId has been called.
     */
    @Override
    protected int getIdPart2() {
        return otherUserId.getId();
    }

    public int getThisUserId() {
        return thisUserId;
    }

    public void setThisUserId(int thisUserId) {
        this.thisUserId = thisUserId;
    }

    public MMUserModel getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(MMUserModel otherUserId) {
        this.otherUserId = otherUserId;
    }

    /**
     * If an MMUserModel is already attached, only its id is overwritten, so callers that share
     * that object see the change.
     */
    public void setOtherUserId(int otherUserId){
        if(this.otherUserId == null){
            this.otherUserId = new MMUserModel();
        }
        this.otherUserId.setId(otherUserId);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public LikeDislikeStatus getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(LikeDislikeStatus likeStatus) {
        this.likeStatus = likeStatus;
    }

    public boolean wasLikeStatusUploaded() {
        return wasLikeStatusUploaded;
    }

    public boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public void setWasLikeStatusUploaded(boolean wasLikeStatusUploaded) {
        this.wasLikeStatusUploaded = wasLikeStatusUploaded;
    }

    public static Comparator<MMUserRatingsModel> getComparator(SortParameter... parameters) {
        return new ModelComparator(parameters);
    }

    public static enum SortParameter {
        BY_ORDER, BY_TITLE
    }

    /**
     * getApiJsonValue gives the integer used for the status in API JSON; the ORMLite column is
     * written from the enum itself, not from this number.
     */
    public enum LikeDislikeStatus{
        NOT_CHOSEN(0), LIKED(1), DISLIKED(2);// this is the way it is done in api.

        private int apiJsonValue;
        LikeDislikeStatus(int apiJsonValue){
            this.apiJsonValue = apiJsonValue;
        }

        public int getApiJsonValue() {
            return apiJsonValue;
        }
    }

    private static class ModelComparator implements Comparator<MMUserRatingsModel> {
        private SortParameter[] parameters;

        private ModelComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        /**
         * BY_ORDER puts higher ratings first: ratings 5 and 3 give -1, so the entry rated 5 comes
         * first. Equal ratings are ordered by the other user's first-name-first name, ignoring
         * case.
         */
        @Override
        public int compare(MMUserRatingsModel lhs, MMUserRatingsModel rhs) {
            int result = 0;
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case BY_ORDER:
                        int lhsSN = lhs.getRating();
                        int rhsSN = rhs.getRating();
                        if (lhsSN > rhsSN) {
                            result = -1;
                        } else if (lhsSN < rhsSN) {
                            result = 1;
                        } else {
                            result = lhs.getOtherUserId().getCurrentName(true).compareToIgnoreCase(rhs.getOtherUserId().getCurrentName(true));
                        }
                        break;
                }

                if (result != 0) {
                    break;
                }
            }
            return result;
        }
    }
}
