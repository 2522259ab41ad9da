/*
 * Loads one day's schedule in the background and lays it out in columns, one per location. The
 * day's programs are read and grouped by location id. The matching locations are then fetched as
 * column titles, and each program gets the index of its location's column. Programs without a
 * known location share a trailing fictive column with id 0. The result is cached, so a restarted
 * loader hands it back without querying again unless content changed.
 */
package be.torlenix.congres.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LocationModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchedulePageLoader extends AsyncTaskLoader<SchedulePageLoader.Result> {
    private Result mData;

    private final Date mCurrentDate;
    private int mode;
    private HashSet<Integer> programWithTagsIds;

    private int eventId;
    private boolean isInEvent;

    public SchedulePageLoader(Context context, Date currentDate, int mode, HashSet<Integer> programWithTagsIds, int eventId, boolean isInEvent) {
        super(context);
        mCurrentDate = currentDate;
        this.mode = mode;
        this.programWithTagsIds = programWithTagsIds;
        this.eventId = eventId;
        this.isInEvent = isInEvent;
    }

    @Override
    public Result loadInBackground() {

        // The helper is obtained fresh for each load and released in the finally block below, even
        // when the load throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        Result result = null;
        try {

            // When this config flag is set, programs are grouped by timeLineLocationId and titles
            // come from timeline locations. Otherwise locationId and ordinary locations are used.
            boolean useTimelineLocationFeature = ConfigUnits.getBoolean(dbHelper, "scheduleTimelineLocationEnabled");

            // Only the first ten characters of the formatted date are passed to the day query.
            String date = DateUtils.formatSqlDate(mCurrentDate).substring(0, 10);

            HashMap<Integer, Set<ProgramModel>> locationIdToProgramItemsMap = new HashMap<>();
            HashSet<Integer> locationsIds = new HashSet<>();
            // mode picks the filter arguments. Mode 1008 passes true, null and no tag set. Mode
            // 1009 passes false, null and programWithTagsIds. Any other mode passes false, false
            // and no tag set.
            Cursor cursor = dbHelper.getPreparedQueries().programsForDay(Global.currentLanguage, eventId, isInEvent, date, mode == 1008,
                    (mode != 1008 && mode != 1009)? false: null,
                    (mode == 1009)? programWithTagsIds: null, "_id", "locationId", "timeLineLocationId");
            try {

                if (cursor.moveToFirst()) {
                    do {
                        int programId = cursor.getInt(cursor.getColumnIndex("_id"));
                        int locationId = cursor.getInt(cursor.getColumnIndex( useTimelineLocationFeature? "timeLineLocationId" : "locationId"));
                        locationsIds.add(locationId);
                        if (!locationIdToProgramItemsMap.containsKey(locationId)) {
                            locationIdToProgramItemsMap.put(locationId, new HashSet<ProgramModel>());
                        }
                        // Each row loads its ProgramModel by id through the DAO, one query per
                        // program, and adds it to the set for its location.
                        locationIdToProgramItemsMap.get(locationId).add(dbHelper.getProgramsDAO().queryForId(programId));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            // Id 0 is grouped like any other id above but is left out of this string.
            StringBuilder locationsIdsString = new StringBuilder();
            for (int id : locationsIds) {
                if (id!=0) {
                    if (locationsIdsString.length()>0) {
                        locationsIdsString.append(',');
                    }
                    locationsIdsString.append(id);
                }
            }

            List<LocationModel> locationModels = new ArrayList<>();
            // The joined string is only checked for emptiness here. Both title queries receive the
            // whole locationsIds set, with 0 included.
            if (locationsIdsString.length()>0) {
                locationModels = new ArrayList<>();
                cursor = useTimelineLocationFeature? dbHelper.getPreparedQueries().timeLineLocationsByIds(Global.currentLanguage, locationsIds, "localizedTimeLineLocationTitle", "_id"):
                       dbHelper.getPreparedQueries().locationsByIds(Global.currentLanguage, locationsIds, "localizedLocationTitle", "_id", "fictive");
                try {
                    if (cursor.moveToFirst()) {
                        int locationIdIndex = cursor.getColumnIndex("_id");
                        int locationUtilityTitleIndex = cursor.getColumnIndex(useTimelineLocationFeature? "localizedTimeLineLocationTitle":"localizedLocationTitle");
                        do {
                            LocationModel location = new LocationModel();
                            location.setId(cursor.getInt(locationIdIndex));
                            location.setUtilityTitle(cursor.getString(locationUtilityTitleIndex));
                            // Timeline locations are always marked fictive. Ordinary locations are
                            // marked fictive only when their fictive column is 1.
                            location.setFictive(useTimelineLocationFeature || cursor.getInt(cursor.getColumnIndex("fictive"))==1);
                            locationModels.add(location);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }

            // A trailing column with id 0 and an empty title is added when some programs have
            // location 0, or when fewer titles came back than there are groups. For example,
            // groups {5, 7, 0} with only 5 found give titles [5, 0].
            if (locationIdToProgramItemsMap.containsKey(0) || (locationModels.size()< locationIdToProgramItemsMap.size())) {
                LocationModel location = new LocationModel();
                location.setId(0);
                location.setUtilityTitle("");
                location.setFictive(true);
                locationModels.add(location);
            }

            // A column's index is its position in locationModels, so in the example id 5 maps to 0
            // and id 0 maps to 1.
            Map<Integer, Integer> mapLocationIdToColumn = new HashMap<>();
            for (int i = 0; i< locationModels.size(); i++) {
                mapLocationIdToColumn.put(locationModels.get(i).getId(), i);
            }

            // Programs are collected in HashMap and HashSet iteration order, not sorted by time or
            // column.
            List<ProgramModel> schedules = new ArrayList<>();
            for (int locationId : locationIdToProgramItemsMap.keySet()) {
                for (ProgramModel program : locationIdToProgramItemsMap.get(locationId)) {
                    // A program whose location got no title row, like 7 in the example, falls into
                    // the id-0 column. That column is added whenever fewer titles than groups came
                    // back.
                    if (mapLocationIdToColumn.containsKey(locationId)) {
                        program.setColumn(mapLocationIdToColumn.get(locationId));
                    } else {
                        program.setColumn(mapLocationIdToColumn.get(0));
                    }
                    schedules.add(program);
                }
            }

            result = new Result();
            result.setSchedules(schedules);
            result.setTitles(locationModels);

        } catch (Exception e) {
            // Any failure is printed and leaves result null. deliverResult stores null like any
            // other result, so the next start reloads because nothing is cached.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }

    @Override
    public void deliverResult(Result result) {
        // Results that arrive after reset are dropped without being cached. Result holds only
        // lists, so there is nothing to close.
        if (isReset()) {
            return;
        }

        mData = result;

        if (isStarted()) {
            super.deliverResult(result);
        }

    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // A reload runs when content changed while the loader was stopped, or when there is no
        // cached result.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Clearing the cache makes the next start run a fresh load instead of redelivering stale
        // data.
        if (mData != null) {
            mData = null;
        }
    }

    /**
     * The two lists are linked: each program's column is an index into titles.
     */
    public static class Result {
        private List<ProgramModel> schedules;
        private List<LocationModel> titles;

        public List<ProgramModel> getSchedules() {
            return schedules;
        }

        public void setSchedules(List<ProgramModel> schedules) {
            this.schedules = schedules;
        }

        public List<LocationModel> getTitles() {
            return titles;
        }

        public void setTitles(List<LocationModel> titles) {
            this.titles = titles;
        }
    }
}
