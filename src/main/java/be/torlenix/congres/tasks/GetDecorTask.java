package be.torlenix.congres.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.localization.LooknFeelLocalization;
import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.models.mainmodels.LooknFeelColor;
import be.torlenix.congres.models.mainmodels.LooknFeelImage;
import be.torlenix.congres.models.mainmodels.LooknFeelModel;
import be.torlenix.congres.models.mainmodels.LooknFeelParameter;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDecorTask extends BaseAsyncTask<Map<String, Object>> {

    public static final String RESULT_KEY_RESULT = "result";
    public static final String ANDROID_KEY = "_android_";

    private SQLiteDataHelper dbHelper;
    private RuntimeExceptionDao<LooknFeelModel, Integer> dao;
    RuntimeExceptionDao<ImageModel, Integer> imageDAO;
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private boolean isInit = false;
    private boolean imageMissing = false;

    // Generic
    private final static String TOP_BANNER_KEY = "appLogoImage";

    // Title
    private final static String TITLE_KEY = "caption";

    // DropDown icon
    private final static String DROP_ICON_KEY = "dropdownIconImage";

    // Actions bar
    private final static String NAV_BAR_COLOR_KEY = "navBarColor";
    private final static String CATEGORY_BAR_COLOR_KEY = "categoryBarColor";
    private final static String NAV_BAR_ICON_KEY = "navBarIcon";

    // Buttons
    private final static String ADD_FAV_ICON_KEY = "add2FavImg";
    private final static String REM_FAV_ICON_KEY = "remFromFavImg";
    private final static String SHARE_ICON_KEY = "shareBtnImg";
    private final static String BROCHURE_ICON_KEY = "brochureBtnImg";
    private final static String BTN_BROCHURE_FONT_KEY = "brochureBtnFontColor";
    private final static String BTN_BROCHURE_BG_KEY = "brochureBtnBgColor";
    private final static String AUCTION_ICON_KEY = "actionBtnImg";
    private final static String BTN_AUCTION_FONT_KEY = "actionBtnFontColor";
    private final static String BTN_AUCTION_BG_KEY = "actionBtnBgColor";
    private final static String BTN_FAV_COLOR_KEY = "add2FavBg";
    private final static String BTN_SHARE_COLOR_KEY = "shareBtnBg";
    private final static String INTERACTIVE_TEXT_FONT_COLOR_KEY = "interactiveTextFontColor";
    private final static String BG_DETAILS_PAGE_HEADER = "bgDtPageHead";

    // Search by tag
    private final static String SEARCH_BY_TAG_KEY = "searchByTag";
    private final static String BG_COLOR_KEY = "bgColor";
    private final static String FONT_COLOR_KEY = "fontColor";

    // Sponsor feed
    private final static String BG_IMAGE_KEY = "backgroundImage";
    private final static String SPONSOR_FEED_BACKGROUND_KEY = "sponsorsFeedBgColor";
    private final static String SPONSOR_FEED_TURN_ON_ANIMATION_KEY = "sponsorFeedTurnOnAnimation";
    private final static String SPONSOR_FEED_ANIMATION_INTERVAL_KEY = "sponsorFeedAnimationInterval";
    private final static String SPONSOR_FEED_DISPLAYED_ITEMS_KEY = "sponsorFeedItems";
    private final static String HOME_BUTTON_TYPE_KEY = "buttonType";

    // Twitter color theme
    private static final String CONTENT_COLOR_KEY = "contentColor";
    private static final String HASH_COLOR_KEY = "hashColor";
    private static final String LINK_COLOR_KEY = "linkColor";
    private static final String AUTHOR_COLOR_KEY = "authorColor";
    private static final String ACCOUNT_COLOR_KEY = "accountColor";
    private static final String CREATE_DATE_COLOR_KEY = "createDateColor";
    private static final String SEPARATOR_COLOR_KEY = "separatorColor";

    // Module section
    private static final String MODULES_KEY = "modules";
    private static final String ENABLED_KEY = "isActive";
    private static final String PUBLIC_KEY = "isPublic";
    private static final String VERSION_KEY = "appVersion";
    private static final String ACTION_TYPE_KEY = "actionType";
    private static final String IMAGE_KEY = "image";
    private static final String ORDER_KEY = "order";

    // Constructor
    public GetDecorTask(Context context, boolean isInit) {

        super(context);
        dbHelper = new SQLiteDataHelper(context);
        this.isInit = isInit;
    }

    // Execute in background
    @Override
    protected Map<String, Object> doInBackground(Void... params) {

        Map<String, Object> ret;

        // Request headers
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-type", "application/json");
        httpHeaders.put("EO-Event-Code", "394");

        try {

            ret = new HashMap<>();

            // Get DAO object
            dao = dbHelper.getLooknFeelDAO();
            imageDAO = dbHelper.getImageDAO();

            // Get last update
            String timestamp = Global.isDBInitialization ? null : Settings.get().getString("decor_timestamp", null);

            // Once after an app update (versionCode > 1), clear saved timestamp to force a full refresh
            try {

                int versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;

                if (versionCode > 1) {

                    if (Settings.get().getBoolean("lf2", true)) {

                        Settings.get().putBoolean("lf2", false);
                        timestamp = null;
                    }
                }
            }
            catch (Exception e) {

                e.printStackTrace();
            }

            // Build API URL
            String apiURL = ApiUrls.get(dbHelper, "mobile.svc/lookandfeel/data/") + "394" + (timestamp!=null ? "?t=" + timestamp : "");

            // Download data
            NetworkRequest request = new NetworkRequest(apiURL, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse networkResponse = Network.doRequest(request);

            // Do not do anything on code 304 : not modified
            if (networkResponse.getResponseCode() != 304) {

                // Read retrieved JSON
                String jsonString = networkResponse.readResponse();
                JSONObject jsonData = new JSONObject(jsonString);

                // Fetch HomeScreen
                JSONObject homeScreen = jsonData.optJSONObject("homeScreen");
                fetchHomeScreen(homeScreen);

                // Fetch Application section (action bar, buttons, parameters)
                JSONObject application = jsonData.optJSONObject("application");
                fetchApplication(application);

                // Fetch twitter
                JSONObject twitter = jsonData.optJSONObject("m_twitter");
                fetchTwitter(twitter);

                // Save timestamp
                String ts = networkResponse.connection.getHeaderField("EO-Timestamp");

                // Strip any decimal part from the timestamp
                if (!TextUtils.isEmpty(ts)) {

                    int idx = ts.indexOf(".");
                    if (idx != -1)
                        ts = ts.substring(0, idx);
                    else {
                        idx = ts.indexOf(",");
                        if (idx != -1)
                            ts = ts.substring(0, idx);
                    }
                }

                // keep the old timestamp while an image is missing, so the next update fetches it again
                if (!imageMissing)
                    Settings.get().putString("decor_timestamp", ts);
            }

            Log.e(GetDecorTask.class.getSimpleName(), "Look'n'feel update fetched successfully");
            ret.put(RESULT_KEY_RESULT, !imageMissing);
        }

        // Problem during the download
        catch (Exception e) {

            e.printStackTrace();
            Log.e(GetDecorTask.class.getSimpleName(), "Look'n'feel update failed (transaction framework) - " + e.getMessage());
            ret = new HashMap<>();
            ret.put(RESULT_KEY_RESULT, false);
        }

        return ret;
    }


    private void fetchHomeScreen(JSONObject jsonHomeScreen) throws JSONException {

        if (jsonHomeScreen == null) return;

        LooknFeelModel look = new LooknFeelModel();

        // Fetch top banner model
        look.setId(101);
        clearModel(look);
        parseImagesSection(look, jsonHomeScreen, BG_IMAGE_KEY, 21);
        parseImagesSection(look, jsonHomeScreen, TOP_BANNER_KEY, 22);
        parseColorSection(look, jsonHomeScreen, SPONSOR_FEED_BACKGROUND_KEY, 1);
        dao.createOrUpdate(look);

        // Fetch search by tag icon
        JSONObject jsonSearchByTag = jsonHomeScreen.optJSONObject(SEARCH_BY_TAG_KEY);

        if (jsonSearchByTag != null) {

            look = new LooknFeelModel();
            look.setId(103);
            clearModel(look);
            parseImagesSection(look, jsonSearchByTag, DROP_ICON_KEY, 22);
            parseTitleSection(look, jsonSearchByTag);
            parseColorSection(look, jsonSearchByTag, BG_COLOR_KEY, 1);
            parseColorSection(look, jsonSearchByTag, FONT_COLOR_KEY, 2);
            dao.createOrUpdate(look);
        }

        // Fetch modules
        parseModules(jsonHomeScreen);
    }

    /**
     * This method handles parsing of the application section and saving its look'n'feel data into the database
     *
     *@param json JSONObject the application JSONObject to be parsed
     */
    private void fetchApplication(JSONObject json) throws JSONException {

        if (json == null) return;

        LooknFeelModel look;

        // Actions bar icons
        look = new LooknFeelModel();
        look.setId(104);
        clearModel(look);
        parseImagesSection(look, json, NAV_BAR_ICON_KEY, 22);
        parseColorSection(look, json, NAV_BAR_COLOR_KEY, 1);
        parseColorSection(look, json, CATEGORY_BAR_COLOR_KEY, 3);
        dao.createOrUpdate(look);

        // Fav button
        look = new LooknFeelModel();
        look.setId(105);
        clearModel(look);

        parseImagesSection(look, json, ADD_FAV_ICON_KEY, 22);
        parseImagesSection(look, json, REM_FAV_ICON_KEY, 23);
        parseColorSection(look, json, BTN_FAV_COLOR_KEY, 1);
        dao.createOrUpdate(look);

        // Share button
        look = new LooknFeelModel();
        look.setId(106);
        clearModel(look);

        parseImagesSection(look, json, SHARE_ICON_KEY, 22);
        parseColorSection(look, json, BTN_SHARE_COLOR_KEY, 1);
        dao.createOrUpdate(look);

        // Brochure button
        look = new LooknFeelModel();
        look.setId(110);
        clearModel(look);

        parseImagesSection(look, json, BROCHURE_ICON_KEY, 22);
        parseColorSection(look, json, BTN_BROCHURE_FONT_KEY, 2);
        parseColorSection(look, json, BTN_BROCHURE_BG_KEY, 1);
        dao.createOrUpdate(look);

        // Auction button
        look = new LooknFeelModel();
        look.setId(111);
        clearModel(look);

        parseImagesSection(look, json, AUCTION_ICON_KEY, 22);
        parseColorSection(look, json, BTN_AUCTION_FONT_KEY, 2);
        parseColorSection(look, json, BTN_AUCTION_BG_KEY, 1);
        dao.createOrUpdate(look);

        // Interactive Text
        look = new LooknFeelModel();
        look.setId(109);
        clearModel(look);

        parseColorSection(look, json, INTERACTIVE_TEXT_FONT_COLOR_KEY, 2);
        dao.createOrUpdate(look);

        // Modules details header image
        look = new LooknFeelModel();
        look.setId(108);
        clearModel(look);

        parseImagesSection(look, json, BG_DETAILS_PAGE_HEADER, 21);
        dao.createOrUpdate(look);

        // Application parameters
        look = new LooknFeelModel();
        look.setId(112);
        clearModel(look);

        parseParameter(look.getId(), json, SPONSOR_FEED_TURN_ON_ANIMATION_KEY, 1);
        parseParameter(look.getId(), json, SPONSOR_FEED_ANIMATION_INTERVAL_KEY, 2);
        parseParameter(look.getId(), json, SPONSOR_FEED_DISPLAYED_ITEMS_KEY, 3);
        // Button type used on the home screen
        parseParameter(look.getId(), json, HOME_BUTTON_TYPE_KEY, 4);
        dao.createOrUpdate(look);
    }

    /**
     * This method handles the parsing of twitter color themes and saving it into the database.
     *
     *@param jsonTwitterObj JSONObject the JSONobject to be parsed.
     */
    private void fetchTwitter(JSONObject jsonTwitterObj) {

        if (jsonTwitterObj == null) return;

        LooknFeelModel look = new LooknFeelModel();

        // Twitter color theme
        look.setId(107);
        clearModel(look);
        parseColorSection(look, jsonTwitterObj, CONTENT_COLOR_KEY, 4); // Tweet text
        parseColorSection(look, jsonTwitterObj, HASH_COLOR_KEY, 5); // hashtag
        parseColorSection(look, jsonTwitterObj, LINK_COLOR_KEY, 6);  // links
        parseColorSection(look, jsonTwitterObj, AUTHOR_COLOR_KEY, 8);// tweet author
        parseColorSection(look, jsonTwitterObj, ACCOUNT_COLOR_KEY, 9);// tweet account name
        parseColorSection(look, jsonTwitterObj, CREATE_DATE_COLOR_KEY, 7);// tweet creation date
        parseColorSection(look, jsonTwitterObj, SEPARATOR_COLOR_KEY, 3); // separator
        dao.createOrUpdate(look);
    }

    private void parseModules(JSONObject parent) throws JSONException {

        JSONObject jsonModules = parent.optJSONObject(MODULES_KEY);

        if (jsonModules == null) return;

        Iterator<String> keysIterator = jsonModules.keys();

        while (keysIterator.hasNext()) {

            String key = keysIterator.next();
            JSONObject jModule = jsonModules.optJSONObject(key);

            if (jModule == null) continue;

            int type = parseSectionInt(jModule, ACTION_TYPE_KEY);

            // Skip modules without an action type
            if (type == 0) continue;

            // Only accept known module types
            if ((type > 0) && !LooknFeelModel.TABLE.containsKey(type)) continue;

            LooknFeelModel model = new LooknFeelModel();
            int id = Integer.parseInt(LooknFeelModel.TABLE.get(type)[0]);
            model.setId(id);
            model.setType(401);
            model.setActionType(type);
            model.setEnabled(parseSectionBoolean(jModule, ENABLED_KEY));
            model.setIsPublic(parseSectionBoolean(jModule, PUBLIC_KEY));
            model.setVersion(parseSectionString(jModule, VERSION_KEY));
            model.setOrder(parseSectionInt(jModule, ORDER_KEY));
            parseTitleSection(model, jModule);
            clearModel(model);
            parseColorSection(model, jModule, BG_COLOR_KEY, 1);
            parseColorSection(model, jModule, FONT_COLOR_KEY, 2);
            parseImagesSection(model, jModule, IMAGE_KEY, 22);
            dao.createOrUpdate(model);
        }
    }

    /**
     * This method handles the parsing of a <b>JSONObject</b> representing json values.
     * This method returns a <b>boolean</b> true|false value.
     *
     *@param jParent JSONObject the parent <b>JSONObject</b> of the json object to be parsed.
     *@param keyName section name to be parsed
     */
    private boolean parseSectionBoolean(JSONObject jParent, String keyName) {

        boolean value = false;
        JSONObject jSection = jParent.optJSONObject(keyName);

        if (jSection != null) {

            JSONObject jIntern = jSection.optJSONObject(keyName);

            if (jIntern != null)
                value = jIntern.optBoolean("value", false);
        }

        return value;
    }

    /**
     * This method handles the parsing of a <b>JSONObject</b> representing json values.
     * This method returns a <b>string</b> value.
     *
     *@param jParent JSONObject the parent <b>JSONObject</b> of the json object to be parsed.
     *@param keyName section name to be parsed
     */
    private String parseSectionString(JSONObject jParent, String keyName) {

        String value = "";
        JSONObject jSection = jParent.optJSONObject(keyName);

        if (jSection != null) {

            JSONObject jIntern = jSection.optJSONObject(keyName);

            if (jIntern != null)
                value = jIntern.optString("value", "");
        }

        return value;
    }

    /**
     * This method handles the parsing of a <b>JSONObject</b> representing json values.
     * This method returns a <b>int</b> value.
     *
     *@param jParent JSONObject the parent <b>JSONObject</b> of the json object to be parsed.
     *@param keyName section name to be parsed
     */
    private int parseSectionInt(JSONObject jParent, String keyName) {

        int value = 0;
        JSONObject jSection = jParent.optJSONObject(keyName);

        if (jSection != null) {

            JSONObject jIntern = jSection.optJSONObject(keyName);

            if (jIntern != null)
                value = jIntern.optInt("value", 0);
        }

        return value;
    }

    /**
     * This method handles the parsing of a <b>JSONObject</b> getting it's language section object and saving it in the database.
     *
     *@param model the owner of the data model.
     *@param parent JSONObject is the Parent <b>JSONObject</b> of the json object to be parsed.
     */
    private void parseTitleSection(LooknFeelModel model, JSONObject parent) {

        JSONObject titleSection = parent.optJSONObject(TITLE_KEY);

        if (titleSection == null)
            return;

        int ownerId = model.getId();
        RuntimeExceptionDao<LooknFeelLocalization,Integer> locDao = dbHelper.getRuntimeExceptionDao(LooknFeelLocalization.class);
        locDao.delete(locDao.queryForEq("owner", ownerId));

        for (String lang : Global.availableLanguages) {

            String key = TITLE_KEY + "_" + lang;
            JSONObject lObject = titleSection.optJSONObject(key);

            if (lObject != null) {

                String title = lObject.optString("value");
                LooknFeelLocalization lfl = new LooknFeelLocalization();
                lfl.setOwnerId(ownerId);
                lfl.setLanguage(lang);
                lfl.setTitle(title);
                locDao.createOrUpdate(lfl);
            }
        }
    }

    /**
     * This method handles the clearing and deletion of all saved model's data, colors, images and parameters
     *
     *@param model the owner of the data model.
     */
    private void clearModel(LooknFeelModel model){

        clearColorsForModel(model.getId());
        clearImagesForModel(model.getId());
        clearParamsForModel(model.getId());
    }

    /**
     * This method handles the delete query for a given model's id in database.
     *
     *@param id the owner of the data model.
     */
    private void clearColorsForModel(int id) {

        final RuntimeExceptionDao<LooknFeelColor, Integer> colorTable = dbHelper.getRuntimeExceptionDao(LooknFeelColor.class);
        colorTable.delete(colorTable.queryForEq("owner", id));
    }

    /**
     * This method handles the delete query for a given model's id in database.
     *
     *@param id the owner of the data model.
     */
    private void clearImagesForModel(int id) {

        final RuntimeExceptionDao<LooknFeelImage, Integer> imageTable = dbHelper.getRuntimeExceptionDao(LooknFeelImage.class);
        imageTable.delete(imageTable.queryForEq("owner", id));
    }

    /**
     * This method handles the delete query for a given model's id in database.
     *
     *@param id the owner of the data model.
     */
    private void clearParamsForModel(int id) {

        final RuntimeExceptionDao<LooknFeelParameter, Integer> table = dbHelper.getRuntimeExceptionDao(LooknFeelParameter.class);
        table.delete(table.queryForEq("owner", id));
    }

    /**
     * This method handles the parsing of a <b>JSONObject</b> representing a model color object.
     * The parsed color object is saved into the data base.
     *
     *@param model the owner of the color.
     *@param parent JSONObject is the JSONObject to be parsed
     *@param colorKey the color name
     *@param type the type or alias of the color
     */
    private void parseColorSection(LooknFeelModel model, JSONObject parent, String colorKey, int type) {

        final RuntimeExceptionDao<LooknFeelColor, Integer> colorTable = dbHelper.getRuntimeExceptionDao(LooknFeelColor.class);
        JSONObject colorSection = parent.optJSONObject(colorKey);

        if (colorSection != null) {

            JSONObject jColor = colorSection.optJSONObject(colorKey);

            if (jColor == null) return;

            String colorString = jColor.optString("hexValue");
            LooknFeelColor color = new LooknFeelColor();
            color.setOwner(model.getId());
            color.setType(type);
            color.setColor(colorString);
            colorTable.createOrUpdate(color);
        }
    }

    /**
     * This method handles the parsing of a <b>JSONObject</b> representing a model image object.
     * The parsed image object is saved into the data base.
     *
     *@param model the <b>LooknFeelModel</b> owner of the image.
     *@param parent JSONObject is the JSONObject to be parsed
     *@param sectionName the image key
     *@param type <b>int</b> the image alias or type
     */
    private void parseImagesSection(LooknFeelModel model, JSONObject parent, String sectionName, int type) throws JSONException {

        if (parent == null) return;

        JSONObject iconsObject = parent.optJSONObject(sectionName);

        if (iconsObject != null) {

            final RuntimeExceptionDao<LooknFeelImage, Integer> imageTable = dbHelper.getRuntimeExceptionDao(LooknFeelImage.class);
            LooknFeelImage lfImage = new LooknFeelImage();
            lfImage.setOwner(model.getId());
            lfImage.setType(type);

            if (isInit) {

                for (LFUtils.Dpi dpi : LFUtils.Dpi.values()) {

                    JSONObject image = iconsObject.optJSONObject(sectionName + ANDROID_KEY + dpi.name().toLowerCase());
                    saveImage(lfImage, image, dpi);
                }
            }
            else {

                LFUtils.Dpi dpi = LFUtils.getScreenDpi(getContext());
                JSONObject image = iconsObject.optJSONObject(sectionName + ANDROID_KEY + dpi.name().toLowerCase());
                saveImage(lfImage, image, dpi);
            }

            imageTable.createOrUpdate(lfImage);
        }
    }

    /**
     * This method handles image saving.
     * The given <b>JSONObject</b> represents the image data.
     *
     *@param model the owner of the image.
     *@param jsonImage JSONObject is the JSONObject to be parsed.
     *@param dpi <b>LFUtils.Dpi</b> allowing the image object to be saved in the correct folder
     */
    private void saveImage(LooknFeelImage model, JSONObject jsonImage, LFUtils.Dpi dpi) throws JSONException {

        if (jsonImage == null) return;

        int imageId = jsonImage.getInt("logoId");
        String imageUrl = jsonImage.optString("imageUrl");

        ImageModel image = new ImageModel();
        image.setId(imageId);
        image.setUrl(imageUrl);

        try {

            File imageFile = ImageUtils.getDecorFile(imageId);

            if (isInit || !imageFile.exists()) {

                Network.downloadImage(imageFile, new NetworkRequest(imageUrl));
            }

            model.setImage(imageId, dpi);
            imageDAO.createOrUpdate(image);
        }
        catch (Exception e) {

            e.printStackTrace();
            imageMissing = true;
        }
    }

    /**
     * This method handles the parsing back-end parameters
     *
     *@param owner the owner id
     *@param parent JSONObject is the Parent <b>JSONObject</b> of the json object to be parsed.
     *@param parameterKey the parameter name to be parsed.
     *@param type the parameter type
     */
    private void parseParameter(int owner, JSONObject parent, String parameterKey, int type) {

        final RuntimeExceptionDao<LooknFeelParameter, Integer> parameterTable = dbHelper.getRuntimeExceptionDao(LooknFeelParameter.class);
        JSONObject section = parent.optJSONObject(parameterKey);

        if (section != null) {

            JSONObject object = section.optJSONObject(parameterKey);

            if (object == null) return;

            String value = object.optString("value");
            LooknFeelParameter parameter = new LooknFeelParameter();
            parameter.setOwner(owner);
            parameter.setType(type);
            parameter.setParameter(value);

            parameterTable.createOrUpdate(parameter);
        }
    }
}
