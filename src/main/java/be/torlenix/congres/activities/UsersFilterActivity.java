/*
 * Shows a tabbed screen of filter values for networking users and writes the user's choice back to
 * the database. onCreate reads the "ids" set from the intent, styles the cancel and apply buttons
 * with the action bar color, then starts FilterLoaderTask. In the background, FilterLoaderTask
 * copies the saved filters into the temp rows (deleteSavedUserFilters(true), then saveUsersFilter
 * with true, true) and collects distinct company, position, sector and expertise values. Its
 * onPostExecute then adds one UsersFilterFragment tab for each category that has values. Apply
 * does the copy in reverse, rewriting the saved rows from the temp rows before returning
 * RESULT_OK, while cancel only calls onBackPressed.
 */
package be.torlenix.congres.activities;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.FragmentPageAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.fragments.BaseFragment;
import be.torlenix.congres.fragments.UsersFilterFragment;
import be.torlenix.congres.models.mainmodels.UsersFilterModel;
import be.torlenix.congres.tasks.BaseAsyncTask;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class UsersFilterActivity extends BaseActivity {
    /**
     * Replaced in onCreate by the "ids" extra, so it is null if the caller passed none; it is
     * handed to getNetworkingUsersFiltersData to choose which users' values are collected.
     */
    private HashSet usersIDs = new HashSet();
    private ViewPager viewPager;
    private PagerSlidingTabStrip titles;
    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();
    private Button cancel;
    private Button apply;
    /**
     * Read from the database once in onCreate and used only as the apply button background.
     */
    private int actionBarColor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usersIDs = (HashSet) getIntent().getSerializableExtra("ids");

        // The helper is released in finally so the reference taken here is given back even if
        // reading the title color throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(getString(R.string.tab_filter));
            actionBarColor = LFUtils.getActionBarColor(helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        fragments = new ArrayList<>();
        viewPager = (ViewPager) findViewById(R.id.pages);
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this.onClickListener);
        // Clearing the transformation method stops the button theme from changing the label case,
        // so the text shows as written in the resources.
        cancel.setTransformationMethod(null);
        cancel.setTypeface(Typeface.DEFAULT);
        // setStateListAnimator exists only from API 21, so older devices skip it; passing null
        // removes the pressed-state elevation animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancel.setStateListAnimator(null);
        }

        apply = (Button) findViewById(R.id.apply);
        apply.setOnClickListener(this.onClickListener);
        apply.setTransformationMethod(null);
        apply.setTypeface(Typeface.DEFAULT);
        apply.setBackgroundColor(actionBarColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            apply.setStateListAnimator(null);
        }

        // launches async task for load filters data and init tabs
        new FilterLoaderTask().execute();
    }

    /**
     * Shared by both buttons and dispatched on view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    onBackPressed();
                    break;
                case R.id.apply:
                    // launches re-calculating of temp filters for final applying
                    final CustomProgressDialog progress = new CustomProgressDialog(UsersFilterActivity.this);
                    progress.setCancelable(false);
                    SQLiteDataHelper helper = getHelperInternal(UsersFilterActivity.this);
                    Cursor savedFilters = null;
                    try {
                        // delete old saved values for all filters from table
                        helper.getPreparedQueries().deleteSavedUserFilters(false);

                        // put new temp values what we get from user
                        savedFilters = helper.getPreparedQueries().getSavedUserFilters(null, true);
                        // An empty temp result skips the loop, so apply leaves no saved filters at
                        // all after the delete above.
                        if (savedFilters.moveToFirst()) {
                            int indexType = savedFilters.getColumnIndex("type");
                            int indexValue = savedFilters.getColumnIndex("value");
                            do {
                                // Type.valueOf throws IllegalArgumentException if a stored type
                                // string does not match an enum constant, and that aborts the
                                // rewrite partway through.
                                helper.getPreparedQueries().saveUsersFilter(
                                        savedFilters.getString(indexValue),
                                        UsersFilterModel.Type.valueOf(savedFilters.getString(indexType)), true, false);
                            } while (savedFilters.moveToNext());
                        }
                        progress.dismiss();
                        // The result is set before onBackPressed so the calling screen receives
                        // RESULT_OK when this one closes.
                        setResult(RESULT_OK);
                        onBackPressed();
                    } finally {
                        // Runs even when a query or valueOf throws, so the cursor is closed and
                        // the helper released on every path.
                        if (savedFilters != null && !savedFilters.isClosed()) {
                            savedFilters.close();
                        }
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * class for performing asynchronous loading specific db data for UI in
     * background
     */
    private class FilterLoaderTask extends BaseAsyncTask<Data> {

        /**
         * Shows the progress bar as soon as the task is built on the UI thread; it is hidden again
         * at the end of onPostExecute.
         */
        public FilterLoaderTask() {
            super(UsersFilterActivity.this, false);
            updateProgressBarVisibility(true);
        }

        @Override
        protected Data doInBackground(final Void... params) {
            // Case-insensitive ordering makes "Sales" and "sales" count as one entry: the TreeSet
            // keeps whichever spelling is added first and sorts the rest alphabetically, ignoring
            // case.
            Comparator<String> comparatorString = new Comparator<String>() {
                @Override
                public int compare(final String lhs, final String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }
            };
            TreeSet<String> finalLocations = new TreeSet<>(comparatorString);
            TreeSet<String> finalPositions = new TreeSet<>(comparatorString);
            TreeSet<String> finalSectors = new TreeSet<>(comparatorString);
            TreeSet<String> finalExpertise = new TreeSet<>(comparatorString);
            Cursor data = null;

            SQLiteDataHelper helper = getHelperInternal(UsersFilterActivity.this);
            try {
                // reset value in temp table per all filters
                helper.getPreparedQueries().deleteSavedUserFilters(true);
                // save all existed values per all filters from originals table to temp table
                data = helper.getPreparedQueries().getSavedUserFilters(null, false);
                // With no saved rows, nothing is copied, and the temp rows stay empty after the
                // delete above.
                if (data.moveToFirst()) {
                    final int indexType = data.getColumnIndex("type");
                    final int indexValue = data.getColumnIndex("value");
                    do {
                        helper.getPreparedQueries().saveUsersFilter(
                                data.getString(indexValue),
                                UsersFilterModel.Type.valueOf(data.getString(indexType)), true, true);
                    } while (data.moveToNext());
                }
                // The first cursor must be closed here because data is reassigned below, and
                // finally only closes the last cursor held in data.
                data.close();

                final int currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
                final String[] COLUMNS = {"position", "company", "sector", "expertiseShort"};

                // The query returns only the four named columns, filtered by the current user id
                // and usersIDs.
                data = helper.getPreparedQueries().getNetworkingUsersFiltersData(currentUserId, usersIDs, COLUMNS);
                if (data.moveToFirst()) {
                    do {
                        // The company column fills the set named locations, which later becomes
                        // the COMPANY tab.
                        String location = data.getString(data.getColumnIndex("company"));
                        String position = data.getString(data.getColumnIndex("position"));
                        String sector = data.getString(data.getColumnIndex("sector"));
                        String expertise = data.getString(data.getColumnIndex("expertiseShort"));

                        // checks data values for correct
                        if (isFilterNotEmpty(location)) finalLocations.add(location);
                        if (isFilterNotEmpty(position)) finalPositions.add(position);
                        // Sector and expertise cells may hold several values joined by " + ", so
                        // they are split instead of added whole.
                        if (isFilterNotEmpty(sector)) analiseAndAddFilters(sector, finalSectors);
                        if (isFilterNotEmpty(expertise)) analiseAndAddFilters(expertise, finalExpertise);
                    } while (data.moveToNext());
                }
                // Each set is already de-duplicated and sorted by the comparator above.
                return new UsersFilterActivity.Data(finalLocations, finalPositions, finalSectors, finalExpertise);
            } finally {
                if (data != null && !data.isClosed()) {
                    data.close();
                }
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }

        @Override
        protected void onPostExecute(final Data data) {
            super.onPostExecute(data);

            // Tabs are added in a fixed order (company, position, expertise, sector), and empty
            // categories get no page.
            if (data != null) {
                if (!data.getLocations().isEmpty()) {
                    fragments.add(new UsersFilterFragment().setData(UsersFilterModel.Type.COMPANY, data.getLocations()));
                    pageTitles.add(getString(R.string.filter_location));
                }

                if (!data.getPositions().isEmpty()) {
                    fragments.add(new UsersFilterFragment().setData(UsersFilterModel.Type.POSITION, data.getPositions()));
                    pageTitles.add(getString(R.string.filter_position));
                }

                if (!data.getExpertise().isEmpty()) {
                    fragments.add(new UsersFilterFragment().setData(UsersFilterModel.Type.EXPERTISE, data.getExpertise()));
                    pageTitles.add(getString(R.string.filter_expertise));
                }

                if (!data.getSectors().isEmpty()) {
                    fragments.add(new UsersFilterFragment().setData(UsersFilterModel.Type.SECTOR, data.getSectors()));
                    pageTitles.add(getString(R.string.filter_sector));
                }
            }

            // The adapter is set even when no category had values, which leaves a pager with no
            // pages.
            viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));
            titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
            LFUtils.prepareTabsView(UsersFilterActivity.this, titles, 0);
            titles.setViewPager(viewPager);
            // The strip is hidden only when there is exactly one page; with zero or several pages
            // it stays visible.
            titles.setVisibility(pageTitles.size() == 1 ? View.GONE : View.VISIBLE);
            updateProgressBarVisibility(false);
        }
    }

    /**
     * Rejects null, blank and "n/a" in any case; for example, "  " and "N/A" give false and
     * "Sales" gives true.
     */
    private boolean isFilterNotEmpty(final String filterValue) {
        return filterValue != null && !TextUtils.isEmpty(filterValue.trim()) && !filterValue.equalsIgnoreCase("n/a");
    }

    /**
     * Method takes mix line of sectors or expertise and divides its on separate filters values
     */
    private void analiseAndAddFilters(String sectorsOrExpertise, TreeSet<String> finalResult) {
        if (sectorsOrExpertise.contains(" + ")) {
            do {
                int positionOfSeparator = sectorsOrExpertise.indexOf(" + ");
                String leftPart = sectorsOrExpertise.substring(0, positionOfSeparator);
                // Adding 3 skips the separator's three characters: space, plus sign, space.
                sectorsOrExpertise = sectorsOrExpertise.substring(positionOfSeparator + 3, sectorsOrExpertise.length());
                finalResult.add(leftPart);
            } while (sectorsOrExpertise.contains(" + "));

            // verifies if current remains part of line is not empty and add to final result
            if (!TextUtils.isEmpty(sectorsOrExpertise.trim())) {
                finalResult.add(sectorsOrExpertise);
            }
        } else {
            finalResult.add(sectorsOrExpertise);
        }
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

    @Override
    public int getContentViewId() {
        return R.layout.users_filter_activity;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        // Returning true marks this screen as one where cross navigation is not allowed.
        return true;
    }

    /**
     * Carries the four sorted sets from doInBackground to onPostExecute on the UI thread.
     */
    class Data {

        private Set<String> locations;
        private Set<String> positions;
        private Set<String> sectors;
        private Set<String> expertise;

        private Data(final Set<String> locations, final Set<String> positions, final Set<String> sectors, final Set<String> expertise) {
            this.locations = locations;
            this.positions = positions;
            this.sectors = sectors;
            this.expertise = expertise;
        }

        public Set<String> getLocations() {
            return locations;
        }

        public Set<String> getPositions() {
            return positions;
        }

        public Set<String> getSectors() {
            return sectors;
        }

        public Set<String> getExpertise() {
            return expertise;
        }
    }
}
