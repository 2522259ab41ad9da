/*
 * Shows one floor plan at a time, with chosen locations highlighted, and opens the items found at
 * a tapped location. On start, InitialFindFloorsTask picks a floor, preferring one that holds a
 * location passed in the intent. showFloorById then runs ShowFloorTask, which loads the shapes and
 * a downscaled background bitmap into the PlanView. After each load, SelectTagsForFloorTask
 * gathers the tags of every location's items and shows the tag filter menu item. A tag selection
 * rebuilds the highlight set and reloads the floor. Tapping a shape runs GoToDetailsTask. onStop
 * frees the floor data and keeps its id so that onStart can reload it.
 */
package be.torlenix.congres.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.ExhibitorDetailsActivity;
import be.torlenix.congres.activities.FacilityDetailsActivity;
import be.torlenix.congres.activities.NetworkingProfileActivity;
import be.torlenix.congres.activities.NoveltyDetailsActivity;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import be.torlenix.congres.activities.SponsorDetailsActivity;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.localization.LocationLocalization;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.FloorModel;
import be.torlenix.congres.models.mainmodels.LocationMapShape;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.LocalizationUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.dialogs.LocationFilterDialog;
import be.torlenix.congres.widgets.dialogs.MapPreviewDialog;
import be.torlenix.congres.widgets.dialogs.SelectFloorDialog;
import be.torlenix.congres.widgets.dialogs.SelectTagsForFloorsDialog;
import be.torlenix.congres.widgets.floorplan.PlanView;
import be.torlenix.congres.widgets.floorplan.PlanView.PlanItem;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FloorMapFragment extends BaseFragment {

	/**
	 * Key used both for the intent extra (an ArrayList of location ids) and for the saved-state
	 * entry of argLocationIdsToHighlight; BOOTHS_BY_TAGS_KYE is used only for saved state.
	 */
	public static final String BOOTHS_KYE = "booths";
	public static final String BOOTHS_BY_TAGS_KYE = "boothsByTags";
	private static final String TAG = "FloorMapActivityNew";

	/** если конкретные станды для подсветки на плане, то перечисление их ид. в п.ч. подсветки при нажатии на списке booth'ов */
	private HashSet<Integer> argLocationIdsToHighlight = new HashSet<Integer>();
	/** Перечисление локейшенов, которые нужно подсветить согласно фильтру по тегам */
	private HashSet<Integer> locationIdsToHighlightByTags = new HashSet<Integer>();
	/**
	 * Id most recently passed to showFloorById, set before its ShowFloorTask finishes; -1 until a
	 * floor is requested. Unlike mCurrentFloor, it survives releaseMemory(), so
	 * onPerformDiffUpdatedResult can reload the same floor.
	 */
	private int mCurrentFloorId = -1;

	/**
	 * ID of the floor shown before onStop(); used in onStart() to show the same floor again.
	 */
	private int floorIdForRestoring = -1;
	/**
	 * Set by onNewIntent so that the next onStart drops floorIdForRestoring instead of overriding
	 * the floor the new intent asked for.
	 */
	private boolean fromNewIntent = false;
	/**
	 * When true, the tasks never change the screen title, and facility detail intents carry the
	 * "fromFacilityModule" extra.
	 */
	private boolean fromOtherModule = false;

	private View view;
	private View vMainContent;
	private View emptyText;
	private ProgressBar progress;
	private PlanView vPlan;
    private Button selectFloor;
	private FloorModel mCurrentFloor;
    private String title;

	/**
	 * While this list dialog is visible, plan taps are ignored, so one tap cannot stack a second
	 * lookup over an open list.
	 */
	private LocationFilterDialog mGoToDetailsDialog;

	private InitialFindFloorsTask mInitialFindFloorsTask;
	private GoToDetailsTask mGoToDetailsTask;
	/**
	 * The current ShowFloorTask. Callbacks compare against it so that a task replaced by a newer
	 * showFloorById call leaves the shared UI state alone.
	 */
	private ShowFloorTask mShowFloorTaskRunning = null;
	private MenuItem filterItem;
	/**
	 * When true, location lookups keep only facilities, and tag matching for facilities goes
	 * through the and-conditional branch of itemContainsSelectedTags.
	 */
	private boolean displayFacilityOnly = false;

	/**
	 * Set in onDetach when a task was cancelled there. Later task callbacks then finish the
	 * activity instead of touching views.
	 */
	private boolean flPendingBackPressed = false;

	private SelectTagsForFloorTask selectTagsForFloorTask = null;
	/**
	 * Union of the tag ids of all items on the current floor. It is replaced as a whole by
	 * SelectTagsForFloorTask, and the filter menu item is visible only while it is non-empty.
	 */
	private HashSet<Integer> tagsIds = new HashSet<Integer>();
	/**
	 * Tags chosen in the filter dialog. While non-empty, every lookup that does not pass
	 * ignoreTags keeps only items carrying at least one of them.
	 */
	private HashSet<Integer> selectedTagsIds = new HashSet<Integer>();
	/**
	 * Maps each location id on the current floor to the tag ids of its items. selectTagsListener
	 * uses it to turn selected tags into locations to highlight.
	 */
	private HashMap<Integer, HashSet<Integer>> locationsWithTags = new HashMap<Integer, HashSet<Integer>>();

	private String filterTitle;

    /**
     * Returns this so the call can be chained onto construction; both flags are read later by the
     * tasks and by the click handlers.
     */
    public FloorMapFragment setData(final boolean displayFacilityOnly, final boolean fromOtherModule) {
        this.displayFacilityOnly = displayFacilityOnly;
        this.fromOtherModule = fromOtherModule;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.floor_activtiy, container, false);

		vMainContent = view.findViewById(R.id.floor_main_content);
		progress = (ProgressBar) view.findViewById(R.id.progress);

		vPlan = (PlanView)view.findViewById(R.id.floor_map_container);
		vPlan.setOnItemClickListener(new PlanView.OnItemClickListener() {
			@Override
			public void onItemClicked(long floorId, long locationId) {
				// Clicks are acted on only for shapes of the floor currently shown; clicks
				// arriving while no floor is loaded (mCurrentFloor null) do nothing.
				if (mCurrentFloor != null && floorId == mCurrentFloor.getId()) {
					// if current floor belongs to Global Overview - use top navigation level
					if (mCurrentFloor.isOverview()) {
						final SQLiteDataHelper dbHelper = getHelperInternal();
						try {
                            // On an overview floor each shape stands for another floor: the
                            // location's code is parsed as that floor's id. A missing location or
                            // a non-numeric code throws and is only logged.
                            showFloorById(Integer.parseInt(dbHelper.getLocationModelDAO().queryForId((int) locationId).getCode()));
						} catch (Exception e) {
							Log.e(TAG, "Error move to other floor - " + e.getMessage());
							e.printStackTrace();
						} finally {
							if(dbHelper != null) {
								releaseHelperInternal();
							}
						}
					} else {
						if (mGoToDetailsDialog == null || !mGoToDetailsDialog.isVisible()) {
							// Cancels a lookup still running for an earlier tap, so the last tap
							// decides which details open.
							if (mGoToDetailsTask != null && !mGoToDetailsTask.isCancelled()) {
								mGoToDetailsTask.cancel(true);
							}
							mGoToDetailsTask = new GoToDetailsTask(getActivity());
							mGoToDetailsTask.safeExecute((int) locationId);
						}
					}
				}
			}
		});

		emptyText = view.findViewById(R.id.empty_text);

		selectFloor = (Button) view.findViewById(R.id.select_floor);
		selectFloor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Passes 0 for both floor and building id when no floor is loaded yet.
                new SelectFloorDialog(getActivity(), R.style.SelectFloorDialog, mCurrentFloor != null ? mCurrentFloor.getId() : 0, mCurrentFloor != null ? mCurrentFloor.getBuilding().getId() : 0,
                    new SelectFloorDialog.SelectFloorListener() {
                        @Override
                        public void setFloor(int floorId) {
                            // Drops the tag state of the old floor. With
                            // locationIdsToHighlightByTags empty, showFloorById hides the filter
                            // item and clears selectedTagsIds when the floor changes. The filter
                            // item reappears when SelectTagsForFloorTask finishes for the new
                            // floor.
                            locationIdsToHighlightByTags.clear();
                            tagsIds.clear();
                            locationsWithTags.clear();
                            showFloorById(floorId);
                        }
                    });
			}
        });

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        String titleFromIntent = getActivity().getIntent().getStringExtra("title");

		final SQLiteDataHelper dbHelper = getHelperInternal();
		try {
            // The intent's "title" extra wins; otherwise the title comes from the look-and-feel
            // configuration through LFUtils.
            if (TextUtils.isEmpty(titleFromIntent))
                titleFromIntent = LFUtils.getTitle(3, dbHelper);

            title = titleFromIntent;

            filterTitle = (dbHelper.getLooknFeelDAO().queryForId(103)).getTitle();
			progress.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(dbHelper), PorterDuff.Mode.MULTIPLY);
		} finally {
			if(dbHelper != null)
				releaseHelperInternal();
		}
		// On first creation the highlight set comes from the intent. After recreation both
		// highlight sets come from the bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			argLocationIdsToHighlight = getLocationIdsArgument(getActivity().getIntent());
		} else {
			argLocationIdsToHighlight = (HashSet<Integer>) savedInstanceState.getSerializable(BOOTHS_KYE);
			locationIdsToHighlightByTags = (HashSet<Integer>) savedInstanceState.getSerializable(BOOTHS_BY_TAGS_KYE);
		}
		// Runs on every creation, restored or not, because the plan itself is not kept in saved
		// state, only the highlight sets.
		startInitialFindFloorTask();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(BOOTHS_KYE, argLocationIdsToHighlight);
		outState.putSerializable(BOOTHS_BY_TAGS_KYE, locationIdsToHighlightByTags);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling these tasks prevents them from later touching views of a detached fragment.
		// The flag makes their onCancelled or onPostExecute finish the activity instead.
		if (mShowFloorTaskRunning != null || mInitialFindFloorsTask != null || selectTagsForFloorTask != null) {
			if (mInitialFindFloorsTask != null) {
				mInitialFindFloorsTask.cancel(true);
			}
			if (mShowFloorTaskRunning != null) {
				mShowFloorTaskRunning.cancel(true);
			}
			if (selectTagsForFloorTask != null) {
				selectTagsForFloorTask.cancel(true);
			}
			flPendingBackPressed = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// a floor requested by onNewIntent() takes precedence over the one preserved in onStop()
		if (fromNewIntent) {
			fromNewIntent = false;
			floorIdForRestoring = -1;
		}
		// Only reloads when onStop actually released a floor. mCurrentFloor is still set if the
		// screen was never stopped.
		if (mCurrentFloor == null && floorIdForRestoring > 0) {
			Log.i(TAG, "onStart() - Restore previously shown floor by its ID: " + floorIdForRestoring);
			showFloorById(floorIdForRestoring);
			floorIdForRestoring = -1;
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Paired with pauseBlinking in onPause, so the plan animates only while the fragment is
        // resumed.
        vPlan.resumeBlinking();
    }

    @Override
    public void onPause() {
        super.onPause();
        vPlan.pauseBlinking();
    }

    @Override
	public void onStop() {
		super.onStop();
		// release map data and images on screen leave,
		// but preserve floor ID so the floor can be restored in onStart()
		if (mCurrentFloor != null) {
			Log.i(TAG, "onStop() - release memory from floor data and preserve floor ID: " + mCurrentFloor.getId());
			floorIdForRestoring = mCurrentFloor.getId();
			releaseMemory();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that reports an updated or removed item reloads the map, because the tapped
		// location's items may have changed.
		if (activity.isResultUpdated(data) || activity.isResultRemoved(data)) {
			onPerformDiffUpdatedResult();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseMemory();
		vPlan.clear();
		System.gc();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.floors, menu);

        filterItem = menu.findItem(R.id.action_search_tags_for_floors);
        filterItem.setTitle(filterTitle);
        // SelectTagsForFloorTask may finish before or after the menu is created, so visibility is
        // set both here and in that task's onPostExecute.
        filterItem.setVisible(tagsIds != null && !tagsIds.isEmpty());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
			case R.id.action_search_tags_for_floors:
				
				// The dialog receives the tags present on this floor and the current selection,
				// which it may modify. Its result arrives through selectTagsListener.
				new SelectTagsForFloorsDialog(getActivity(), R.style.SelectTagsDialog, displayFacilityOnly ? 29 : 3, tagsIds, selectedTagsIds, selectTagsListener, true);

				break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
		}

        return handled;
    }

	/**
	 * A null id shows the empty state and clears the plan. InitialFindFloorsTask passes -1 when no
	 * floor exists; that is non-null, so ShowFloorTask runs, finds no floor with id -1 and returns
	 * null, and its onPostExecute shows the empty text.
	 */
	private void showFloorById(Integer floorIdToShow) {
		if (floorIdToShow != null) {
			// Tag highlighting, when active, replaces the highlight set passed in by the caller.
			boolean highlightByTags = locationIdsToHighlightByTags != null && !locationIdsToHighlightByTags.isEmpty();
			if (filterItem != null && !highlightByTags) {
				filterItem.setVisible(false);
			}
			// The Integer is unboxed for this comparison. The tag selection survives only a reload
			// of the same floor or an active tag highlight.
			if (!highlightByTags && floorIdToShow != mCurrentFloorId) {
				selectedTagsIds.clear();
			}
			mCurrentFloorId = floorIdToShow;
			Log.i(TAG, "Show floor by its ID: " + floorIdToShow);
			emptyText.setVisibility(View.GONE);

			if (mShowFloorTaskRunning != null) {
				// Once cancelled, the old task's onCancelled finds it is no longer
				// mCurrentFloorId's task because the field is reassigned just below, so it leaves
				// the empty text alone.
				mShowFloorTaskRunning.cancel(true);
			}

			mShowFloorTaskRunning = new ShowFloorTask(getActivity(), highlightByTags ? locationIdsToHighlightByTags : argLocationIdsToHighlight);
			mShowFloorTaskRunning.safeExecute(floorIdToShow);
		} else {
			Log.e(TAG, "Show floor by its ID: no floor to be shown.");
            if (!fromOtherModule) setTitle(title);
			emptyText.setVisibility(View.VISIBLE);
			vPlan.clear();
		}
	}

	/**
	 * Never returns null: a missing or empty extra gives an empty set, and duplicate ids collapse
	 * in the set.
	 */
	private HashSet<Integer> getLocationIdsArgument(Intent intent) {
		HashSet<Integer> ret;
		List<Integer> args = (ArrayList<Integer>)intent.getSerializableExtra(BOOTHS_KYE);
		if (args != null && args.size() > 0) {
			ret = new HashSet<Integer>();
			for (Integer locationId : args) {
				ret.add(locationId.intValue());
			}
		} else {
			ret = new HashSet<Integer>();
		}
		return ret;
	}

	/**
	 * Reloads the floor last requested, or repeats the whole floor search if none was ever
	 * requested (mCurrentFloorId still -1).
	 */
	public void onPerformDiffUpdatedResult() {
		if (mCurrentFloorId != -1) {
			showFloorById(mCurrentFloorId);
		} else {
			startInitialFindFloorTask();
		}
	}

	/**
	 * Drops the floor model and the plan's contents but keeps mCurrentFloorId, so a later reload
	 * can find the same floor.
	 */
	private void releaseMemory() {
		mCurrentFloor = null;
		vPlan.clear();
		System.gc();
	}

	private void startInitialFindFloorTask() {
		// The set is copied into an array because the task takes its location ids as varargs; the
		// iteration order of the HashSet decides which location is tried first.
		Integer[] locationIds = new Integer[argLocationIdsToHighlight.size()];
		int i = 0;
		for (Integer locationId : argLocationIdsToHighlight) {
			locationIds[i] = locationId;
			i++;
		}

		mInitialFindFloorsTask = new InitialFindFloorsTask(getActivity());
		mInitialFindFloorsTask.safeExecute(locationIds);
	}

	/**
	 * Replaces the highlight set with the new intent's locations and drops tag highlighting. The
	 * loop overwrites floorIdToShow, so the floor of the last location found in set order wins:
	 * locations {7, 9} on floors 2 and 4 give floor 4 if 9 comes last. If no location has a floor,
	 * nothing is reloaded.
	 */
	public void onNewIntent(Intent intent) {
		locationIdsToHighlightByTags.clear();
		argLocationIdsToHighlight = getLocationIdsArgument(intent);

		// find floor without task initializing and run the regular necessary task
		int floorIdToShow = -1;
		int floorIdForLocation;
		final SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			for (int locationId : argLocationIdsToHighlight) {
				floorIdForLocation = dbHelper.getPreparedQueries().getFloorIdByLocation(locationId);
				if (floorIdForLocation != -1) {
					floorIdToShow = floorIdForLocation;
				}
			}
		} finally {
			if(dbHelper != null)
				releaseHelperInternal();
		}
		if (floorIdToShow != -1) {
			// mark it as from the new intent instance just to handle call ordering issue later in fragment methods
			fromNewIntent = true;
			showFloorById(floorIdToShow);
		}
	}

	/**
	 * Collects every item at one location as a single list. Each non-empty group is put into a
	 * TreeMap keyed by its configured order value, so the groups come out in ascending order of
	 * those values. Facilities are the only group kept when displayFacilityOnly is set. Returns
	 * null if any query throws.
	 */
	private List<BaseLocalizableModel> getItemsByLocationId(long locationId, boolean ignoreTags, final SQLiteDataHelper dbHelper) {
		List<BaseLocalizableModel> result = new ArrayList<BaseLocalizableModel>();
		try {
			Map<Integer, List<BaseLocalizableModel>> tempMap = new TreeMap<Integer, List<BaseLocalizableModel>>();

			List<FacilityModel> facilities = dbHelper.getFacilitiesDao().queryBuilder().where().eq("location", locationId).query();
			// Private programs are excluded at query level; visibility and tags are checked below.
			List<ProgramModel> programs = dbHelper.getProgramsDAO().queryBuilder().where().eq("locationId", locationId).and().eq("private", false).query();
			List<MMUserModel> users = dbHelper.getMMUserDAO().queryBuilder().where().eq("location_id", locationId).query();
			Collections.sort(facilities, FacilityModel.BY_ORDER_COMPARATOR);
			Collections.sort(programs, ProgramModel.getComparator(ProgramModel.SortParameter.BY_START_TIME));
			Collections.sort(users, MMUserModel.BY_TITLE_COMPARATOR);

			// Exhibitors, novelties and sponsors are tag-filtered inside findItemsInLocation;
			// facilities, users and programs are filtered in the loops below.
			List<BaseLocalizableModel> exhibitors = findItemsInLocation(2, locationId, ignoreTags, dbHelper);
			Collections.sort(exhibitors, BaseLocalizableModel.BY_TITLE_COMPARATOR);
			if (exhibitors.size() > 0 && !displayFacilityOnly) {
				tempMap.put(ConfigUnits.getInt(dbHelper, "floorExhibitorsOrder"), exhibitors);
			}

			List<BaseLocalizableModel> novelties = findItemsInLocation(13, locationId, ignoreTags, dbHelper);
			Collections.sort(novelties, BaseLocalizableModel.BY_TITLE_COMPARATOR);
			if (novelties.size() > 0 && !displayFacilityOnly) {
				tempMap.put(ConfigUnits.getInt(dbHelper, "floorNoveltiesOrder"), novelties);
			}

			List<BaseLocalizableModel> sponsors = findItemsInLocation(6, locationId, ignoreTags, dbHelper);
			Collections.sort(sponsors, BaseLocalizableModel.BY_TITLE_COMPARATOR);
			if (sponsors.size() > 0 && !displayFacilityOnly) {
				tempMap.put(ConfigUnits.getInt(dbHelper, "floorSponsorsOrder"), sponsors);
			}

			if (facilities.size() > 0) {
				List<BaseLocalizableModel> tempList = new ArrayList<BaseLocalizableModel>();
				for (FacilityModel model : facilities) {
					// A facility needs both itself and its category to be visible. A null category
					// excludes it.
					if (model != null && model.isVisible() && model.getCategory() != null && model.getCategory().isVisible()) {
						if (!ignoreTags && selectedTagsIds != null && !selectedTagsIds.isEmpty()) {
							if (itemContainsSelectedTags(dbHelper, model.getId(), 29))
								tempList.add(model);
						} else
							tempList.add(model);
					}
				}
				// The group is stored even if filtering left it empty; an empty list adds nothing
				// to the result.
				tempMap.put(ConfigUnits.getInt(dbHelper, "floorFacilityOrder"), tempList);
			}

			if (users.size() > 0 && !displayFacilityOnly) {
				List<BaseLocalizableModel> tempList = new ArrayList<BaseLocalizableModel>();
				for (MMUserModel model : users) {
					if (model != null && model.isVisible()) {
						if (!ignoreTags && selectedTagsIds != null && !selectedTagsIds.isEmpty()) {
							if (itemContainsSelectedTags(dbHelper, model.getId(), 62))
								tempList.add(model);
						} else
							tempList.add(model);
					}
				}
				tempMap.put(ConfigUnits.getInt(dbHelper, "floorUsersOrder"), tempList);
			}

			if (programs.size() > 0 && !displayFacilityOnly) {
				List<BaseLocalizableModel> tempList = new ArrayList<BaseLocalizableModel>();
				for (ProgramModel model : programs) {
                    if (model != null && model.isVisible()) {
                        if (!ignoreTags && selectedTagsIds != null && !selectedTagsIds.isEmpty()) {
                            if (itemContainsSelectedTags(dbHelper, model.getId(), 1))
                                tempList.add(model);
                        } else
                            tempList.add(model);
                    }
				}
				tempMap.put(ConfigUnits.getInt(dbHelper, "floorScheduleOrder"), tempList);
			}

			// TreeMap iterates keys in ascending order: with floorFacilityOrder 1 and
			// floorExhibitorsOrder 2, facilities precede exhibitors.
			for (List<BaseLocalizableModel> list : tempMap.values()) {
				result.addAll(list);
			}

		} catch (Exception e) {
			// Callers treat null as "nothing found": GoToDetailsTask opens nothing, and
			// SelectTagsForFloorTask records an empty tag set for the location.
			result = null;
		}
		return result;
	}

	/**
	 * Handles only action types 2, 6 and 13. It reads item ids from the prepared query and loads
	 * each through the DAO for that type (exhibitors, sponsors, novelties).
	 */
	private List<BaseLocalizableModel> findItemsInLocation(int actionType, long locationId, boolean ignoreTags, final SQLiteDataHelper dbHelper) {
		Cursor cursor = null;
		final List<BaseLocalizableModel> models = new ArrayList<BaseLocalizableModel>();
		try {
			String itemIdColumn = null;
			switch (actionType) {
				case 2:
					itemIdColumn = "I._id";
					break;
				case 6:
					itemIdColumn = "I._id";
					break;
				case 13:
					itemIdColumn = "I._id";
					break;
			}
			final String[] COLUMNS = new String[] {itemIdColumn};

			// The query returns only the item id column, named by COLUMNS, for the given location
			// and the current language.
			cursor = dbHelper.getPreparedQueries().getItemLocations(false, actionType, Global.currentLanguage, (int) locationId, -1, false, false, COLUMNS);
			if (cursor.moveToFirst()) {
				do {
					BaseLocalizableModel model = null;
					int itemID = cursor.getInt(cursor.getColumnIndex(itemIdColumn));
					switch (actionType) {
						case 2:
							model = dbHelper.getExhibitorsDAO().queryForId(itemID);
							break;
						case 6:
							model = dbHelper.getSponsorsDAO().queryForId(itemID);
							break;
						case 13:
							model = dbHelper.getNoveltiesDAO().queryForId(itemID);
							break;
					}

					// An item that the cursor lists more than once is added once, compared by the
					// model's equals. The tag check applies only when tags are selected and
					// ignoreTags is false.
					if (model != null && !models.contains(model)) {
						if(!ignoreTags && selectedTagsIds != null && !selectedTagsIds.isEmpty()) {
							if(itemContainsSelectedTags(dbHelper, itemID, actionType)) models.add(model);
						} else models.add(model);
					}

				} while (cursor.moveToNext());
			}
		} finally {
			// Closed in finally so that an exception while loading models does not leave the
			// cursor open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return models;
	}

	/**
	 * Two matching rules. For facilities in facility-only mode the selected tags are split into
	 * regular and and-conditional ones and both are checked together. In every other case an item
	 * matches when it shares at least one tag with selectedTagsIds.
	 */
	private boolean itemContainsSelectedTags(final SQLiteDataHelper dbHelper, final int itemId, final int actionType) {
		boolean result;
		if (displayFacilityOnly && actionType == 29) {

			final HashSet<Integer> items = new HashSet<Integer>();
			items.add(itemId);

			final HashSet<Integer> selectedTags = new HashSet<Integer>();
			final HashSet<Integer> selectedAndConditionalTags = new HashSet<Integer>();
			try {
				// A failed tag query is only logged. Both sets then stay empty and neither
				// tagsByActionType call below runs for them.
				final List<TagModel> tagsList = dbHelper.getTagsDAO().queryBuilder().where().in("_id", selectedTagsIds).query();
				if (tagsList != null) {
					for (TagModel tag : tagsList) {
						if (tag.isAndConditional())
							selectedAndConditionalTags.add(tag.getId());
						else
							selectedTags.add(tag.getId());
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			Set<Integer> savedTags = null;
			if (!selectedTags.isEmpty())
				savedTags = dbHelper.getPreparedQueries().tagsByActionType(actionType, items, selectedTags, 0, false, Global.currentLanguage, false, false, false, false, null);

			Set<Integer> savedAndConditionalsTags = null;
			if (!selectedAndConditionalTags.isEmpty())
				savedAndConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(actionType, items, selectedAndConditionalTags, 0, false, Global.currentLanguage, false, false, false, true, null);

			// Queried with null as the tag set and the and-conditional flag set; an empty result
			// is one of the conditions for a match below.
			final Set<Integer> andConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(actionType, items , null, 0, false, Global.currentLanguage, false, false, false, true, null);

			final Set<Integer> idsWithTags = dbHelper.getPreparedQueries().getItemsWithConditionalTags(actionType, Global.currentLanguage, savedTags, savedAndConditionalsTags);

			// A saved set counts as empty only when its query ran and returned nothing; a null
			// (query skipped) counts as non-empty.
			final boolean savedTagsEmpty = savedTags != null && savedTags.isEmpty();
			final boolean savedAndConditionalsTagsEmpty = savedAndConditionalsTags != null && savedAndConditionalsTags.isEmpty();
			final boolean tagsSelected = !savedTagsEmpty || !savedAndConditionalsTagsEmpty;

			// If both queries ran and returned nothing, tagsSelected is false and the item
			// matches. Example: savedTags {5}, savedAndConditionalsTags null: neither is empty, so
			// the item matches only if idsWithTags is non-empty and andConditionalsTags is empty.
			// If exactly one set is empty, a non-empty idsWithTags is enough.
			result = !tagsSelected || ((savedTagsEmpty || savedAndConditionalsTagsEmpty) ? (idsWithTags != null && !idsWithTags.isEmpty()) : (idsWithTags != null && !idsWithTags.isEmpty() && andConditionalsTags.isEmpty()));
		} else {
			// This local set shadows the field of the same name; Collections.disjoint returning
			// false means at least one common tag.
			final HashSet<Integer> tagsIds = dbHelper.getPreparedQueries().getTagsIdsForItem(Global.currentLanguage, itemId, actionType, displayFacilityOnly, -1, false);
			result = tagsIds != null && !Collections.disjoint(selectedTagsIds, tagsIds);
		}
		return result;
	}

	/**
	 * Builds the plan for one floor off the UI thread: the shape list, the background bitmap and
	 * the floor model, returned in a map read by onPostExecute. A null result means the floor or
	 * its image could not be loaded.
	 */
	private class ShowFloorTask extends AsyncTaskCompat<Integer, Integer, Map<String, Object>> {
		private boolean findTags;
		private Context context;
		private HashSet<Integer> locationsIdsToHighlight;

		public ShowFloorTask(Context context, HashSet<Integer> locationsIdsToHighlight) {
			this.context = context;
			// Copies the set so that changes to the fragment's highlight sets during the
			// background run do not affect this task.
			this.locationsIdsToHighlight = new HashSet<Integer>(locationsIdsToHighlight);
		}

		@Override
		protected void onPreExecute() {
			vMainContent.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
			// The previous floor is released before loading starts, so two floor backgrounds are
			// never held at the same time.
			releaseMemory();
		}

		@Override
		protected Map<String, Object> doInBackground(Integer... params) {
			final SQLiteDataHelper dbHelper = getHelperInternal();
			try {
				final FloorModel floor = dbHelper.getFloorsDAO().queryForId(params[0]);
				// An unknown id, such as -1, ends here, and onPostExecute shows the empty text.
				if (floor == null) {
					return null;
				}

				final List<LocationMapShape> mapShapes = dbHelper.getLocationMapShapeDAO().queryForEq("floor", floor.getId());
				final List<PlanItem> mapItems = new ArrayList<PlanItem>(mapShapes.size());
				boolean showView = false;
				for (LocationMapShape mapShape : mapShapes) {
					try {
						// A shape is drawn only when its location has a localization row in
						// Global.currentLanguage.
						showView = !dbHelper.getRuntimeExceptionDao(LocationLocalization.class).queryBuilder().where().eq("owner", mapShape.getLocationId()).and().eq("language", Global.currentLanguage).query().isEmpty();
					} catch (SQLException e) {
						e.printStackTrace();
					}

					if (showView) {
						PlanItem pi = new PlanItem();
						pi.setGeneratedId(mapShape.getGeneratedId());
						pi.setFloorId(floor.getId());
						pi.setLocationId(mapShape.getLocationId());
						// Maps stored shape types 5, 10 and 20 to plan shape types 3, 1 and 2; any
						// other type calls no setter.
						switch (mapShape.getType()) {
                            case 5:
                                pi.setShapeTypeId(3);
                                break;
                            case 10:
                                pi.setShapeTypeId(1);
                                break;
                            case 20:
                                pi.setShapeTypeId(2);
                                break;
						}

						pi.setShapeCoords(mapShape.getParsedCoordinates());
                        // A shape is marked selected when its location id is in the highlight set.
                        for (int locId : locationsIdsToHighlight) {
							if (pi.getLocationId() == locId) {
								pi.setSelected(true);
								break;
							}
						}
						mapItems.add(pi);
					}

					// Checked once per shape so that a cancelled load stops early on floors with
					// many shapes.
					if (isCancelled()) {
						return null;
					}
				}

				final File bgf = ImageUtils.getImageFileForFloor(floor.getId());
				Bitmap bgImage = null;
				int actualScaleFactor = 1;
				try {
					int scaleFactIndex = 0;
					// Decodes with inSampleSize 1, 2, 4, 8 and 16 in turn, moving on after an
					// OutOfMemoryError or a null bitmap. Example: failures at 1 and 2 and success
					// at 4 leave actualScaleFactor 4. After a failure at 16 bgImage stays null.
					int[] scaleFactors = new int[] {1, 2, 4, 8, 16};
					boolean outOfMemErr;
					do {
						outOfMemErr = false;
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = false;
							
							/* In case memory is problem in decoding foe some special huge images try to use smaller scale factors instead than regular up to 16 */
							options.inSampleSize = actualScaleFactor = scaleFactors[scaleFactIndex];
							// The progress value only reaches onProgressUpdate, which logs it.
							publishProgress(actualScaleFactor);
							bgImage = BitmapFactory.decodeFile(bgf.getAbsolutePath(), options);
						} catch (OutOfMemoryError err) {
							// an issue with heavy memory usage processing a single image meh ;(
							outOfMemErr = true;
						}
						scaleFactIndex++;

						if (isCancelled()) {
							return null;
						}
					} while ((bgImage == null || outOfMemErr) && scaleFactIndex < scaleFactors.length) ;
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (bgImage != null) {
					// a downscaled background needs the shape coordinates scaled down by the same factor
					if (actualScaleFactor > 1) {
						// Points are changed in place. With factor 4, a point (800, 600) becomes
						// (200, 150), matching a background decoded at a quarter of its size.
						for (PlanItem pi : mapItems) {
							for (PointF pf : pi.getShapeCoords()) {
								pf.x /= actualScaleFactor;
								pf.y /= actualScaleFactor;
							}
						}
					}

					if (isCancelled()) {
						return null;
					}
					// Keys "floor", "background" and "plan_items" are read back in onPostExecute.
					final Map<String, Object> ret = new HashMap<String, Object>();
					ret.put("floor", floor);
					ret.put("background", bgImage);
					ret.put("plan_items", mapItems);

					return ret;
				} else {
					return null;
				}
			} catch (Exception e) {
				throw rethrow(e);
			} finally {
				if (dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "ShowFloorTask: decoding plan BG image with the downscale factor - " + values[0]);
		}

		@Override
		protected void onCancelled(Map<String, Object> result) {
			// Only the task still registered as current restores the empty state, so a task
			// cancelled by a newer showFloorById leaves the new load alone.
			if (mShowFloorTaskRunning == this) {
				emptyText.setVisibility(View.VISIBLE);
				mShowFloorTaskRunning = null;
			}
            if (!fromOtherModule) setTitle(title);
			// Set when onDetach cancelled this task; the activity is closed instead.
			if (flPendingBackPressed && getActivity() != null) {
				getActivity().finish();
			}
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// If the fragment was detached during the load, the result is discarded and the
			// activity closes.
			if (flPendingBackPressed) {
				if (getActivity() != null)
					getActivity().finish();
			} else {
				if (result != null) {
					mCurrentFloor = (FloorModel) result.get("floor");

					Bitmap bmpBg = (Bitmap) result.get("background");
					@SuppressWarnings("unchecked")
					final List<PlanItem> planItems = (List<PlanItem>) result.get("plan_items");

					vPlan.setData(planItems, bmpBg);
                    if (!fromOtherModule) setTitle(mCurrentFloor.getTitle());
					emptyText.setVisibility(View.GONE);
					// Each successful load starts a new tag scan for its shapes and cancels any
					// scan still running for an earlier floor.
					if (selectTagsForFloorTask != null ) {
						selectTagsForFloorTask.cancel(true);
					}
					selectTagsForFloorTask = new SelectTagsForFloorTask(getActivity(), planItems);
					selectTagsForFloorTask.safeExecute();
				} else {
					emptyText.setVisibility(View.VISIBLE);
                    if (!fromOtherModule) setTitle(title);
				}
				// Clearing the field marks no load in progress; content and spinner visibility are
				// restored for both outcomes.
				mShowFloorTaskRunning = null;
				vMainContent.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		}

		/** Rethrows the given throwable unchanged, checked ones included. */
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Chooses the first floor to show. Priority: the floor of the first passed location whose
	 * floor is in the filtered list; then the configured defaultFloorId if that floor exists; then
	 * the first floor after sorting; otherwise -1. It also collects all floor ids and titles.
	 */
	private class InitialFindFloorsTask extends AsyncTaskCompat<Integer, Void, Map<String, Object>> {

		private Context context;
		private long tStart;

		public InitialFindFloorsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
            if (!fromOtherModule) setTitle(title);
			vMainContent.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
			Log.i(TAG, "Analysing all floors - start.");
			tStart = System.currentTimeMillis();
		}

		@Override
		protected Map<String, Object> doInBackground(Integer... params) {
			final Map<String, Object> ret = new HashMap<String, Object>();
			final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				final List<FloorModel> floors = dbHelper.getFloorsDAO().queryForAll();

				// Filtering and sorting happen before the ids are collected, so the fallback
				// "first floor" is the first one in sorted order.
				LocalizationUtils.filter(floors);
				Collections.sort(floors);

				List<Integer> allFloorIds = new ArrayList<Integer>(floors.size());
				List<String> allFloorTitles = new ArrayList<String>(floors.size());
				for (FloorModel floor : floors) {
					allFloorIds.add(floor.getId());
					allFloorTitles.add(floor.getTitle());
				}

				int floorIdToShow = -1;
				int floorIdForLocation;
				locations:
				for (int locationId : params) {
					floorIdForLocation = dbHelper.getPreparedQueries().getFloorIdByLocation(locationId);
					// Only positive floor ids count, and only if the floor is among the filtered
					// floors; the labeled break stops at the first match.
					if (floorIdForLocation > 0) {
						for (final FloorModel f : floors) {
							if (f.getId() == floorIdForLocation) {
								floorIdToShow = f.getId();
								break locations;
							}
						}
					}
				}
				if (floorIdToShow < 0) {
					int defaultFloorId = ConfigUnits.getInt(dbHelper, "defaultFloorId");
					for (final FloorModel fl : floors) {
						if (fl.getId() == defaultFloorId) {
							floorIdToShow = defaultFloorId;
							break;
						}
					}
				}
				if (floorIdToShow < 0 && floors.size() > 0) {
					floorIdToShow = floors.get(0).getId();
				}
				long t = System.currentTimeMillis();
				// Keeps the search running for at least 300 ms: if it took 120 ms, the thread
				// sleeps 180 ms more.
				if ((t - tStart) < 300) {
					try {
						Thread.sleep(300 - (t - tStart));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				ret.put("buildings_count", dbHelper.getPreparedQueries().countOfBuildings(Global.currentLanguage));
				ret.put("all_floor_ids", allFloorIds);
				ret.put("all_floor_titles", allFloorTitles);
				ret.put("floor_to_show", floorIdToShow);
			} finally {
				if (dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
			return ret;
		}

		@Override
		protected void onCancelled(Map<String, Object> result) {
			// Without a pending detach, only the reference is dropped; with one, the activity is
			// closed.
			if (!flPendingBackPressed) {
				mInitialFindFloorsTask = null;
			} else if (getActivity() != null){
				getActivity().finish();
			}
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			List<Integer> allFloorIds = (List<Integer>) result.get("all_floor_ids");
			List<String> allFloorTitles = (List<String>) result.get("all_floor_titles");
			Integer floorIdToShow = (Integer) result.get("floor_to_show");
			// The floor selector button appears only when there is more than one floor. The plan
			// gets a 30 dp bottom margin while it shows, and 0 otherwise.
			if (allFloorIds.size() > 1) {
				((MarginLayoutParams) vPlan.getLayoutParams()).bottomMargin = ViewUtils.convertDpToPixel(30, context);
				selectFloor.setVisibility(View.VISIBLE);
			} else {
				((MarginLayoutParams) vPlan.getLayoutParams()).bottomMargin = 0;
				selectFloor.setVisibility(View.GONE);
			}
			Log.i(TAG, "Analysing all floors - end. Time for analysing: " + (System.currentTimeMillis() - tStart));
			if (!flPendingBackPressed) {
				vMainContent.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				// An id of -1 (no floors) still goes to showFloorById and ends in the empty text.
				showFloorById(floorIdToShow);
				mInitialFindFloorsTask = null;
			} else if (getActivity() != null){
				getActivity().finish();
			}
		}
	}

	/**
	 * Turns a tapped location into navigation. One item opens its detail screen, several items
	 * open a list dialog, and none or a failed lookup does nothing.
	 */
	private class GoToDetailsTask extends AsyncTaskCompat<Integer, Void, List<BaseLocalizableModel>> {

		private Context context;

		public GoToDetailsTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<BaseLocalizableModel> doInBackground(Integer... params) {
			final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// ignoreTags is false, so an active tag selection also limits what a tap can open.
				return getItemsByLocationId(params[0], false, dbHelper);
			} finally {
				if (dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}

		@Override
		protected void onPostExecute(List<BaseLocalizableModel> baseModelList) {
			try {
				if (baseModelList != null && baseModelList.size() > 0) {
					if (baseModelList.size() == 1) {
						Intent intent = null;
						if (baseModelList.get(0) instanceof ProgramModel) {
							intent = new Intent(getActivity(), ProgramDetailsActivity.class).putExtra("id", baseModelList.get(0).getId());
						} else if (baseModelList.get(0) instanceof FacilityModel) {
							intent = new Intent(getActivity(), FacilityDetailsActivity.class);
							intent.putExtra("id", baseModelList.get(0).getId());

							if (fromOtherModule)
								intent.putExtra("fromFacilityModule", true);

							// In facility-only mode the intent goes to a preview dialog instead.
							// Setting intent to null keeps it from being started here as well.
							if (displayFacilityOnly) {
								final SQLiteDataHelper dbHelper = getHelperInternal();
								try {
									final FacilityModel facility = (FacilityModel) baseModelList.get(0);

									// The configured default facility image is replaced by -1
									// before it is passed to the preview dialog.
									final int imageId = facility.getImageId() != ConfigUnits.getInt(dbHelper, "imagesDefaultFacilitiesId") ? facility.getImageId() : -1;
									new MapPreviewDialog(getActivity(), R.style.TransparentDialog, imageId, facility.getTitle(), facility.getBriefInfo(), intent);
									intent = null;
								} finally {
									if(dbHelper != null)
										releaseHelperInternal();
								}
							}
						} else if (baseModelList.get(0) instanceof ExhibitorModel) {
							intent = new Intent(getActivity(), ExhibitorDetailsActivity.class).putExtra("id", baseModelList.get(0).getId());
						} else if (baseModelList.get(0) instanceof NoveltiesModel) {
							intent = new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", baseModelList.get(0).getId());
						} else if (baseModelList.get(0) instanceof SponsorModel) {
							intent = new Intent(getActivity(), SponsorDetailsActivity.class).putExtra("id", baseModelList.get(0).getId());
						} else if (baseModelList.get(0) instanceof MMUserModel) {
							intent = new Intent(getActivity(), NetworkingProfileActivity.class).putExtra("user_id", baseModelList.get(0).getId());
						}

						if (intent != null) {
							// Started for a result so that onActivityResult can reload the floor
							// when the item was updated or removed.
							startActivityForResult(intent, 0);
						}
					} else {
						// Any earlier list dialog is dismissed so that only one is shown.
						if (mGoToDetailsDialog != null) {
							mGoToDetailsDialog.dismiss();
						}
						mGoToDetailsDialog = new LocationFilterDialog();
						mGoToDetailsDialog.setList(baseModelList);
						mGoToDetailsDialog.show(getFragmentManager(), "dialog");
					}
				}
			} catch (Exception w) {
				w.printStackTrace();
			}
		}
	}

	/**
	 * For every shape on the loaded floor, collects the tags of all items at its location,
	 * ignoring the current tag selection. It produces the union of the floor's tags and a map from
	 * each location to its tags, both used by the filter dialog and its listener.
	 */
	private class SelectTagsForFloorTask extends AsyncTaskCompat<Integer, Integer, Map<String, Object>> {

		private Context context;
		private List<PlanItem> planItems;

		public SelectTagsForFloorTask(final Context context, final List<PlanItem> planItems) {
			this.context = context;
			this.planItems = planItems;
		}

		@Override
		protected void onPreExecute() {
			// Cleared at the start so that entries from the previous floor never mix with this
			// one's; it is refilled only on success.
			locationsWithTags.clear();
			((BaseActivity) getActivity()).updateProgressBarVisibility(true);
		}

		@Override
		protected Map<String, Object> doInBackground(final Integer... integers) {
			final SQLiteDataHelper dbHelper = getHelperInternal();
			try {
				final HashSet<Integer> tagsIds = new HashSet<Integer>();
				final HashMap<Integer, HashSet<Integer>> tempLocationsWithTags = new HashMap<Integer, HashSet<Integer>>();
				if (planItems != null) {
					List<BaseLocalizableModel> models;
					for (final PlanItem item : planItems) {
						// ignoreTags is true, so the full tag set of each location is gathered
						// even while a selection is active.
						models = getItemsByLocationId(item.getLocationId(), true, dbHelper);
						final HashSet<Integer> tempTagsTagsIdsForLocation = new HashSet<Integer>();
						if (models != null) {
							for (final BaseLocalizableModel model : models) {
								// Same action-type codes per model class that the filtering
								// methods use; any other model type adds no tags.
								int actionType = 0;
								if (model instanceof ProgramModel) {
									actionType = 1;
								} else if (model instanceof FacilityModel) {
									actionType = 29;
								} else if (model instanceof ExhibitorModel) {
									actionType = 2;
								} else if (model instanceof NoveltiesModel) {
									actionType = 13;
								} else if (model instanceof SponsorModel) {
									actionType = 6;
								} else if (model instanceof MMUserModel) {
									actionType = 62;
								}
								if(actionType != 0) {
									final HashSet<Integer> itemTagsIds = dbHelper.getPreparedQueries().getTagsIdsForItem(Global.currentLanguage, model.getId(), actionType, displayFacilityOnly, -1, false);
									if(itemTagsIds != null) {
										tagsIds.addAll(itemTagsIds);
										tempTagsTagsIdsForLocation.addAll(itemTagsIds);
									}
								}

								if (isCancelled()) {
									return null;
								}
							}
						}
						// Every shape's location gets an entry, even an empty one, so the map
						// covers the whole floor.
						tempLocationsWithTags.put((int) item.getLocationId(), tempTagsTagsIdsForLocation);

					}
				} else {
					return null;
				}

				if (!isCancelled()) {
					final Map<String, Object> ret = new HashMap<String, Object>();
					ret.put("tagsIds", tagsIds);
					ret.put("locationsWithTags", tempLocationsWithTags);
					return ret;
				} else return null;
			} catch (Exception e) {
				// Any failure yields null; onPostExecute then leaves tagsIds empty and hides the
				// filter item.
				return null;
			} finally {
				if(dbHelper!= null) OpenHelperManager.releaseHelper();
			}
		}

		@Override
		protected void onCancelled(final Map<String, Object> result) {
			// Only the task still registered clears shared state; a task replaced by a newer floor
			// load leaves the new one's data alone.
			if (selectTagsForFloorTask == this) {
				selectTagsForFloorTask = null;
				locationsWithTags.clear();
			}
			if (getActivity() != null)
				((BaseActivity) getActivity()).updateProgressBarVisibility(false);
		}

		@Override
		protected void onPostExecute(final Map<String, Object> result) {
			tagsIds.clear();
			if (result != null) {
				// Assigns the task's own set rather than copying it; on a null result the field
				// stays cleared, so the filter item is hidden.
				tagsIds = (HashSet<Integer>) result.get("tagsIds");
				locationsWithTags.putAll((HashMap<Integer, HashSet<Integer>>) result.get("locationsWithTags"));
			}
			if (filterItem != null) filterItem.setVisible(tagsIds != null && !tagsIds.isEmpty());
			selectTagsForFloorTask = null;
			if (getActivity() != null)
				((BaseActivity) getActivity()).updateProgressBarVisibility(false);
		}
	}

	/**
	 * Rebuilds locationIdsToHighlightByTags from the chosen tags: a location is highlighted when
	 * its tag set contains any chosen tag. Example: tags {4} with locationsWithTags {10: {4, 5},
	 * 11: {6}} highlight location 10 only. In facility-only mode the location must also still
	 * yield items under the new selection. Then the current floor is reloaded.
	 */
	private SelectTagsForFloorsDialog.SelectListener selectTagsListener = new SelectTagsForFloorsDialog.SelectListener() {
		@Override
		public void selected(HashSet<Integer> selectedTagIds) {
			selectedTagsIds.clear();
			locationIdsToHighlightByTags.clear();
			if (selectedTagIds != null) {
				selectedTagsIds.addAll(selectedTagIds);
				for (int tagId : selectedTagsIds) {
					for (Map.Entry<Integer, HashSet<Integer>> entry : locationsWithTags.entrySet()) {
						if (entry.getValue().contains(tagId)) {
							if(displayFacilityOnly) {
								final SQLiteDataHelper dbHelper = getHelperInternal();
								try {
									final List<BaseLocalizableModel> models = getItemsByLocationId(entry.getKey(), false, dbHelper);
									if (models != null && !models.isEmpty()) {
										locationIdsToHighlightByTags.add(entry.getKey());
									}
								} finally {
									if(dbHelper != null) releaseHelperInternal();
								}
							} else {
								locationIdsToHighlightByTags.add(entry.getKey());
							}
						}
					}
				}
			} else {
				// With no selection the tag highlights are gone, and the reload falls back to
				// argLocationIdsToHighlight.
				locationIdsToHighlightByTags.clear();
			}
			// The reload rebuilds the whole plan and starts a new tag scan, which shows the filter
			// item again once tags are found.
			showFloorById(mCurrentFloorId);
		}

		@Override
		public void cancel() {
			selectedTagsIds.clear();
		}
	};
}
