/*
 * Runs off the UI thread to wipe one event's locally stored content. It works through each content
 * kind in turn: a prepared-query cursor yields the ids for the event, each row is deleted by id,
 * and then its localization rows and, for some kinds, relation rows, tag rows or PDF files are
 * removed. Image ids collected along the way build up in imagesIds. The event row is then updated
 * and its image id recorded before deleteUnusedImages runs, so that the event's own image is kept.
 * One database helper is acquired for the whole run and released in the outer finally.
 */
package be.torlenix.congres.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalization;
import be.torlenix.congres.models.localization.ContentListLocalization;
import be.torlenix.congres.models.localization.ContentPageLocalization;
import be.torlenix.congres.models.localization.ParticipantLocalization;
import be.torlenix.congres.models.localization.PollLocalization;
import be.torlenix.congres.models.localization.ProgramLocalization;
import be.torlenix.congres.models.localization.SpeakerLocalization;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.models.mainmodels.MyContent;
import be.torlenix.congres.models.mainmodels.ParticipantModel;
import be.torlenix.congres.models.mainmodels.PollModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;
import be.torlenix.congres.models.relations.PdfRelations;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.ImageUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * DeleteEvent async task used to delete all contents of an event
 */
public class DeleteEventTask extends AsyncTask<Void, Void, Void> {

    /**
     * Table names passed one at a time to the prepared image check; an image is deleted only if
     * every one of these tables reports it as removable.
     */
    private final String[] CLASSES_TO_REVIEW = {"ContentPages", "categories", "Contentlist", "PublicEvents",
            "Facilities", "News", "Participants",
            "Programs", "Speakers", "Sponsors",
            "TouristInfo", "MapIcons", "Exhibitors",
            "Auctions", "Novelties", "Ranges",
            "MMUsers", "PollAnswers", "labels",
            "TimeLineMessages"};

    /**
     * Second set of tables with its own prepared check, consulted only after every table above has
     * allowed removal.
     */
    private final String[] MM_CLASSES_TO_REVIEW = {"MMChatModel", "messages_mb"};

    private Context context;

    private int eventId;

    /**
     * Stays -1 unless the event row is found; deleteUnusedImages skips any id equal to it.
     */
    private int eventImageId = -1;

    /**
     * Filled while rows are deleted and read afterwards by deleteUnusedImages. It is not
     * deduplicated, so an image shared by several deleted rows appears once per row and is checked
     * each time.
     */
    private List<Integer> imagesIds = new ArrayList<>();

    /**
     * Default Constructor
     */
    public DeleteEventTask(Context ctx, int eventId) {
        this.context = ctx;
        this.eventId = eventId;
    }

    @Override
    protected Void doInBackground(Void... params) {

        SQLiteDataHelper dbHelper = null;

        try {

            dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            RuntimeExceptionDao<ProgramModel, Integer> programsDAO = dbHelper.getProgramsDAO();
            RuntimeExceptionDao<SpeakerModel, Integer> speakerDAO = dbHelper.getSpeakersDAO();
            RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = dbHelper.getParticipantsDAO();
            RuntimeExceptionDao<ContentPageModel, Integer> contentPageDAO = dbHelper.getContentPagesDAO();
            RuntimeExceptionDao<ContentListModel, Integer> contentListDAO = dbHelper.getContentListDao();
            RuntimeExceptionDao<PollModel, Integer> pollDAO = dbHelper.getPollDao();
            RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineDAO = dbHelper.getTimeLineMessagesDAO();
            RuntimeExceptionDao<MyContent, Integer> myContentDAO = dbHelper.getMyContentDAO();
            RuntimeExceptionDao<PdfRelations, Integer> pdfRelationDao = dbHelper.getPdfRelationsDao();

            List<PdfRelations> pdfToDelete = new ArrayList<>();

            // Notifications are removed first, before any content cursor is opened.
            dbHelper.getPreparedQueries().deleteNotificationsForEvent(eventId);

            // This is the only block with its own catch. A failure here is printed and the speaker
            // step still runs. In the later blocks an exception propagates, skips every remaining
            // step, and leaves only the outer finally to release the helper.
            Cursor cursor = dbHelper.getPreparedQueries().allProgramForDeleteEvent(eventId, "_id", "image");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Image ids are collected only from programs, speakers, participants and
                        // content lists. The later blocks read the id alone.
                        imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));

                        programsDAO.deleteById(id);

                        // Matches PDF relation rows whose itemId is this program and whose
                        // actionType is 1.
                        List<PdfRelations> delPdfModels = pdfRelationDao
                                .queryBuilder()
                                .where()
                                .in("itemId",id)
                                .and()
                                .eq("actionType",1)
                                .query();

                        // The rows are kept here before they are deleted, because their PDF ids
                        // are still needed after the loop to find the files on disk.
                        pdfToDelete.addAll(delPdfModels);

                        pdfRelationDao.delete(delPdfModels);

                        // Two deleteItemRelations calls differ only in their second code, so both
                        // relation kinds of this program are cleared.
                        DiffUpdateTask.deleteItemRelations(1, 4, id, true, dbHelper.getItemRelationsDAO());
                        DiffUpdateTask.deleteItemRelations(1, 62, id, true, dbHelper.getItemRelationsDAO());

                        removeLocalization(ProgramLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());

                    // Files are removed only after every program row is processed, and only when
                    // the cursor had at least one row. An exception inside the loop skips this
                    // file cleanup.
                    for(PdfRelations pdfModel : pdfToDelete) {
                        File file = FilesUtils.getPdfFile(context, pdfModel.getPdfId());

                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }

            cursor = dbHelper.getPreparedQueries().allSpeakersForDeleteEvent(eventId, "_id", "image");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));

                        speakerDAO.deleteById(id);

                        removeLocalization(SpeakerLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            cursor = dbHelper.getPreparedQueries().allParticipantsForDeleteEvent(eventId, "_id", "image");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));

                        participantsDAO.deleteById(id);

                        removeLocalization(ParticipantLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            cursor = dbHelper.getPreparedQueries().allContentPageForDeleteEvent(eventId, "_id", "image");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                        contentPageDAO.deleteById(id);

                        removeLocalization(ContentPageLocalization.class, id, dbHelper);

                        // Content pages and time line messages also clear tag relations, each
                        // under its own kind code.
                        DiffUpdateTask.deleteTagsRelations(1003, id, dbHelper.getTagsRelationsDAO());
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            cursor = dbHelper.getPreparedQueries().allContentListForEvent(eventId, "_id", "image");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));

                        contentListDAO.deleteById(id);

                        removeLocalization(ContentListLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            cursor = dbHelper.getPreparedQueries().allTimeLineMessagesForDeleteEvent(eventId, "_id", "image");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                        timeLineDAO.deleteById(id);

                        DiffUpdateTask.deleteTagsRelations(66, id, dbHelper.getTagsRelationsDAO());
                    } while (cursor.moveToNext());
                }

            } finally {
                cursor.close();
            }

            cursor = dbHelper.getPreparedQueries().allPollsForEvent(eventId, "_id");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                        pollDAO.deleteById(id);

                        removeLocalization(PollLocalization.class, id, dbHelper);
                    } while (cursor.moveToNext());
                }

            } finally {
                cursor.close();
            }


            cursor = dbHelper.getPreparedQueries().allMyContentForDeleteEvent(eventId, "_id");

            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                        myContentDAO.deleteById(id);

                        // The PDF file for a personal content item is looked up under the id
                        // offset by 1000000, so id 5 maps to file id 1000005.
                        if(FilesUtils.isPdfFileExists(getContext(),1000000 + id)){
                            FilesUtils.deletePdfFile(getContext(), 1000000 + id);
                        }

                    } while (cursor.moveToNext());
                }

            } finally {
                cursor.close();
            }

            // The key is suffixed with the event's code. For example, code "ABC" gives
            // "time_line_messages_timestampABC".
            String timeStampKey = "time_line_messages_timestamp";

            EventModel eventModel = dbHelper.getEventsDAO().queryForId(eventId);
            if (eventModel != null) {
                timeStampKey += eventModel.getCode();
                // Storing null clears the saved timeline timestamp for this event.
                Settings.get().putString(timeStampKey, null);
                // Recorded here so that deleteUnusedImages, called next, excludes the event's own
                // image from deletion.
                eventImageId = eventModel.getImageId();
                // the beacon service's update below counts downloaded events: this one no longer is
                eventModel.setIsDownload(false);
                dbHelper.getEventsDAO().update(eventModel);
            }

            // This must run after the event lookup above. If it ran first, eventImageId would
            // still be -1 and the event image would not be excluded.
            deleteUnusedImages(dbHelper);

            new UpdateEventsForInBeaconUserTask(getContext()).execute();

        } finally {
            // The helper is released only when it was acquired. If getHelper throws, dbHelper is
            // still null and nothing is released.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return null;
    }

    /**
     * Deletes a collected image only after every check passes, in a fixed order: first the
     * comparison with the event image, then four album and video queries, then each
     * CLASSES_TO_REVIEW table, then each MM_CLASSES_TO_REVIEW table. The && chain short-circuits,
     * so later queries run only while the earlier ones return true.
     */
    private void deleteUnusedImages(SQLiteDataHelper dbHelper) {

        for (int i = 0; i < imagesIds.size(); i++) {
            int id = imagesIds.get(i);

            if (eventImageId != id &&
                    dbHelper.getPreparedQueries().shouldWeRemoveAlbumImage(id) &&
                    dbHelper.getPreparedQueries().shouldWeRemoveAlbumImageImage(id) &&
                    dbHelper.getPreparedQueries().shouldWeRemoveVideoAlbumImage(id) &&
                    dbHelper.getPreparedQueries().shouldWeRemoveVideoItemImage(id)) {

                if (shouldWeRemoveImage(id, dbHelper)) {
                    if (shouldWeRemoveMMImage(id, dbHelper)) {
                        ImageUtils.deleteImage(id);
                    }
                }
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns true only if the prepared query reports the id removable for all CLASSES_TO_REVIEW
     * tables. It stops at the first table that reports otherwise.
     */
    private boolean shouldWeRemoveImage(int id, SQLiteDataHelper dbHelper) {

        boolean removable = true;

        for (String table : CLASSES_TO_REVIEW) {
            if (!dbHelper.getPreparedQueries().shouldWeRemoveImage(table, id)) {
                removable = false;
                break;
            }
        }

        return removable;
    }

    /**
     * Works the same way as shouldWeRemoveImage, but over the MM table list and with the
     * MM-specific query.
     */
    private boolean shouldWeRemoveMMImage(int id, SQLiteDataHelper dbHelper) {

        boolean removable = true;

        for (String table : MM_CLASSES_TO_REVIEW) {
            if (!dbHelper.getPreparedQueries().shouldWeRemoveMMImage(table, id)) {
                removable = false;
                break;
            }
        }

        return removable;
    }

    /**
     * Deletes every localization row of the given type whose "owner" column equals id. When
     * nothing matches, an empty list is passed to delete.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> clazz, int id, SQLiteDataHelper dbHelper) {
        RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(clazz);
        List<T> result = dao.queryForEq("owner", id);
        dao.delete(result);
    }
}
