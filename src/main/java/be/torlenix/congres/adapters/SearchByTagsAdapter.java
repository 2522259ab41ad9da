/*
 * Renders a mixed list of search results in which every row inflates the same layout, holding one
 * section per kind of item. The row shows only the section that matches the item's class.
 * Exhibitor and sponsor subtitles come from a location query run on a worker thread. The result
 * returns through a Handler that checks the target TextView's tag before writing, then caches the
 * string by item id. Each favorite star stores its item id in the view id and the row's
 * SearchWrapper in its tag; a click reloads that record, flips the star color and the stored flag,
 * and calls the host's UpdateListener. The constructor reads config flags, colors and the current
 * user id once, and it requires the context to implement UpdateListener.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.BaseDBModel;
import be.torlenix.congres.models.BaseLocalizableModel;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.models.mainmodels.FacilityModel;
import be.torlenix.congres.models.mainmodels.MMBasemodel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.MMmodel;
import be.torlenix.congres.models.mainmodels.NewsModel;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.models.mainmodels.SponsorModel;
import be.torlenix.congres.models.mainmodels.TouristInfoModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter over a list that holds both localizable models and networking messages, so it is typed
 * on Object and getView picks the row layout by runtime class.
 */
public class SearchByTagsAdapter extends ArrayAdapter<Object> {

    /**
     * Callback the hosting context must implement; each favorite click listener calls it after
     * writing the toggled flag, so the host can refresh what depends on favorites.
     */
    public interface UpdateListener {

        public void update();
    }

    /**
     * The same list instance handed to ArrayAdapter; getView reads items from it by position
     * rather than through getItem.
     */
    private final List<Object> list;
    /**
     * Exhibitor location strings keyed by exhibitor id, filled only on the UI thread by
     * exhibitorsHandler. An empty string is stored as-is, so an exhibitor without a location is
     * not queried again. A null result reads back as null and is treated as not yet resolved.
     */
    private final SparseArrayCompat<String> exhibitorsLocationCache = new SparseArrayCompat<String>();
    /**
     * Sponsor location strings keyed by sponsor id, filled by sponsorsHandler under the same rules
     * as the exhibitor cache.
     */
    private final SparseArrayCompat<String> sponsorsLocationCache = new SparseArrayCompat<String>();
    /**
     * Time zone passed to DateUtils only when formatting the creation date of networking message
     * rows.
     */
    private String timeZone;
    private UpdateListener updateListener;
    /**
     * Read once in the constructor; when true, program stars are hidden, while the stars of the
     * other kinds stay shown.
     */
    private boolean isExternalFavoritesEnabled;
    /**
     * Read once in the constructor; when false, the novelty status indicator is hidden for every
     * novelty row.
     */
    private boolean isNoveltyVisitedEnabled;
    /**
     * Chooses between the three-level and the two-level novelty status shown in getView; only
     * consulted when isNoveltyVisitedEnabled is true.
     */
    private boolean isShowNextNovelty;
    /**
     * Novelty order compared against each unvisited novelty's order; it stays 0 until
     * setAvailableNoveltyOrder is called.
     */
    private int availableNoveltyOrder;
    /**
     * Id returned by ensureSelfUserExist in the constructor; the user row whose id equals it gets
     * no favorite star.
     */
    private int currentUserId;
    /**
     * Star color for items that are favorites, resolved once from config in the constructor.
     */
    private int favoriteActive;
    /**
     * Star color for items that are not favorites.
     */
    private int favoriteInactive;

    /**
     * Record loaded by whichever favorite click listener ran last; each listener writes it and
     * reads it back within the same onClick.
     */
    private BaseDBModel model;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the adapter. That is what lets handleMessage touch views when the adapter is
     * built on the UI thread.
     */
    private final Handler exhibitorsHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            // Payload built by ExhibitorsLocationResolver: the subtitle view, the location string,
            // and the boxed exhibitor id; msg.what carries the same id.
            final Object[] obj = (Object[]) msg.obj;
            final TextView tv = (TextView) obj[0];
            final String s = (String) obj[1];
            // The view may have been recycled for another row while the query ran. getView sets
            // the subtitle tag to the current row's id, so a mismatch drops the result. Example: a
            // thread starts for id 5, the view is rebound to id 9, and tag 9 does not equal 5, so
            // no text is set and nothing is cached.
            if (obj[2].equals(tv.getTag())) {
                // An empty or null location hides the subtitle instead of showing a blank line.
                if (TextUtils.isEmpty(s)) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(s);
                }
                // Caching happens only for results that reached a matching view, so a dropped
                // result is fetched again the next time its row is shown.
                exhibitorsLocationCache.put(msg.what, s);
            }
        }
    };

    /**
     * Twin of exhibitorsHandler for sponsor rows, fed by SponsorsLocationResolver and writing into
     * sponsorsLocationCache.
     */
    private final Handler sponsorsHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            final Object[] obj = (Object[]) msg.obj;
            final TextView tv = (TextView) obj[0];
            final String s = (String) obj[1];
            // Same recycling guard as the exhibitor handler: the sponsor subtitle tag must still
            // equal the id this result was fetched for.
            if (obj[2].equals(tv.getTag())) {
                if (TextUtils.isEmpty(s)) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(s);
                }
                // Cached under msg.what, which SponsorsLocationResolver sets to the sponsor id.
                sponsorsLocationCache.put(msg.what, s);
            }
        }
    };

    /**
     * Worker thread that runs one exhibitor location query off the UI thread and posts the result
     * to exhibitorsHandler. getView starts one for each exhibitor row bound while its id has no
     * cached entry.
     */
    private class ExhibitorsLocationResolver extends Thread {

        /**
         * Subtitle view captured when the thread starts; the handler checks its tag again before
         * using it.
         */
        private TextView tv;
        private int id;

        private ExhibitorsLocationResolver(final TextView tv, final int id) {

            this.tv = tv;
            this.id = id;
        }

        @Override
        public void run() {

            // getLocations runs on this worker thread. The id goes in both msg.what (the cache
            // key) and the payload as an Integer, which the handler compares by equals against the
            // Integer tag set in getView.
            exhibitorsHandler.sendMessage(exhibitorsHandler.obtainMessage(id,
                    new Object[]{tv, getLocations(2, id), Integer.valueOf(id)}));
        }
    }

    /**
     * Worker thread that runs one sponsor location query and posts the result to sponsorsHandler;
     * it differs from the exhibitor resolver only in the action type and the handler it uses.
     */
    private class SponsorsLocationResolver extends Thread {

        private TextView tv;
        private int id;

        private SponsorsLocationResolver(final TextView tv, final int id) {

            this.tv = tv;
            this.id = id;
        }

        @Override
        public void run() {

            // Passes 6 as the action type to getLocations, where the exhibitor resolver passes 2.
            sponsorsHandler.sendMessage(sponsorsHandler.obtainMessage(id, new Object[]{tv,
                    getLocations(6, id), Integer.valueOf(id)}));
        }
    }

    /**
     * Takes the list to display and the time zone used for message dates. Throws
     * IllegalArgumentException unless the context implements UpdateListener.
     */
    public SearchByTagsAdapter(final Context context, final List<Object> list, final String timeZone) {

        // Registers the row layout and the backing list with ArrayAdapter; getView inflates the
        // same layout itself.
        super(context, R.layout.search_by_tag_list_row, list);
        // Assigned after the field initializer of inflater has already run, so this value is the
        // one getView uses.
        inflater = LayoutInflater.from(context);

        this.list = list;
        this.timeZone = timeZone;

        // Checked before any database access, so a wrong context fails fast without opening the
        // helper.
        if (!(context instanceof UpdateListener)) {

            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        updateListener = (UpdateListener) context;
        // Every OpenHelperManager.getHelper in this class is paired with releaseHelper in a
        // finally block, keeping the helper's reference count balanced even when a query throws.
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // All config values below are read once here, so rows show the settings in force when
            // the adapter was built.
            isExternalFavoritesEnabled = ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled");

            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);

            isNoveltyVisitedEnabled = ConfigUnits.getBoolean(dbHelper,
                    "isVisitedNoveltyFunctionalityEnabled");
            isShowNextNovelty = ConfigUnits.getBoolean(dbHelper, "isShowNextNovelty");
            // The returned id is used only to hide the favorite star on the current user's own
            // row.
            currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so this null is replaced by the
     * constructor's assignment and is never seen by getView.
     */
    private LayoutInflater inflater = null;

    /**
     * View holder stored as the row's tag. Each getter finds its view once and keeps it. Section
     * getters search the whole row, while child getters search inside their own section. Every
     * section reuses the ids title, sub_title, image and favorite, so a search of the whole row
     * would return the first section's child.
     */
    public class SearchWrapper {

        /**
         * The row view that every section lookup starts from.
         */
        public SearchWrapper(final View base) {
            this.base = base;
        }

        private View base;

        private TextView programTitle;
        private TextView programSubTitle;
        private ImageView programImage;
        private StarView programFavorite;

        private TextView exhibitorTitle;
        private TextView exhibitorSubTitle;
        private ImageView exhibitorImage;
        private StarView exhibitorFavorite;

        private TextView newsTitle;
        private TextView newsSubTitle;
        private ImageView newsImage;
        private StarView newsFavorite;

        private TextView usersTitle;
        private TextView usersSubTitle;
        private ImageView usersImage;
        private StarView usersFavorite;

        private TextView sponsorsTitle;
        private TextView sponsorsSubTitle;
        private ImageView sponsorsImage;

        private TextView speakerTitle;
        private TextView speakerSubTitle;
        private StarView speakerFavorite;
        private ImageView speakerImage;

        private TextView noveltyTitle;
        private TextView noveltySubTitle;
        private StarView noveltyFavorite;
        private ImageView noveltyImage;
        private ImageView noveltyVisitedStatus;

        private TextView facilityTitle;
        private ImageView facilityImage;

        private TextView touristTitle;
        private ImageView touristImage;
        private StarView touristFavorite;
        private ImageView touristStatus;

        private TextView touristBTitle;
        private ImageView touristBImage;
        private StarView touristBFavorite;
        private ImageView touristBStatus;

        private TextView connectAuthor;
        private TextView connectDate;
        private TextView connectText;
        private ImageView connectLogo;
        private ImageView connectAdd;
        private ImageView connectRemove;

        private LinearLayout exhibitorView;
        private LinearLayout programView;
        private LinearLayout newsView;
        private LinearLayout usersView;
        private LinearLayout sponsorsView;
        private LinearLayout speakerView;
        private LinearLayout noveltyView;
        private LinearLayout facilityView;
        private LinearLayout touristView;
        private LinearLayout touristBView;
        private LinearLayout connectView;

        /**
         * Each getter of this holder follows this lazy pattern: look up once, keep the reference,
         * and return the cached view on later calls.
         */
        public LinearLayout getExhibitorView() {
            if (exhibitorView == null) {
                exhibitorView = (LinearLayout) base.findViewById(R.id.exhibitor_row);
            }
            return exhibitorView;
        }

        public TextView getExhibitorTitle() {
            if (exhibitorTitle == null) {
                exhibitorTitle = (TextView) getExhibitorView().findViewById(R.id.title);
            }
            return exhibitorTitle;
        }

        public TextView getExhibitorSubTitle() {
            if (exhibitorSubTitle == null) {
                exhibitorSubTitle = (TextView) getExhibitorView().findViewById(R.id.sub_title);
            }
            return exhibitorSubTitle;
        }

        public ImageView getExhibitorImage() {
            if (exhibitorImage == null) {
                exhibitorImage = (ImageView) getExhibitorView().findViewById(R.id.image);
            }
            return exhibitorImage;
        }

        /**
         * Keeping the reference matters for stars: getView replaces their view id with a model id,
         * after which a new lookup by R.id.favorite would no longer find them.
         */
        public StarView getExhibitorFavorite() {
            if (exhibitorFavorite == null) {
                exhibitorFavorite = (StarView) getExhibitorView().findViewById(R.id.favorite);
            }
            return exhibitorFavorite;
        }


        /**
         * Backed by program_row; getView shows this section for ProgramModel items.
         */
        public LinearLayout getProgramsView() {
            if (programView == null) {
                programView = (LinearLayout) base.findViewById(R.id.program_row);
            }
            return programView;
        }

        public TextView getProgramTitle() {
            if (programTitle == null) {
                programTitle = (TextView) getProgramsView().findViewById(R.id.title);
            }
            return programTitle;
        }

        public TextView getProgramSubTitle() {
            if (programSubTitle == null) {
                programSubTitle = (TextView) getProgramsView().findViewById(R.id.sub_title);
            }
            return programSubTitle;
        }

        public ImageView getProgramImage() {
            if (programImage == null) {
                programImage = (ImageView) getProgramsView().findViewById(R.id.image);
            }
            return programImage;
        }

        public StarView getProgramFavorite() {
            if (programFavorite == null) {
                programFavorite = (StarView) getProgramsView().findViewById(R.id.favorite);
            }
            return programFavorite;
        }

        public LinearLayout getNewsView() {
            if (newsView == null) {
                newsView = (LinearLayout) base.findViewById(R.id.news_row);
            }
            return newsView;
        }

        public TextView getNewsTitle() {
            if (newsTitle == null) {
                newsTitle = (TextView) getNewsView().findViewById(R.id.title);
            }
            return newsTitle;
        }

        public TextView getNewsSubTitle() {
            if (newsSubTitle == null) {
                newsSubTitle = (TextView) getNewsView().findViewById(R.id.sub_title);
            }
            return newsSubTitle;
        }

        public ImageView getNewsImage() {
            if (newsImage == null) {
                newsImage = (ImageView) getNewsView().findViewById(R.id.image);
            }
            return newsImage;
        }

        public StarView getNewsFavorite() {
            if (newsFavorite == null) {
                newsFavorite = (StarView) getNewsView().findViewById(R.id.favorite);
            }
            return newsFavorite;
        }

        public LinearLayout getUsersView() {
            if (usersView == null) {
                usersView = (LinearLayout) base.findViewById(R.id.user_row);
            }
            return usersView;
        }

        public TextView getUsersTitle() {
            if (usersTitle == null) {
                usersTitle = (TextView) getUsersView().findViewById(R.id.title);
            }
            return usersTitle;
        }

        public TextView getUsersSubTitle() {
            if (usersSubTitle == null) {
                usersSubTitle = (TextView) getUsersView().findViewById(R.id.sub_title);
            }
            return usersSubTitle;
        }

        public ImageView getUsersImage() {
            if (usersImage == null) {
                usersImage = (ImageView) getUsersView().findViewById(R.id.image);
            }
            return usersImage;
        }

        public StarView getUsersFavorite() {
            if (usersFavorite == null) {
                usersFavorite = (StarView) getUsersView().findViewById(R.id.favorite);
            }
            return usersFavorite;
        }

        public LinearLayout getSponsorsView() {
            if (sponsorsView == null) {
                sponsorsView = (LinearLayout) base.findViewById(R.id.sponsors_row);
            }
            return sponsorsView;
        }

        public TextView getSponsorsTitle() {
            if (sponsorsTitle == null) {
                sponsorsTitle = (TextView) getSponsorsView().findViewById(R.id.title);
            }
            return sponsorsTitle;
        }

        public TextView getSponsorsSubTitle() {
            if (sponsorsSubTitle == null) {
                sponsorsSubTitle = (TextView) getSponsorsView().findViewById(R.id.sub_title);
            }
            return sponsorsSubTitle;
        }

        public ImageView getSponsorsImage() {
            if (sponsorsImage == null) {
                sponsorsImage = (ImageView) getSponsorsView().findViewById(R.id.image);
            }
            return sponsorsImage;
        }

        public LinearLayout getSpeakersView() {
            if (speakerView == null) {
                speakerView = (LinearLayout) base.findViewById(R.id.speakers_row);
            }
            return speakerView;
        }

        public TextView getSpeakerTitle() {
            if (speakerTitle == null) {
                speakerTitle = (TextView) getSpeakersView().findViewById(R.id.title);
            }
            return speakerTitle;
        }

        public TextView getSpeakerSubTitle() {
            if (speakerSubTitle == null) {
                speakerSubTitle = (TextView) getSpeakersView().findViewById(R.id.sub_title);
            }
            return speakerSubTitle;
        }

        public StarView getSpeakerFavorite() {
            if (speakerFavorite == null) {
                speakerFavorite = (StarView) getSpeakersView().findViewById(R.id.favorite);
            }
            return speakerFavorite;
        }

        public ImageView getSpeakerImage() {
            if (speakerImage == null) {
                speakerImage = (ImageView) getSpeakersView().findViewById(R.id.image);
            }
            return speakerImage;
        }

        public LinearLayout getNoveltiesView() {
            if (noveltyView == null) {
                noveltyView = (LinearLayout) base.findViewById(R.id.novelty_row);
            }
            return noveltyView;
        }

        public TextView getNoveltyTitle() {
            if (noveltyTitle == null) {
                noveltyTitle = (TextView) getNoveltiesView().findViewById(R.id.title);
            }
            return noveltyTitle;
        }

        public TextView getNoveltySubTitle() {
            if (noveltySubTitle == null) {
                noveltySubTitle = (TextView) getNoveltiesView().findViewById(R.id.sub_title);
            }
            return noveltySubTitle;
        }

        public StarView getNoveltyFavorite() {
            if (noveltyFavorite == null) {
                noveltyFavorite = (StarView) getNoveltiesView().findViewById(R.id.favorite);
            }
            return noveltyFavorite;
        }


        public ImageView getNoveltyImage() {
            if (noveltyImage == null) {
                noveltyImage = (ImageView) getNoveltiesView().findViewById(R.id.image);
            }
            return noveltyImage;
        }

        /**
         * Novelty status indicator whose background level getView sets from the visited state.
         */
        public ImageView getNoveltyVisitedStatus() {
            if (noveltyVisitedStatus == null) {
                noveltyVisitedStatus = (ImageView) getNoveltiesView().findViewById(R.id.status);
            }
            return noveltyVisitedStatus;
        }

        public LinearLayout getFacilityView() {
            if (facilityView == null) {
                facilityView = (LinearLayout) base.findViewById(R.id.facility_row);
            }
            return facilityView;
        }

        public TextView getFacilityTitle() {
            if (facilityTitle == null) {
                facilityTitle = (TextView) getFacilityView().findViewById(R.id.title);
            }
            return facilityTitle;
        }

        public ImageView getFacilityImage() {
            if (facilityImage == null) {
                facilityImage = (ImageView) getFacilityView().findViewById(R.id.image);
            }
            return facilityImage;
        }

        public LinearLayout getTouristView() {
            if (touristView == null) {
                touristView = (LinearLayout) base.findViewById(R.id.tourist_row);
            }
            return touristView;
        }

        public TextView getTouristTitle() {
            if (touristTitle == null) {
                touristTitle = (TextView) getTouristView().findViewById(R.id.title);
            }
            return touristTitle;
        }

        public ImageView getTouristImage() {
            if (touristImage == null) {
                touristImage = (ImageView) getTouristView().findViewById(R.id.image);
            }
            return touristImage;
        }

        public StarView getTouristFavorite() {
            if (touristFavorite == null) {
                touristFavorite = (StarView) getTouristView().findViewById(R.id.favorite);
            }
            return touristFavorite;
        }

        /**
         * Tourist status indicator; getView uses the model's status as its background level, and
         * hides it when the status is 0.
         */
        public ImageView getTouristStatus() {
            if (touristStatus == null) {
                touristStatus = (ImageView) getTouristView().findViewById(R.id.status);
            }
            return touristStatus;
        }


        /**
         * Second tourist section backed by tourist_row_b; getView hides it together with the other
         * sections.
         */
        public LinearLayout getTouristBView() {
            if (touristBView == null) {
                touristBView = (LinearLayout) base.findViewById(R.id.tourist_row_b);
            }
            return touristBView;
        }

        public TextView getTouristBTitle() {
            if (touristBTitle == null) {
                touristBTitle = (TextView) getTouristBView().findViewById(R.id.title);
            }
            return touristBTitle;
        }

        public ImageView getTouristBImage() {
            if (touristBImage == null) {
                touristBImage = (ImageView) getTouristBView().findViewById(R.id.image);
            }
            return touristBImage;
        }

        public StarView getTouristBFavorite() {
            if (touristBFavorite == null) {
                touristBFavorite = (StarView) getTouristBView().findViewById(R.id.favorite);
            }
            return touristBFavorite;
        }

        public ImageView getTouristBStatus() {
            if (touristBStatus == null) {
                touristBStatus = (ImageView) getTouristBView().findViewById(R.id.status);
            }
            return touristBStatus;
        }


        /**
         * Section for networking messages; it is the only section with its own child ids besides
         * image.
         */
        public LinearLayout getConnectView() {
            if (connectView == null) {
                connectView = (LinearLayout) base.findViewById(R.id.connect_row);
            }
            return connectView;
        }

        /**
         * The logo is found through the shared image id inside the connect section.
         */
        public ImageView getConnectLogo() {
            if (connectLogo == null) {
                connectLogo = (ImageView) getConnectView().findViewById(R.id.image);
            }
            return connectLogo;
        }

        public TextView getConnectAuthor() {
            if (connectAuthor == null) {
                connectAuthor = (TextView) getConnectView().findViewById(R.id.networking_row_author);
            }
            return connectAuthor;
        }

        public TextView getConnectDate() {
            if (connectDate == null) {
                connectDate = (TextView) getConnectView().findViewById(R.id.networking_row_date);
            }
            return connectDate;
        }

        public TextView getConnectText() {
            if (connectText == null) {
                connectText = (TextView) getConnectView().findViewById(R.id.networking_row_text);
            }
            return connectText;
        }

        /**
         * The add and remove buttons share one tag array that getView sets; only one of them is
         * visible at a time.
         */
        public ImageView getConnectAdd() {
            if (connectAdd == null) {
                connectAdd = (ImageView) getConnectView().findViewById(R.id.networking_row_favorite_add);
            }
            return connectAdd;
        }

        public ImageView getConnectRemove() {
            if (connectRemove == null) {
                connectRemove = (ImageView) getConnectView().findViewById(R.id.networking_row_favorite_remove);
            }
            return connectRemove;
        }
    }


    /**
     * Binds one list item to a recycled or new row. The row's visible section is chosen by the
     * item's runtime class: localizable models fill one of the kind-specific sections, and
     * networking messages fill the connect section.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View row = convertView;
        SearchWrapper wrapper;

        // A new row is inflated against the parent for its layout params but not attached, because
        // the list attaches it itself.
        if (row == null) {
            row = inflater.inflate(R.layout.search_by_tag_list_row, parent, false);
            wrapper = new SearchWrapper(row);
            // Storing the holder lets recycled rows skip all findViewById work.
            row.setTag(wrapper);
        } else {
            wrapper = (SearchWrapper) row.getTag();
        }

        // A recycled row may still show another kind's section, so every section is hidden first
        // and only the matching one is shown again below.
        if (list.get(position) instanceof BaseLocalizableModel) {
            wrapper.getExhibitorView().setVisibility(View.GONE);
            wrapper.getProgramsView().setVisibility(View.GONE);
            wrapper.getNewsView().setVisibility(View.GONE);
            wrapper.getSponsorsView().setVisibility(View.GONE);
            wrapper.getSpeakersView().setVisibility(View.GONE);
            wrapper.getConnectView().setVisibility(View.GONE);
            wrapper.getNoveltiesView().setVisibility(View.GONE);
            wrapper.getFacilityView().setVisibility(View.GONE);
            wrapper.getTouristView().setVisibility(View.GONE);
            wrapper.getTouristBView().setVisibility(View.GONE);
            wrapper.getUsersView().setVisibility(View.GONE);

            // Each kind is tested with its own if, so every section whose class matches the model
            // is filled and shown.
            final BaseLocalizableModel model = (BaseLocalizableModel) list.get(position);
            int id;
            int imageId;
            ProgramModel programModel;
            StringBuilder sb;
            if (model instanceof ProgramModel) {
                id = model.getId();
                programModel = (ProgramModel) model;
                // Title pattern is "dd MMMM yyyy | start - end": the start date with the full
                // month name in the current language, lowercased, followed by the start and end
                // times formatted by DateUtils for schedules.
                wrapper.getProgramTitle().setText(
                        String.format(
                                "%s | %s - %s",
                                new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage))
                                        .format(programModel.getStartTime()).toLowerCase(),
                                DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, programModel.getStartTime(),
                                        false, null, Global.currentLanguage),
                                DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, programModel.getEndTime(),
                                        false, null, Global.currentLanguage)));
                wrapper.getProgramSubTitle().setText(programModel.getTitle());

                wrapper.getProgramsView().setVisibility(View.VISIBLE);

                // Programs get no star when favorites are handled externally or the program is
                // general; the click listener also ignores general programs.
                if (isExternalFavoritesEnabled || programModel.isGeneral()) {
                    wrapper.getProgramFavorite().setVisibility(View.GONE);
                } else {
                    wrapper.getProgramFavorite().setVisibility(View.VISIBLE);
                    // The tag gives the listener the holder so it can recolor the star. The view
                    // id carries the program's primary key, which the listener passes to
                    // queryForId.
                    wrapper.getProgramFavorite().setTag(wrapper);
                    wrapper.getProgramFavorite().setId(id);
                    wrapper.getProgramFavorite().setOnClickListener(programFavoriteClickListener);
                    wrapper.getProgramFavorite().setColor(
                            programModel.isFavorite() ? favoriteActive : favoriteInactive);
                }

                // The image tag holds the last requested image id. Example: a recycled view tagged
                // 12 with a new item imageId of 12 keeps its bitmap; with imageId 15 the bitmap is
                // cleared so the old picture does not show while the new one loads, then the load
                // starts and the tag becomes 15.
                imageId = model.getImageId();
                if (wrapper.getProgramImage().getTag() == null
                        || ((Integer) wrapper.getProgramImage().getTag()).intValue() != imageId) {
                    wrapper.getProgramImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getProgramImage(), imageId);
                    wrapper.getProgramImage().setTag(Integer.valueOf(imageId));
                }

            }

            String cachedLocation;
            if (model instanceof ExhibitorModel) {
                id = model.getId();

                // Exhibitor rows show the title, a star that is always present, an image, and a
                // subtitle holding the resolved location.
                wrapper.getExhibitorTitle().setText(model.getTitle());

                wrapper.getExhibitorFavorite().setTag(wrapper);
                wrapper.getExhibitorFavorite().setId(id);


                wrapper.getExhibitorFavorite().setOnClickListener(exhibitorFavoriteClickListener);
                wrapper.getExhibitorFavorite().setColor(
                        ((ExhibitorModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                imageId = model.getImageId();
                if (wrapper.getExhibitorImage().getTag() == null
                        || ((Integer) wrapper.getExhibitorImage().getTag()).intValue() != imageId) {
                    wrapper.getExhibitorImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getExhibitorImage(), imageId);
                    wrapper.getExhibitorImage().setTag(Integer.valueOf(imageId));
                }

                // The tag is set before the cache lookup and before any thread starts, so a result
                // that arrives later is compared against this row's current id.
                wrapper.getExhibitorSubTitle().setTag(Integer.valueOf(id));
                cachedLocation = exhibitorsLocationCache.get(id);
                // A cached value, including an empty one, is applied at once; only ids never
                // cached start a new resolver thread.
                if (cachedLocation != null) {
                    if (TextUtils.isEmpty(cachedLocation)) {
                        wrapper.getExhibitorSubTitle().setVisibility(View.GONE);
                    } else {
                        wrapper.getExhibitorSubTitle().setVisibility(View.VISIBLE);
                        wrapper.getExhibitorSubTitle().setText(cachedLocation);
                    }
                } else {
                    new ExhibitorsLocationResolver(wrapper.getExhibitorSubTitle(), id).start();
                }

                wrapper.getExhibitorView().setVisibility(View.VISIBLE);
            }

            // Sponsor rows carry no favorite star; otherwise they follow the exhibitor pattern,
            // with the location cache and resolver thread for sponsors.
            if (model instanceof SponsorModel) {
                id = model.getId();
                wrapper.getSponsorsTitle().setText(model.getTitle());

                imageId = model.getImageId();
                if (wrapper.getSponsorsImage().getTag() == null
                        || ((Integer) wrapper.getSponsorsImage().getTag()).intValue() != imageId) {
                    wrapper.getSponsorsImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getSponsorsImage(), imageId);
                    wrapper.getSponsorsImage().setTag(Integer.valueOf(imageId));
                }

                cachedLocation = sponsorsLocationCache.get(id);
                // Both this tag and the handler run on the UI thread, so setting the tag after the
                // cache read still happens before any posted result is handled.
                wrapper.getSponsorsSubTitle().setTag(Integer.valueOf(id));
                if (cachedLocation != null) {
                    if (TextUtils.isEmpty(cachedLocation)) {
                        wrapper.getSponsorsSubTitle().setVisibility(View.GONE);
                    } else {
                        wrapper.getSponsorsSubTitle().setVisibility(View.VISIBLE);
                        wrapper.getSponsorsSubTitle().setText(cachedLocation);
                    }
                } else {
                    new SponsorsLocationResolver(wrapper.getSponsorsSubTitle(), id).start();
                }

                wrapper.getSponsorsView().setVisibility(View.VISIBLE);
            }

            NewsModel newsModel;
            if (model instanceof NewsModel) {
                id = model.getId();
                newsModel = (NewsModel) model;

                // The tag and view id play the same role as on the other stars: the holder for
                // recoloring, and the news id for the database lookup.
                wrapper.getNewsFavorite().setTag(wrapper);
                wrapper.getNewsFavorite().setId(id);
                wrapper.getNewsFavorite().setOnClickListener(newsFavoriteClickListener);
                wrapper.getNewsFavorite().setColor(
                        newsModel.isFavorite() ? favoriteActive : favoriteInactive);

                wrapper.getNewsTitle().setText(newsModel.getTitle());
                // The date value is boxed to Long for SimpleDateFormat, formatted as "dd MMM yyyy"
                // in the current language, lowercased, and stripped of periods, which some locales
                // add after abbreviated month names.
                wrapper.getNewsSubTitle()
                        .setText(
                                new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage))
                                        .format(Long.valueOf(newsModel.getDate())).toLowerCase()
                                        .replaceAll("\\.", ""));

                imageId = model.getImageId();
                if (wrapper.getNewsImage().getTag() == null
                        || ((Integer) wrapper.getNewsImage().getTag()).intValue() != imageId) {
                    wrapper.getNewsImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getNewsImage(), imageId);
                    wrapper.getNewsImage().setTag(Integer.valueOf(imageId));
                }

                wrapper.getNewsView().setVisibility(View.VISIBLE);
            }

            MMUserModel userModel;
            // User rows show a star except on the current user's own row, a name from
            // getCurrentName(false), and a position and company subtitle.
            if (model instanceof MMUserModel) {
                id = model.getId();
                userModel = (MMUserModel) model;

                wrapper.getUsersFavorite().setTag(wrapper);
                wrapper.getUsersFavorite().setId(id);
                wrapper.getUsersFavorite().setOnClickListener(usersFavoriteClickListener);
                wrapper.getUsersFavorite().setColor(
                        userModel.isFavorite() ? favoriteActive : favoriteInactive);
                wrapper.getUsersFavorite().setVisibility(
                        id != currentUserId ? View.VISIBLE : View.GONE);

                wrapper.getUsersTitle().setText(userModel.getCurrentName(false));

                // The subtitle joins position and company with ", " only when the position is
                // non-empty. Example: position P and company C give "P, C"; an empty position
                // gives "C"; both empty hide the subtitle.
                sb = new StringBuilder();
                sb.append(userModel.getPosition());
                final String company = userModel.getCompany();
                if (!TextUtils.isEmpty(company)) {
                    sb.append(sb.length() != 0 ? ", " : "").append(company);
                }
                if (!TextUtils.isEmpty(sb.toString())) {
                    wrapper.getUsersSubTitle().setText(sb);
                    wrapper.getUsersSubTitle().setVisibility(View.VISIBLE);
                } else {
                    wrapper.getUsersSubTitle().setVisibility(View.GONE);
                }

                imageId = model.getImageId();
                if (wrapper.getUsersImage().getTag() == null
                        || ((Integer) wrapper.getUsersImage().getTag()).intValue() != imageId) {
                    wrapper.getUsersImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getUsersImage(), imageId);
                    wrapper.getUsersImage().setTag(Integer.valueOf(imageId));
                }

                wrapper.getUsersView().setVisibility(View.VISIBLE);
            }

            SpeakerModel speakerModel;
            if (model instanceof SpeakerModel) {
                speakerModel = (SpeakerModel) model;
                id = speakerModel.getId();

                // The name is built as last name, then ", insertion " when an insertion exists,
                // then the first name, preceded by ", " only when no insertion was added. Example:
                // L, I, F gives "L, I F"; L with no insertion and F gives "L, F"; L alone gives
                // "L".
                sb = new StringBuilder();
                sb.append(speakerModel.getLastName());
                final String insertion = speakerModel.getInsertion();
                if (!TextUtils.isEmpty(insertion)) {
                    sb.append(", ").append(insertion).append(' ');
                }
                if (!TextUtils.isEmpty(speakerModel.getFirstName())) {
                    if (TextUtils.isEmpty(insertion)) {
                        sb.append(", ");
                    }
                    sb.append(speakerModel.getFirstName());
                }
                wrapper.getSpeakerTitle().setText(sb.toString());

                // Same position and company rule as user rows, using getCompanyName.
                sb = new StringBuilder();
                sb.append(((SpeakerModel) model).getPosition());
                final String company = ((SpeakerModel) model).getCompanyName();
                if (!TextUtils.isEmpty(company)) {
                    sb.append(sb.length() != 0 ? ", " : "").append(company);
                }
                if (!TextUtils.isEmpty(sb.toString())) {
                    wrapper.getSpeakerSubTitle().setText(sb);
                    wrapper.getSpeakerSubTitle().setVisibility(View.VISIBLE);
                } else {
                    wrapper.getSpeakerSubTitle().setVisibility(View.GONE);
                }

                wrapper.getSpeakerFavorite().setTag(wrapper);
                wrapper.getSpeakerFavorite().setId(id);
                wrapper.getSpeakerFavorite().setOnClickListener(speakerFavoriteClickListener);
                wrapper.getSpeakerFavorite().setColor(
                        ((SpeakerModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                imageId = model.getImageId();
                if (wrapper.getSpeakerImage().getTag() == null
                        || ((Integer) wrapper.getSpeakerImage().getTag()).intValue() != imageId) {
                    wrapper.getSpeakerImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getSpeakerImage(), imageId);
                    wrapper.getSpeakerImage().setTag(Integer.valueOf(imageId));
                }

                wrapper.getSpeakersView().setVisibility(View.VISIBLE);
            }

            // Novelty rows have a title, a star and an image, plus a status indicator controlled
            // by the two novelty config flags.
            if (model instanceof NoveltiesModel) {
                id = ((NoveltiesModel) model).getId();
                wrapper.getNoveltyTitle().setText(model.getTitle());

                wrapper.getNoveltyFavorite().setTag(wrapper);
                wrapper.getNoveltyFavorite().setId(id);
                wrapper.getNoveltyFavorite().setOnClickListener(noveltyFavoriteClickListener);
                wrapper.getNoveltyFavorite().setColor(
                        ((NoveltiesModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                imageId = model.getImageId();
                if (wrapper.getNoveltyImage().getTag() == null
                        || ((Integer) wrapper.getNoveltyImage().getTag()).intValue() != imageId) {
                    wrapper.getNoveltyImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getNoveltyImage(), imageId);
                    wrapper.getNoveltyImage().setTag(Integer.valueOf(imageId));
                }

                wrapper.getNoveltiesView().setVisibility(View.VISIBLE);

                if (!isNoveltyVisitedEnabled) {
                    wrapper.getNoveltyVisitedStatus().setVisibility(View.GONE);
                } else {
                    // Three-level status: visited gives level 1, unvisited with an order equal to
                    // availableNoveltyOrder gives level 2, and any other gives level 3. Example:
                    // with available order 4, an unvisited novelty of order 4 gets level 2 and one
                    // of order 6 gets level 3.
                    if (isShowNextNovelty) {
                        int status;
                        if (((NoveltiesModel) model).isVisited()) {
                            status = 1;
                        } else if (((NoveltiesModel) model).getOrder() == getAvailableNoveltyOrder()) {
                            status = 2;
                        } else {
                            status = 3;
                        }
                        // The level selects a state of the indicator's background drawable; what
                        // each level looks like is set by that drawable resource.
                        wrapper.getNoveltyVisitedStatus().getBackground().setLevel(status);
                    } else {
                        // Two-level status: level 1 when visited, level 2 otherwise; the order is
                        // not consulted.
                        wrapper.getNoveltyVisitedStatus().getBackground()
                                .setLevel(((NoveltiesModel) model).isVisited() ? 1 : 2);
                    }
                    wrapper.getNoveltyVisitedStatus().setVisibility(View.VISIBLE);
                }
            }

            // Facility rows have only a title and an image, with no star and no subtitle.
            if (model instanceof FacilityModel) {
                wrapper.getFacilityTitle().setText(model.getTitle());

                imageId = model.getImageId();
                if (wrapper.getFacilityImage().getTag() == null
                        || ((Integer) wrapper.getFacilityImage().getTag()).intValue() != imageId) {
                    wrapper.getFacilityImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getFacilityImage(), imageId);
                    wrapper.getFacilityImage().setTag(Integer.valueOf(imageId));
                }

                wrapper.getFacilityView().setVisibility(View.VISIBLE);
            }

            // Tourist rows have a star, a title, an image and an optional status indicator.
            if (model instanceof TouristInfoModel) {

                id = model.getId();

                wrapper.getTouristFavorite().setTag(wrapper);
                wrapper.getTouristFavorite().setId(id);
                wrapper.getTouristFavorite().setOnClickListener(touristFavoriteClickListener);
                wrapper.getTouristFavorite().setColor(
                        ((TouristInfoModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                wrapper.getTouristTitle().setText(model.getTitle());

                int status;
                imageId = model.getImageId();
                if (wrapper.getTouristImage().getTag() == null
                        || ((Integer) wrapper.getTouristImage().getTag()).intValue() != imageId) {
                    wrapper.getTouristImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(wrapper.getTouristImage(), imageId);
                    wrapper.getTouristImage().setTag(Integer.valueOf(imageId));
                }

                // A status of 0 hides the indicator; any other value is used directly as the
                // background drawable level.
                status = ((TouristInfoModel) model).getStatus();
                if (status != 0) {
                    wrapper.getTouristStatus().getBackground().setLevel(status);
                    wrapper.getTouristStatus().setVisibility(View.VISIBLE);
                } else {
                    wrapper.getTouristStatus().setVisibility(View.GONE);
                }

                wrapper.getTouristView().setVisibility(View.VISIBLE);
            }

        } else if (list.get(position) instanceof MMmodel) {
            // Message rows are cast to MMBasemodel, which supplies the author, date, text, image
            // and favorite accessors used below.
            final MMBasemodel model = (MMBasemodel) list.get(position);

            // The logo is cleared on every bind, and a load starts only when the message type is
            // not 2 and an image record is present; otherwise the logo stays empty.
            wrapper.getConnectLogo().setTag(model);
            wrapper.getConnectLogo().setImageBitmap(null);
            if (model.getMessageType() != 2 && model.getImage() != null) {
                AsyncImageLoader.displayImage(wrapper.getConnectLogo(), model.getImage().getId());
            }
            // Shows the author name and falls back to the foreign author when the name is empty.
            wrapper.getConnectAuthor().setText(
                    !TextUtils.isEmpty(model.getAuthorname()) ? model.getAuthorname() : model
                            .getForeignauthor());

            // The creation time is formatted for networking in the adapter's time zone,
            // lowercased, and stripped of periods, like the news dates.
            wrapper.getConnectDate().setText(
                    DateUtils.format(getContext(), DateUtils.Type.NETWORKING, new Date(model.getCreated()),
                            true, timeZone, Global.currentLanguage).toLowerCase()
                            .replaceAll("\\.", ""));

            wrapper.getConnectText().setText(model.getText());

            // Both buttons get the same two-element array: the list position and the message id.
            final int[] tag = new int[]{position, model.getId()};

            wrapper.getConnectAdd().setTag(tag);
            wrapper.getConnectRemove().setTag(tag);

            // Exactly one of add and remove is visible, chosen by the message's current favorite
            // flag.
            wrapper.getConnectAdd().setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
            wrapper.getConnectRemove().setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);

            wrapper.getConnectView().setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * Read only from getView, once for each novelty row bound while the three-level status is
     * active.
     */
    public int getAvailableNoveltyOrder() {

        return availableNoveltyOrder;
    }

    /**
     * Only stored; rows already on screen keep their status level until getView binds them again.
     */
    public void setAvailableNoveltyOrder(final int availableNoveltyOrder) {

        this.availableNoveltyOrder = availableNoveltyOrder;
    }

    /**
     * Toggles an exhibitor favorite: loads the record by the id held in the star's view id,
     * recolors the star, stores the inverted flag, and notifies the host. The star is recolored
     * before the update call, so if the update throws, the color is already flipped.
     */
    private View.OnClickListener exhibitorFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                // v.getId() is the exhibitor id that getView put into the star's view id.
                model = (BaseDBModel) dbHelper.getExhibitorsDAO().queryForId(v.getId());
                final boolean favorite = ((ExhibitorModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getExhibitorFavorite().setColor(
                        favorite ? favoriteInactive : favoriteActive);

                ((ExhibitorModel) model).setFavorite(!favorite);
                dbHelper.getExhibitorsDAO().update((ExhibitorModel) model);

                // The host callback runs while this helper reference is still held; it is released
                // in finally afterwards.
                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Toggles a program favorite with the same steps as the exhibitor listener, but only for
     * programs that are not general.
     */
    private View.OnClickListener programFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = (BaseDBModel) dbHelper.getProgramsDAO().queryForId(v.getId());
                // General programs are left unchanged, which matches the hidden star that getView
                // gives them.
                if (!((ProgramModel) model).isGeneral()) {

                    final boolean favorite = ((ProgramModel) model).isFavorite();
                    final SearchWrapper wrapper = (SearchWrapper) v.getTag();

                    wrapper.getProgramFavorite().setColor(
                            favorite ? favoriteInactive : favoriteActive);

                    ((ProgramModel) model).setFavorite(!favorite);
                    dbHelper.getProgramsDAO().update((ProgramModel) model);

                    updateListener.update();
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Toggles a news favorite; the color and flag follow the same flip as the other listeners.
     */
    private View.OnClickListener newsFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = (BaseDBModel) dbHelper.getNewsDAO().queryForId(v.getId());
                final boolean favorite =  ((NewsModel)model).isFavorite();

                ((SearchWrapper) v.getTag()).getNewsFavorite().setColor(
                        favorite ? favoriteInactive : favoriteActive);

                ((NewsModel) model).setFavorite(!favorite, ((NewsModel) model).isFavoriteSetFromBackEnd());
                dbHelper.getNewsDAO().update(((NewsModel) model));

                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Toggles a user favorite through the user DAO; stars on the current user's own row are hidden
     * in getView, so clicks arrive only from other users' rows.
     */
    private View.OnClickListener usersFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = (BaseDBModel) dbHelper.getMMUserDAO().queryForId(v.getId());
                final boolean favorite =  ((MMUserModel)model).isFavorite();

                ((SearchWrapper) v.getTag()).getUsersFavorite().setColor(
                        favorite ? favoriteInactive : favoriteActive);

                ((MMUserModel) model).setFavorite(!favorite);
                dbHelper.getMMUserDAO().update(((MMUserModel) model));

                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Toggles a speaker favorite through the speakers DAO with the same read, recolor, write and
     * notify order.
     */
    private View.OnClickListener speakerFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = (BaseDBModel) dbHelper.getSpeakersDAO().queryForId(v.getId());
                final boolean favorite = ((SpeakerModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getSpeakerFavorite().setColor(
                        favorite ? favoriteInactive : favoriteActive);

                ((SpeakerModel) model).setFavorite(!favorite);
                dbHelper.getSpeakersDAO().update((SpeakerModel) model);

                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Toggles a novelty favorite; the visited status indicator is not touched here.
     */
    private View.OnClickListener noveltyFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = (BaseDBModel) dbHelper.getNoveltiesDAO().queryForId(v.getId());
                final boolean favorite = ((NoveltiesModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getNoveltyFavorite().setColor(
                        favorite ? favoriteInactive : favoriteActive);

                ((NoveltiesModel) model).setFavorite(!favorite);
                dbHelper.getNoveltiesDAO().update((NoveltiesModel) model);

                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Toggles a tourist info favorite through the tourist DAO; the tourist status level is left as
     * it is.
     */
    private View.OnClickListener touristFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = (BaseDBModel) dbHelper.getTouristDAO().queryForId(v.getId());
                final boolean favorite = ((TouristInfoModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getTouristFavorite().setColor(
                        favorite ? favoriteInactive : favoriteActive);

                ((TouristInfoModel) model).setFavorite(!favorite);
                dbHelper.getTouristDAO().update((TouristInfoModel) model);

                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Runs on the resolver threads and takes its own helper reference for each call. It returns
     * the location string from the prepared query for the current language and the given item id.
     * The action type is passed through as given: 2 by the exhibitor resolver and 6 by the sponsor
     * resolver.
     */
    private String getLocations(final int actionType, final int id) {

        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            return dbHelper.getPreparedQueries().getItemLocationsList(true, actionType, Global.currentLanguage, id, false);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
