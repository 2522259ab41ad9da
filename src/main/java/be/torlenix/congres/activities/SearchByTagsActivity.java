/*
 * Search by tags, from the home screen's tags button: the user ticks tags (kept as the tags saved
 * for the search, LooknFeelModel.SAVED_TAGS_FOR_SEARCH_BY_TAGS) and below them every visible item
 * of the tagged modules that carries one of those tags is listed. A tap opens the item's details,
 * which are told which tags led there.
 */
package be.torlenix.congres.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.SearchByTagsAdapter;
import be.torlenix.congres.adapters.TagsAdapter;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.NewsModel;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalizationUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * onCreate reads the title, time zone, colour and all tags in one helper session, ticks the tags
 * already saved for this search and wires two lists: the tag list, whose changes call update, and
 * the result list. update rereads the saved tag ids from the database, queries each module of
 * ACTION_TYPES for the matching ids and loads each model through that module's DAO. items and
 * checkedTagsIds are shared between update, the result adapter and the click listener, which maps
 * each model's class to its details screen. Any return from a details screen rebuilds the list.
 */
public class SearchByTagsActivity extends BaseActivity implements SearchByTagsAdapter.UpdateListener {

    /**
     * The modules whose items can carry tags, in the order their items are listed.
     */
    private static final int[] ACTION_TYPES = {1, 2, 4, 5, 6, 13, 15, 29, 62};

    /**
     * Filled in place by update; the adapter is built over it and the click listener indexes it by
     * list position.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Copy of the saved tag ids taken at the last update, passed on to every details screen as
     * checked_tags_ids.
     */
    private ArrayList<Integer> checkedTagsIds = new ArrayList<>();
    private SearchByTagsAdapter adapter;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String timeZone;
        List<TagModel> allTags;
        int interactiveColor;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            title = dbHelper.getLooknFeelDAO().queryForId(LooknFeelModel.BUTTON_TAGS).getTitle();
            setTitle(title);
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            allTags = dbHelper.getTagsDAO().queryForAll();
            LocalizationUtils.filter(allTags);
            Set<Integer> savedTags = dbHelper.getPreparedQueries().getSavedTags(LooknFeelModel.SAVED_TAGS_FOR_SEARCH_BY_TAGS);
            // A tag is ticked exactly when its id is among the saved search tags.
            for (TagModel tag : allTags)
                tag.setChecked(savedTags.contains(tag.getId()));
            // Sorted by TagModel's own ordering before it reaches the tag adapter.
            Collections.sort(allTags);
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        // The tag list's container is made visible explicitly on this screen.
        ListView tagsList = (ListView) findViewById(R.id.search_by_tags_list);
        ((View) tagsList.getParent()).setVisibility(View.VISIBLE);
        final TagsAdapter tagsAdapter = new TagsAdapter(this, allTags, false, LooknFeelModel.SAVED_TAGS_FOR_SEARCH_BY_TAGS, interactiveColor);
        tagsAdapter.setListener(new TagsAdapter.TagsListener() {
            @Override
            public void onChanged() {
                // Ticking or unticking a tag changes the saved search tags, which update reads
                // back.
                update();
            }
        });
        tagsList.setAdapter(tagsAdapter);
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tagsAdapter.clickOnItem(view);
            }
        });

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        adapter = new SearchByTagsAdapter(this, items, timeZone);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        // First fill of the results from the tags saved earlier.
        update();
    }

    /**
     * Lists again the items carrying one of the saved search tags; also called by the adapter
     * after a favourite changed.
     */
    @Override
    public void update() {
        // Cleared first, so with no saved tags the list ends empty and the empty view shows.
        items.clear();
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Set<Integer> tagsIds = dbHelper.getPreparedQueries().getSavedTags(LooknFeelModel.SAVED_TAGS_FOR_SEARCH_BY_TAGS);
            checkedTagsIds = new ArrayList<>(tagsIds);
            // No query runs when no tag is saved.
            if (!tagsIds.isEmpty()) {
                for (int actionType : ACTION_TYPES) {
                    // Ids arrive as a Set, so an item carrying several chosen tags is still listed
                    // once within its module.
                    Set<Integer> ids = dbHelper.getPreparedQueries().tagsByActionType(actionType, null, tagsIds, 0, null,
                            Global.currentLanguage, false, true, actionType == 1);
                    RuntimeExceptionDao<? extends BaseLocalizableModel, Integer> dao = getDao(dbHelper, actionType);
                    for (int id : ids) {
                        BaseLocalizableModel model = dao.queryForId(id);
                        // Ids without a row or with a hidden model are skipped.
                        if (model != null && model.isVisible())
                            items.add(model);
                    }
                }
            }
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
        // Notified even when nothing changed, so the list always mirrors items.
        adapter.notifyDataSetChanged();
    }

    private RuntimeExceptionDao<? extends BaseLocalizableModel, Integer> getDao(SQLiteDataHelper dbHelper, int actionType) {
        switch (actionType) {
            case 1:
                return dbHelper.getProgramsDAO();
            case 2:
                return dbHelper.getExhibitorsDAO();
            case 4:
                return dbHelper.getSpeakersDAO();
            case 5:
                return dbHelper.getNewsDAO();
            case 6:
                return dbHelper.getSponsorsDAO();
            case 13:
                return dbHelper.getNoveltiesDAO();
            case 15:
                return dbHelper.getTouristDAO();
            case 29:
                return dbHelper.getFacilitiesDao();
            default:
                // The default serves action type 62, the only entry of ACTION_TYPES not matched
                // above, and would serve any other type as well.
                return dbHelper.getMMUserDAO();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object model = items.get(position);
            // The chain matches the modules of getDao; anything not matched, the MMUserModel rows
            // of type 62, opens the networking profile.
            Class<?> details = model instanceof ProgramModel ? ProgramDetailsActivity.class
                    : model instanceof ExhibitorModel ? ExhibitorDetailsActivity.class
                    : model instanceof SpeakerModel ? SpeakerDetailsActivity.class
                    : model instanceof NewsModel ? NewsDetailsActivity.class
                    : model instanceof SponsorModel ? SponsorDetailsActivity.class
                    : model instanceof NoveltiesModel ? NoveltyDetailsActivity.class
                    : model instanceof TouristInfoModel ? TouristInfoDetailsActivity.class
                    : model instanceof FacilityModel ? FacilityDetailsActivity.class
                    : NetworkingProfileActivity.class;
            int itemId = ((BaseLocalizableModel) model).getId();
            // User profiles take the id as user_id, every other details screen as id.
            startActivityForResult(new Intent(SearchByTagsActivity.this, details)
                    .putExtra(model instanceof MMUserModel ? "user_id" : "id", itemId)
                    .putExtra("title", title)
                    .putExtra("from_search_by_tag", true)
                    .putIntegerArrayListExtra("checked_tags_ids", checkedTagsIds), 10001);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returning result, whatever its request code or status, rebuilds the list from the
        // saved tags.
        update();
    }

    @Override
    public int getContentViewId() {
        return R.layout.pinned_list_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
