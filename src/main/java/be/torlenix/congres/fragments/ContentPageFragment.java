/*
 * Shows one content page, read from the local SQLite database by its id. It covers the title,
 * image, HTML description, detail rows (location, phone, address, website), social icons, a
 * more-info button, an optional embedded YouTube player and a sticky share bar. The host calls
 * setData before attaching the fragment. onActivityCreated finds the containers and starts
 * InitDataTask: its background step initData copies model values into fields, and its post-execute
 * step clears both containers and rebuilds them through setData. One shared click listener
 * dispatches on view id to ActivityUnits or to the share and web view activities. The video part
 * swaps a preview image and start button for a child player fragment and tracks fullscreen state
 * for the host's back handling.
 */
package be.torlenix.congres.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.ShareActivity;
import be.torlenix.congres.activities.WebViewActivity;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ActivityUnits;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.DetailsWebView;
import be.torlenix.congres.widgets.DrawableAlignedButton;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ContentPageFragment extends BaseFragment {

    /**
     * Set through setData; together with shareEnabled it decides whether the share bar is added to
     * the sticky container.
     */
    private boolean showStickyButtons;
    /**
     * Read from the "sharingEnabled" config value in initData, on the background thread.
     */
    private boolean shareEnabled;

    /**
     * Reads fields such as email, phone, title and model that initData fills, so it only does
     * useful work after a page has been loaded. Each case matches the id given to the view that
     * sends the click.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.email:
                    ActivityUnits.writeEmail(getActivity(), email);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(getActivity(), twitter);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(getActivity(), linkedIn);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(getActivity(), facebook);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(getActivity(), phone);
                    break;
                case R.id.address:
                    // The address row gets this listener even without coordinates; the map then
                    // opens only when the stored latitude and longitude pass the validity check,
                    // and otherwise the click does nothing.
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()))
                        ActivityUnits.goToMap(getActivity(), model.getLatitude(), model.getLongitude(), title);
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), webSite);
                    break;
                case R.id.share:
                    // Bundles the page title, HTML content, website (with the scheme already
                    // stripped in initData) and image, then adds the contact details and the
                    // more-info URL as the PDF URL.
                    ObjectToShare object = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    object.setEmail(email);
                    object.setPhone(phone);
                    object.setAddress(address);
                    object.setPdfUrl(moreInfoUrl);
                    // Started from the host activity, so any result is delivered to the activity's
                    // onActivityResult rather than to this fragment.
                    getActivity().startActivityForResult(
                            new Intent(getActivity(), ShareActivity.class).putExtra("message_object", object).putExtra("quickshare", true), 0);
                    break;
                case R.id.more_info:
                    getActivity().startActivityForResult(new Intent(getActivity(), WebViewActivity.class).putExtra("url", moreInfoUrl).putExtra("title", title), 0);
                    break;
                case R.id.locations:
                    // Only reachable when the location is not fictive, because setData gives that
                    // row no listener otherwise. The row exists only when getFloor returned a
                    // title, which requires a non-null location.
                    ActivityUnits.openFloorMapActivity(getActivity(), model.getLocation().getId());
                    break;
                case R.id.cancel:
                    // Delegates to the host activity's back handling.
                    activity.onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the more-information button in code. Its icon, text colour and background come from
     * look-and-feel rows for block key "110". The helper is released in finally even if a query
     * throws; in that case the exception propagates and the button is never added to
     * itemsContainer.
     */
    private void createMoreInfo() {
        String partBlock = String.valueOf(110);
        Button buttonMoreInfo = new DrawableAlignedButton(getActivity());
        SQLiteDataHelper helper = getHelperInternal();
        try {
            // The icon resource is looked up by block key, a fixed image index and the screen dpi,
            // so the image matches the device density.
            int drawableLink = helper.getPreparedQueries().getLooknFeelImage(partBlock, 22, LFUtils.getScreenDpi(getActivity()));
            Drawable d = LFUtils.getDrawableForImage(getActivity(), drawableLink);
            buttonMoreInfo.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            buttonMoreInfo.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 8));
            buttonMoreInfo.setText(getString(R.string.more_information));
            buttonMoreInfo.setTextColor(LFUtils.getFontColor(helper, partBlock));
            buttonMoreInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(buttonMoreInfo, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(partBlock, 1)));
            // This id routes clicks to the WebViewActivity branch of onClickListener, which opens
            // moreInfoUrl.
            buttonMoreInfo.setId(R.id.more_info);
            buttonMoreInfo.setOnClickListener(onClickListener);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        itemsContainer.addView(buttonMoreInfo);
    }

    /**
     * Creates view with text and icon
     *
     * @param itemText          string that would be displayed
     * @param id                id of view
     * @param colored           color text and icon with the interactive color
     * @param imageResource     image of icon
     * @param onClickListener   click listener that will be set on view
     * @param shouldAddDivider  need to add divider or not
     */
    private void initDetailsButton(String itemText, int id, boolean colored, int imageResource, View.OnClickListener onClickListener, boolean shouldAddDivider) {
        // Rows with null or empty text are skipped entirely, with no view and no divider. This
        // lets setData call this for every field without checking each one first.
        if (!TextUtils.isEmpty(itemText)) {
            ViewGroup vLayout = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) vLayout.findViewById(R.id.icon)).setImageResource(imageResource);
            TextView vTextView = (TextView) vLayout.findViewById(R.id.text);
            vTextView.setText(itemText);
            // Passing View.NO_ID keeps the id from the inflated layout; any other id is what
            // onClickListener switches on.
            if (id != View.NO_ID)
                vTextView.setId(id);
            if (onClickListener != null)
                vTextView.setOnClickListener(onClickListener);
            // The interactive colour marks rows that react to clicks; the other rows use the
            // neutral details colour.
            if (colored) {
                vTextView.setTextColor(interactiveColor);
                vTextView.setLinkTextColor(interactiveColor);
            } else
                vTextView.setTextColor(getResources().getColor(R.color.details_button_color));
            Drawable icon = ((ImageView) vLayout.findViewById(R.id.icon)).getDrawable();
            // mutate() gives this icon its own drawable state, so tinting one row does not also
            // tint other drawables loaded from the same resource.
            DrawableCompat.setTint(icon.mutate(), colored ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(vLayout);
            // Uses the plain divider without shadow, which separates consecutive rows within one
            // section.
            if (shouldAddDivider)
                addDivider(false);
        }
    }


    /**
     * Builds one horizontal row of icons, one for each network that has a value, in the order
     * email, LinkedIn, Twitter, Facebook. setData calls this only when at least one of the four is
     * non-empty, so the row is never empty.
     */
    private void createSocials() {
        LinearLayout vLayout = new LinearLayout(getActivity());
        vLayout.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        vLayout.setBackgroundColor(getResources().getColor(R.color.white));

        if (isVisible(email))
            vLayout.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        if (isVisible(linkedIn))
            vLayout.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        if (isVisible(twitter))
            vLayout.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        if (isVisible(facebook))
            vLayout.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));

        itemsContainer.addView(vLayout);
    }

    /**
     * The id must match a case in onClickListener; that case opens the mail client or the matching
     * profile URL.
     */
    private ImageView createSocial(int id, int imageResource) {
        ImageView vImage = new ImageView(getActivity());
        vImage.setId(id);
        vImage.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        vImage.setImageResource(imageResource);
        vImage.setOnClickListener(onClickListener);
        return vImage;
    }

    /**
     * Callers pass true for the shadowed divider between sections and false for the plain one
     * between rows.
     */
    private void addDivider(boolean withShadow) {
        itemsContainer.addView(inflater.inflate(withShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }


    /**
     * Read from look-and-feel in initData; it colours clickable rows and is passed to the
     * description web view.
     */
    private int interactiveColor;
    /**
     * Primary key of the page, set by setData and restored from saved state in onActivityCreated.
     */
    private int id;
    private ContentPageModel model;
    private TextView titleView;
    private TextView emptyView;
    /**
     * Trimmed and cleaned number, used both as row text and for dialing.
     */
    private String phone;
    private String webSite;
    private String address;
    private String email;
    private String twitter;
    private String linkedIn;
    private String facebook;
    private String title;
    private String fullInfo;
    private DetailsWebView fullDescriptionWebView;
    private InitDataTask mInitDataTask;
    private ImageView image;
    /**
     * True when the page's image id equals the configured default image id; setData then hides the
     * image view instead of loading it.
     */
    private boolean isDefaultImage;
    /**
     * Title of the page's location, or null when getFloor rules the location out, which hides the
     * row.
     */
    private String locations;
    private String moreInfoUrl;
    /**
     * Half the base margin in pixels, used as padding for the social row and its icons.
     */
    private int baseMarginHalf;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private ViewGroup scrollContainer;
    private LayoutInflater inflater;
    private View view;
    /**
     * Only when true is the title shown in titleView.
     */
    private boolean defaultContentPage;
    private boolean showCancelButton;

    private String youtube;
    /**
     * Raw link kept so the player's initialization listener can parse it again.
     */
    private String mTubeLink;
    /**
     * Updated by the player's fullscreen listener and by onBackPressed; the host reads it through
     * getTubeFullScreen.
     */
    private boolean tubeFullScreen;
    private YouTubePlayerSupportFragment youTubePlayerFragmentSet;
    /**
     * Non-null only while a player is showing; the start button checks it so a second player
     * fragment is not created.
     */
    private YouTubePlayer tubePlayer;
    private ImageView youtubePreview;
    private View youtubeStartButton;
    private ScrollView vMainScroll;


    /**
     * Stores the arguments in fields and returns this for chaining. Only id is written to the
     * saved state, so the boolean flags are held only by this instance.
     */
    public ContentPageFragment setData(int id, String actionBarTitle, boolean defaultContentPage, boolean showStickyButtons, boolean showCancelButton) {
        this.id = id;
        this.defaultContentPage = defaultContentPage;
        this.showStickyButtons = showStickyButtons;
        this.showCancelButton = showCancelButton;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is kept in a field because views are looked up later in onActivityCreated and
        // in asynchronous callbacks.
        view = inflater.inflate(R.layout.tourist_details, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored id replaces the one that setData stored.
        if (savedInstanceState != null)
            id = savedInstanceState.getInt("id");
        itemsContainer = (ViewGroup) view.findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) view.findViewById(R.id.sticky_container);
        scrollContainer = (ViewGroup) view.findViewById(R.id.scroll);
        titleView = (TextView) view.findViewById(R.id.title);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        image = (ImageView) view.findViewById(R.id.image);
        // Reused for detail rows, dividers and the YouTube layout.
        inflater = LayoutInflater.from(getActivity());
        // The cancel button is wired and made visible only when setData asked for it.
        if (showCancelButton) {
            View vCancel = view.findViewById(R.id.cancel);
            vCancel.setOnClickListener(onClickListener);
            vCancel.setVisibility(View.VISIBLE);
        }
        // The database reads run off the UI thread; views are built only when the task posts its
        // result.
        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }


    /**
     * doInBackground reads the database through initData; onPostExecute runs on the UI thread and
     * shows either the content or the empty view.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Set at each start; onBackPressed clears it so that a task finishing afterwards
            // toggles visibility but no longer rebuilds the content.
            initDataRun = true;
            return initData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            itemsContainer.setVisibility(result ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.empty_view).setVisibility(!result ? View.VISIBLE : View.GONE);
            if (initDataRun) {
                // Clearing both containers first keeps repeated loads from update() from stacking
                // duplicate rows.
                itemsContainer.removeAllViews();
                stickyContainer.removeAllViews();
                if (result)
                    setData();
                scrollContainer.setVisibility(result ? View.VISIBLE : View.GONE);
                emptyView.setVisibility(!result ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Returns false when no row has the id, and leaves any values from an earlier load unchanged.
     * Otherwise it copies the first matching row's values into fields and returns true. The helper
     * is released in finally even when a read throws. For example, an id with no row yields false,
     * and onPostExecute then shows the empty view.
     */
    private boolean initData() {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
            List<ContentPageModel> contentPageModels = helper.getContentPagesDAO().queryForEq("_id", id);
            boolean hasResult = contentPageModels != null && !contentPageModels.isEmpty();
            if (!hasResult) return false;
            model = contentPageModels.get(0);

            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveColor = LFUtils.getInteractiveColor(helper);
            // Trimmed before cleaning, so surrounding spaces do not reach the dial action.
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            // The pattern matches anywhere in the string, not only at the start; a value made of a
            // scheme and a host becomes just the host.
            webSite = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            email = model.getEmail();
            twitter = model.getTwitter();
            linkedIn = model.getLinkedIn();
            facebook = model.getFacebook();
            fullInfo = model.getContent();
            title = model.getTitle();
            locations = getFloor();
            youtube = model.getYoutube();
            moreInfoUrl = model.getPdfUrl();
            // Compares the configured default image id with this page's image id.
            isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultContentPageId") == model.getImageId();
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
        return true;
    }

    /**
     * Rows are appended in the order the page shows them: image, description, detail rows,
     * socials, more info, then video. The share bar goes to the separate sticky container.
     */
    private void setData() {

        if (isVisible(title) && defaultContentPage) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // The default image is hidden rather than shown; any other image id is loaded
        // asynchronously into the image view.
        if (isDefaultImage)
            image.setVisibility(View.GONE);
        else
            AsyncImageLoader.displayImage(image, model.getImageId());

        if (isVisible(fullInfo))
            initWebView();

        // One shadowed divider opens the detail section when any of its four rows will appear.
        if (isVisible(locations) ||
                isVisible(webSite) ||
                isVisible(phone) ||
                isVisible(address))
            addDivider(true);

        boolean fictiveLocation = model.getLocation() != null && model.getLocation().isFictive();

        // Each row adds a plain divider only when a later row will be shown. For example, with
        // phone and website set and address empty, the phone row adds a divider because the
        // website is visible, the address row is skipped, and the website row adds none.
        initDetailsButton(locations, R.id.locations, !fictiveLocation, R.drawable.map, !fictiveLocation ? onClickListener : null, isVisible(phone) || isVisible(address) || isVisible(webSite));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener, isVisible(address) || isVisible(webSite));
        // The address row is coloured only when the coordinates are valid, matching the case in
        // which a click opens the map.
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()), R.drawable.address, onClickListener, isVisible(webSite));
        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, false);

        if (isVisible(email) ||
                isVisible(linkedIn) ||
                isVisible(twitter) ||
                isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        if (isVisible(moreInfoUrl)) {
            addDivider(true);
            createMoreInfo();
        }

        if (isVisible(youtube)) {
            addDivider(true);
            // The layout must be added before instantiateYoutube, which finds its views through
            // view.findViewById.
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // The shadowed divider goes into itemsContainer, while the share bar itself goes into
        // stickyContainer.
        if (showStickyButtons && shareEnabled) {
            addDivider(true);
            createShareView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the page id survives recreation; the content is loaded again from the database.
        outState.putInt("id", id);
        super.onSaveInstanceState(outState);
    }

    /**
     * One full-width, weighted share button on a background colour from look-and-feel block "106".
     * The helper is released in finally before the bar is added to the sticky container.
     */
    private void createShareView() {
        LinearLayout vLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        vLayout.addView(ViewUtils.createShareButton(getActivity(), onClickListener), params);
        SQLiteDataHelper helper = getHelperInternal();
        try {
            vLayout.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(vLayout);
    }

    /**
     * @param itemText text to check
     * @return true if the text is not empty
     */
    private boolean isVisible(String itemText) {
        // Treats both null and the empty string as hidden.
        return !TextUtils.isEmpty(itemText);
    }

    private String getFloor() {
        // Returns the location's title, not its floor, and only when a location exists, has a
        // floor and is marked visible.
        return model.getLocation() != null && model.getLocation().getFloor() != null && model.getLocation().isVisible() ? model.getLocation().getTitle() : null;
    }

    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) view.findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // Points the base URL at the external storage directory so that relative references in the
        // HTML resolve against it. The parent container is made visible first, which shows the
        // description block.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    private boolean initDataRun;

    /**
     * Reloads the page by starting a new InitDataTask, as onActivityCreated does; onPostExecute
     * clears the containers before rebuilding.
     */
    public void update() {
        mInitDataTask = null;
        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }

    /* YOUTUBE STUFF */


    private boolean hideTubePlayerAtTheEnd;

    /**
     * Set when the video ends in fullscreen, so the fullscreen listener hides the player after
     * leaving fullscreen; cleared whenever a video starts.
     */
    private boolean hidePlayerAfterReturnFromFullscreen;

    /**
     * Lets the host see whether a back press should first take the player out of fullscreen.
     */
    public boolean getTubeFullScreen() {
        return tubeFullScreen;
    }

    /**
     * In fullscreen, pauses and leaves fullscreen. Otherwise, if a load task exists, clears
     * initDataRun so a pending onPostExecute skips rebuilding the content.
     */
    public void onBackPressed() {
        if (tubeFullScreen) {
            tubePlayer.pause();
            tubePlayer.setFullscreen(false);
            tubeFullScreen = false;
        } else if (mInitDataTask != null) {
            initDataRun = false;
        }
    }

    /**
     * Prefers the "v" query parameter. Otherwise it takes the last "/"-separated piece of the
     * whole string, so a trailing query stays attached: "…/abc?t=5" yields "abc?t=5", and callers
     * cut at '?'. Because split drops trailing empty strings, a link ending in "/" yields the
     * segment before it.
     */
    private String getYouTubeId(Uri url) {
        String link = url.getQueryParameter("v");
        if (link != null) {
            return link;
        }
        String[] pathSegments = url.toString().split("/");
        link = pathSegments[pathSegments.length - 1];
        return link;
    }

    public void hideYoutubePlayer() {
        // Acts only when a player and all its views exist. It removes the child fragment, restores
        // the start button and preview, and clears tubePlayer so the start button can create a new
        // player.
        if (tubePlayer != null && youTubePlayerFragmentSet != null && youtubeStartButton != null && youtubePreview != null) {
            getChildFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
            ((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
            youtubePreview.setVisibility(View.VISIBLE);
            tubePlayer = null;
        }
    }

    public void instantiateYoutube(String link) {

        // setData calls this only for a non-empty link.
        if (TextUtils.isEmpty(link)) {
            throw new IllegalArgumentException("Youtube link can not be empty");
        } else {
            mTubeLink = link;
        }
        String id = getYouTubeId(Uri.parse(mTubeLink));
        int index = id.indexOf('?');

        youtubePreview = (ImageView) view.findViewById(R.id.youtube_preview);
        // The thumbnail is requested for the video id, with any query text after '?' removed.
        ImageLoader.getInstance().displayImage(String.format("http://img.youtube.com/vi/%s/maxresdefault.jpg",
                (index >= 0) ? id.substring(0, index) : id), youtubePreview);

        int margin = (int) getResources().getDimension(R.dimen.youtube_margin);
        // The player frame uses the window width minus a margin on each side, and its height is a
        // fixed ratio of that width. For a 1080-pixel window and a 32-pixel margin, the width is
        // 1016 and the height is (int) 571.06, which is 571.
        int youtubeWidth = (int) (ImageUtils.getXWindowSize(getActivity()) - margin * 2);
        int youtubeHeight = (int) (0.5620689655172414 * youtubeWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(youtubeWidth, youtubeHeight);
        params.setMargins(margin, margin, margin, margin);

        ViewGroup vYtContainer = (ViewGroup) view.findViewById(R.id.youtube_frame_container);
        vYtContainer.setLayoutParams(params);
        vYtContainer.setVisibility(View.VISIBLE);
        ((GradientDrawable) view.findViewById(R.id.youtube_start_background).getBackground()).setColor(activity.getActionBarBgColor());

        youtubeStartButton = view.findViewById(R.id.youtube_start);
        ((View) youtubeStartButton.getParent()).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        youtubeStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tubePlayer == null) {
                    ((View) youtubeStartButton.getParent()).setVisibility(View.GONE);
                    youtubePreview.setVisibility(View.GONE);
                    youTubePlayerFragmentSet = new YouTubePlayerSupportFragment();
                    youTubePlayerFragmentSet.initialize(getString(R.string.api_key), onInitializedListener);
                    // The player fragment replaces the contents of the frame container; it was
                    // initialized with the API key from resources.
                    getChildFragmentManager().beginTransaction().replace(R.id.youtube_frame_container, youTubePlayerFragmentSet).commit();
                }
            }
        });
    }

    private YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {

            // The scroll view is looked up lazily, on first use.
            if (vMainScroll == null)
                vMainScroll = (ScrollView) view.findViewById(R.id.scroll);

            // A restored player keeps its earlier state, so listeners and the video are set up
            // only for a fresh player.
            if (!wasRestored) {
                tubePlayer = youTubePlayer;
                tubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean isFullscreen) {
                        tubeFullScreen = isFullscreen;
                        if (!tubeFullScreen) {
                            // After leaving fullscreen, waits for the next layout pass before
                            // scrolling to the bottom of the content. The listener then removes
                            // itself so the scroll happens only once.
                            vMainScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    vMainScroll.fullScroll(View.FOCUS_DOWN);
                                    vMainScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                            if (hidePlayerAfterReturnFromFullscreen)
                                hideYoutubePlayer();
                        }
                    }
                });
                tubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onLoaded(String s) {
                    }

                    @Override
                    public void onAdStarted() {

                    }

                    @Override
                    public void onVideoStarted() {
                        hidePlayerAfterReturnFromFullscreen = false;
                    }

                    @Override
                    public void onVideoEnded() {
                        // Hides the player at the end only when the link asked for it. In
                        // fullscreen it first leaves fullscreen and defers the hide to the
                        // fullscreen listener through hidePlayerAfterReturnFromFullscreen.
                        if (hideTubePlayerAtTheEnd) {
                            if (!tubeFullScreen)
                                hideYoutubePlayer();
                            else {
                                tubePlayer.setFullscreen(false);
                                hidePlayerAfterReturnFromFullscreen = true;
                            }
                        }
                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason errorReason) {

                    }
                });
                tubePlayer.setFullscreenControlFlags(2);
                String id = getYouTubeId(Uri.parse(mTubeLink));
                int index = id.indexOf('?');
                // True when rel=0 appears either in text left after the id or as a real query
                // parameter. For example, a path-style link ending "/abc?rel=0" gives the id
                // "abc?rel=0": index is 3 and the text contains "rel=0", so the flag is set and
                // "abc" is loaded.
                hideTubePlayerAtTheEnd = (index >= 0 && id.toLowerCase().contains("rel=0"))
                        || "0".equals(Uri.parse(mTubeLink).getQueryParameter("rel"));
                tubePlayer.loadVideo((index >= 0) ? id.substring(0, index) : id);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            // Removes the failed fragment and restores the preview and start button. tubePlayer
            // stays null, so a later tap tries again.
            getChildFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
            ((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
            youtubePreview.setVisibility(View.VISIBLE);
        }
    };


}
