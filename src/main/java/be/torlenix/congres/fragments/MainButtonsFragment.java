/*
 * Builds a two-column grid of home-screen buttons from look-and-feel rows selected by the ids
 * passed in the arguments. Each button's background, icon and title colour come from lookups keyed
 * by its action type's owner. onCreate reads the arguments, onCreateView creates the empty
 * vertical container, and onActivityCreated fills it once the activity exists. Every click goes
 * through one listener that reads the action type from the button's tag. Three action types get a
 * badge whose count is read from the database when the button is created and again whenever the
 * public updateBadge is called.
 */
package be.torlenix.congres.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.BadgeView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class MainButtonsFragment extends BaseFragment {

    /**
     * Argument keys. ARG_TYPE holds TYPE_ONE or TYPE_TWO, and any value other than TYPE_ONE
     * selects the type-two layout and height.
     */
    public static final String MODEL_IDS = "model_ids";
    public static final String ARG_TYPE = "type";
    public static final int TYPE_ONE = 1001;
    public static final int TYPE_TWO = 1002;

    /**
     * Buttons per row. The row-closing logic in onActivityCreated is written for exactly two,
     * since it attaches a row when its second button is added.
     */
    private final int COUNT_OF_COLUMNS = 2;
    /**
     * Columns requested from the look-and-feel button query. onActivityCreated reads actionType
     * and localizedLFTitle by name.
     */
    private final String[] COLUMNS = {"_id", "actionType", "localizedLFTitle"};

    /**
     * Root vertical container returned from onCreateView. Completed rows are appended to it.
     */
    private LinearLayout view;
    /**
     * Row currently being filled. createNewRow replaces it, and it is attached to view only once
     * it is closed.
     */
    private LinearLayout row;
    private LayoutInflater inflater;

    /**
     * Each stays null unless a button with the matching action type was added. This is how
     * updateBadge tells whether there is anything to refresh.
     */
    private BadgeView matchesBadge, messagesBadge, publicMessagesBadge;

    private OpenNavigationDrawerInterface openNavigationDrawerInterface;

    private boolean isButtonTypeOne;

    private int[] modelIds;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODEL_IDS must be present, because onActivityCreated iterates over this array without a
        // null check.
        modelIds = getArguments().getIntArray(MODEL_IDS);
        isButtonTypeOne = getArguments().getInt(ARG_TYPE) == TYPE_ONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int padding = (int) inflater.getContext().getResources().getDimension(R.dimen.base_margin_half);

        view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setPadding(padding, padding, padding, 0);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement OpenNavigationDrawerInterface, otherwise the fragment
        // fails here rather than later on a click.
        if (getActivity() instanceof OpenNavigationDrawerInterface) {
            openNavigationDrawerInterface = (OpenNavigationDrawerInterface) getActivity();
        } else {
            throw new IllegalArgumentException("Activity must implement OpenNavigationDrawerInterface interface");
        }

        inflater = LayoutInflater.from(getActivity());

        // ORMLite helpers are reference counted, so this acquisition is paired with releaseHelper
        // in the outer finally.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);

        try {
            SQLiteDataHelper.PreparedQueries preparedQueries = dbHelper.getPreparedQueries();
            int buttonsCountOnPage = LFUtils.getHomeButtonsCountOnPage(dbHelper);

            int countOfAddedElementsInRow = 0;

            final int buttonHeight = (int) getActivity().getResources()
                    .getDimension(isButtonTypeOne ? R.dimen.home_button_height_type_one
                            : R.dimen.home_button_height_type_two);

            // Weight 1 with MATCH_PARENT makes both cells in a row share its width equally. The
            // same params on the filler view keep a lone button at half width.
            final ViewGroup.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f);

            // Copying into a set drops duplicate ids before they reach the query.
            Set<Integer> ids = new HashSet<>();
            for (final int modelId : modelIds) {
                ids.add(modelId);
            }

            // The first row must exist before the loop, because the loop only starts a new row
            // after two buttons have been added.
            createNewRow(buttonHeight);

            final Cursor cursor = preparedQueries.getLooknFeelButtons(Global.currentLanguage, ids, COLUMNS);
            try {
                if (cursor.moveToFirst()) {
                    int actionTypeColumn = cursor.getColumnIndex("actionType");
                    int titleColumn = cursor.getColumnIndex("localizedLFTitle");

                    do {
                        // A full row was already attached to view on its second button, so a fresh
                        // row is started and the counter reset.
                        if (countOfAddedElementsInRow == COUNT_OF_COLUMNS) {
                            createNewRow(buttonHeight);
                            countOfAddedElementsInRow = 0;
                        }

                        final int actionType = cursor.getInt(actionTypeColumn);
                        // The owner string from the action type's TABLE entry is the key for the
                        // background colour, icon and font colour lookups below.
                        final String owner = LooknFeelModel.TABLE.get(actionType)[0];

                        final View buttonParent = inflater.inflate(isButtonTypeOne ? R.layout.button_type_one
                                : R.layout.button_type_two, null);
                        buttonParent.setVisibility(View.VISIBLE);

                        final LinearLayout button = (LinearLayout) buttonParent.findViewById(R.id.button);
                        // The tag carries the action type to moduleButtonListener.
                        button.setTag(actionType);
                        button.setOnClickListener(moduleButtonListener);
                        LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(
                                preparedQueries.getLooknFeelColor(owner, 1)));


                        final ImageView image = (ImageView) button.findViewById(R.id.image);
                        image.setImageDrawable(LFUtils.getDrawableForImage(getActivity(),
                                preparedQueries.getLooknFeelImage(owner, 22, LFUtils.getScreenDpi(getActivity()))));

                        TextView text = ((TextView) button.findViewById(R.id.title));
                        text.setText(cursor.getString(titleColumn));
                        text.setTextColor(LFUtils.getFontColor(dbHelper, owner));

                        row.addView(buttonParent, buttonsParams);

                        // 63: private messages
                        if (actionType == 63) {
                            messagesBadge = createBadge(buttonParent);
                            // The badge field is assigned just before this call, so updateBadge
                            // finds it and shows the current count.
                            updateBadge(actionType);
                        }

                        // 61: public messages
                        if (actionType == 61) {
                            publicMessagesBadge = createBadge(buttonParent);
                            updateBadge(actionType);
                        }

                        // 55: matches
                        if (actionType == 55) {
                            matchesBadge = createBadge(buttonParent);
                            updateBadge(actionType);
                        }

                        // Traced for three buttons: the first (counter 0, not last) waits, and the
                        // second (counter 1) attaches the row. The third starts a new row and,
                        // being last, gets an empty filler view before that row is attached.
                        if (countOfAddedElementsInRow == 1) {
                            view.addView(row);
                        } else if (cursor.isLast() || buttonsCountOnPage == 1) {
                            final View emptyView = new View(getActivity());
                            emptyView.setLayoutParams(buttonsParams);
                            row.addView(emptyView);
                            view.addView(row);
                        }
                        countOfAddedElementsInRow++;
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed even if building a button throws, and the helper is
                // released after it.
                cursor.close();
            }
        } finally {
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Create new row in the table
     *
     * @param height the row height
     */
    private void createNewRow(final int height) {
        // Each row is a horizontal LinearLayout of the given fixed height. It is stored in row,
        // not attached here.
        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);

        row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(rowParams);
    }

    /**
     * Action type 60 is handled locally. Every other type is resolved to a module, and its title
     * is read through the database.
     */
    private View.OnClickListener moduleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int actionType = (Integer) v.getTag();

            // 60: open the navigation drawer instead of a module
            if (actionType == 60) {
                if (openNavigationDrawerInterface != null)
                    openNavigationDrawerInterface.open();

                return;
            }
            // The helper is acquired per click and released in finally, so the reference count
            // returns to its earlier value.
            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
                ActivityUnits.goToModuleByActionType(actionType, getActivity(),
                        LFUtils.getTitle(actionType, dbHelper), null);
            } finally {
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }

        }
    };

    /**
     * Returns true only when a badge was created for this action type, meaning one of the three
     * badge types was added to the grid. Any other type, or a badge not yet created, returns false
     * without touching the database.
     */
    public boolean updateBadge(int actionType) {
        BadgeView badge = null;
        boolean result = false;
        switch (actionType) {
            case 63:
                badge = messagesBadge;
                break;
            case 61:
                badge = publicMessagesBadge;
                break;
            case 55:
                badge = matchesBadge;
                break;
            default:
                break;
        }
        if (badge != null) {
            // Uses the base class helper accessors rather than OpenHelperManager, releasing in
            // finally.
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                setTextInBadge(badge, LFUtils.getBadgeCount(actionType, dbHelper));
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
            result = true;
        }
        return result;
    }

    private void setTextInBadge(BadgeView badge, int count) {
        if (badge != null) {
            if (count > 0) {
                // Single digits are padded with a space on each side, which widens the badge: 7
                // becomes " 7 " while 12 stays "12". A count of zero or less hides the badge
                // instead.
                badge.setText(String.format(count < 10 ? " %d " : "%d", count));
                badge.show();
            } else {
                badge.hide();
            }
        }
    }

    /**
     * Builds the badge around parent, the inflated button view, using home-screen style, text
     * colour, background and margin resources.
     */
    public BadgeView createBadge(View parent) {
        BadgeView badge = new BadgeView(getActivity(), parent);
        badge.setTextAppearance(getActivity(), R.style.BadgeHome);
        badge.setBadgePosition(2);
        badge.setTextColor(getResources().getColor(R.color.badge_text_home));
        badge.setBackgroundResource(R.drawable.badge_home);
        badge.setBadgeMargin((int) getResources().getDimension(R.dimen.badge_home));

        int padding = LFUtils.getPixelsFromDp(getActivity(), 2);
        // The top padding is minus half the side padding. If 2 dp converts to 4 px, the sides get
        // 4 and the top gets -2; for 3 px, 1.5 truncates and the top gets -1.
        badge.setPadding(padding, -(int) (padding / 2f), padding, 0);
        badge.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        return badge;
    }

    /**
     * Implemented by the host activity. open() is called when the button with action type 60 is
     * tapped.
     */
    public interface OpenNavigationDrawerInterface {
        void open();
    }
}
