/*
 * Shares one ObjectToShare, taken from the launching Intent, by email, Twitter, LinkedIn, Facebook
 * or WhatsApp. onCreate sends an email at once for a quick share, goes straight to Twitter for a
 * re-tweet, or else builds a ShareDialog whose choices come back through the select methods. For
 * image shares, the chosen network is stored in the social field first. PrepareImageToShareTask
 * may then produce a Uri, and shareImage switches on social to run the network's routine. The
 * Twitter and Facebook models receive the WebView, the Handler and this activity as
 * ShareCallbackInterface. Most paths end by finishing the activity, several only after a
 * two-second delay.
 */
package be.torlenix.congres.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.sharing.FacebookModel;
import be.torlenix.congres.sharing.LinkedInLoginActivity;
import be.torlenix.congres.sharing.ObjectToShare;
import be.torlenix.congres.sharing.ShareCallbackInterface;
import be.torlenix.congres.sharing.ShareModel;
import be.torlenix.congres.sharing.TwitterModel;
import be.torlenix.congres.tasks.PrepareImageToShareTask;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;
import be.torlenix.congres.widgets.dialogs.ShareDialog;

import com.facebook.FacebookSdk;
import com.facebook.share.internal.ShareFeedContent;

import java.util.ArrayList;

/**
 * Hosts the share flow for a single object and acts as both the callback target of the share
 * models and the listener of the share dialog.
 */
public class ShareActivity extends BaseActivity
        implements ShareCallbackInterface, ShareDialog.SelectListener {
    /**
     * Intent extra holding one of the SHARE_* codes; code compares it with SHARE_NOVELTY,
     * SHARE_SPONSOR and SHARE_SCHEDULES, reading -1 when it is absent.
     */
    public static final String MODE = "mode";
    /**
     * Integer extra passed unchanged as the last argument of TwitterModel, -1 when absent.
     */
    public static final String TWITTER_MODE = "twitter_mode";
    /**
     * Only the presence of this extra is checked; it makes onCreate skip the dialog and call
     * twitter() directly.
     */
    public static final String RE_TWEET = "reTweet";
    /**
     * Only its presence matters; it sets shareImage, which switches every network to the image
     * path.
     */
    public static final String ARG_SHARE_IMAGE = "share_image";
    public static final String QUICK_SHARE = "quickshare";
    /**
     * Request code for the email intents; onActivityResult finishes the activity when it comes
     * back.
     */
    private final int SHARE_EMAIL = 100;
    public static final int SHARE_SPONSOR = 101;
    public static final int SHARE_NOVELTY = 102;
    public static final int SHARE_SCHEDULES = 103;
    public static final String ARG_SHARE_EVENT = "share_event";

    /**
     * Used both to test whether WhatsApp is installed and to target the WhatsApp share intent.
     */
    public static final String WHATS_APP_PACKAGE = "com.whatsapp";

    /**
     * Created only on the non-quick path in onCreate, so it stays null after a quick share.
     */
    private WebView webView;
    private ObjectToShare data;
    private Handler handler;
    private boolean shareImage;
    /**
     * Shared state between the image task and shareImage: social must be set before the task
     * starts so the result goes to the right network.
     */
    private PrepareImageToShareTask prepareImageToShare;
    private Social social;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every share path reads data, so the launching Intent must carry the object under
        // "message_object".
        data = (ObjectToShare) getIntent().getExtras().getSerializable("message_object");
        shareImage = getIntent().hasExtra(ARG_SHARE_IMAGE);
        // Quick share skips the WebView and Handler setup entirely and closes right after handing
        // off to email().
        if(getIntent().hasExtra(QUICK_SHARE)) {
            email();
            finish();
        } else {
            handler = new Handler();
            webView = new WebView(this);
            WebSettings webSettings = webView.getSettings();
            // The WebView runs scripts but keeps no cache, form data or passwords between uses.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSavePassword(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCacheEnabled(false);
            webSettings.setSaveFormData(false);

            webView.requestFocus(View.FOCUS_DOWN);
            // On each down or up event the view takes focus if it lacks it. Returning false leaves
            // the event for the WebView's own handling.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            if (getIntent().hasExtra(RE_TWEET))
                twitter();
            else {
                // The dialog mode depends on the image flag and installed apps: an image share
                // with WhatsApp present gives SHOW_FACEBOOK_AND_WHATS_APP, without it
                // SHOW_FACEBOOK, and a text share keeps DEFAULT.
                ShareDialog.Mode mode = ShareDialog.Mode.DEFAULT;
                if (shareImage) {
                    if (ViewUtils.isPackageInstalled(WHATS_APP_PACKAGE, this))
                        mode = ShareDialog.Mode.SHOW_FACEBOOK_AND_WHATS_APP;
                    else
                        mode = ShareDialog.Mode.SHOW_FACEBOOK;
                }
                // The dialog receives this activity, which implements ShareDialog.SelectListener,
                // so its choices arrive in selectEmail, selectTwitter and the others.
                new ShareDialog(this, R.style.ShareDialog, mode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so the activity closes whether the email was sent or
        // cancelled; other request codes are ignored.
        if(requestCode == SHARE_EMAIL)
            finish();
    }

    /**
     * Image shares go through the image task and end in shareImageViaEmail; text shares build an
     * HTML message and start an email intent for a result.
     */
    private void email() {
        if(shareImage) {
            social = Social.EMAIL;
            startPrepareImageToShareTask();
        } else {
            String message;
            if(getIntent().hasExtra(ARG_SHARE_EVENT))
                message = getEventEmailMessage();
            else
                message = getDefaultEmailMessage();
            // In novelty mode the message built above is replaced by the full info plus an
            // optional PDF line, and it is sent as plain text with ACTION_SEND, so any app
            // accepting text can take it.
            if(getIntent().getIntExtra(MODE, -1) == SHARE_NOVELTY) {
                message = data.getFullInfo();
                if(!TextUtils.isEmpty(data.getPdfUrl()))
                    message = message + "\n" + getString(R.string.share_download_pdf, data.getTitle(), data.getPdfUrl());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, "");
                intent.putExtra(Intent.EXTRA_SUBJECT, !TextUtils.isEmpty(data.getTitle()) ? data.getTitle() : "");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivityForResult(intent, SHARE_EMAIL);
            } else {
                // Other modes use ACTION_SENDTO with a mailto URI. The HTML message goes through
                // Html.fromHtml to plain text, and Uri.encode keeps spaces but encodes the rest,
                // so a title "A&B" becomes "A%26B".
                startActivityForResult(
                        new Intent(Intent.ACTION_SENDTO)
                                .setData(Uri.parse(
                                        String.format("mailto:%s?subject=%s &body=%s",
                                                Uri.encode(""),
                                                Uri.encode(!TextUtils.isEmpty(data.getTitle()) ? data.getTitle() : ""),
                                                Uri.encode(Html.fromHtml(message).toString(), " ")))), SHARE_EMAIL);
            }
        }
    }

    /**
     * Builds the HTML body from the object's fields in a fixed order, each non-empty one as its
     * own paragraph, optionally prefixed with a label string.
     */
    private String getDefaultEmailMessage() {
        StringBuilder message = new StringBuilder();
        addDataToMessageWithDescription(message, data.getLocation(), getString(R.string.mb_user_location));
        addDataToMessageWithDescription(message, data.getContactPerson(), getString(R.string.key_contact_person));
        addDataToMessage(message, data.getDate());
        addDataToMessage(message, data.getTime());
        addDataToMessageWithDescription(message, data.getPrice(), getString(R.string.key_price));
        String description = data.getFullInfo();
        // The full description is preferred; the brief info is used only in sponsor mode when
        // there is no full description. Ampersands are removed from either before it is appended.
        if (!TextUtils.isEmpty(description))
            message.append("<p>")
                    .append(description.replaceAll("&", ""))
                    .append("</p>")
                    .append("<br>");
        else if (getIntent().getIntExtra(MODE, -1) == SHARE_SPONSOR
                && !TextUtils.isEmpty(data.getBriefInfo()))
            message.append("<p>")
                    .append(data.getBriefInfo().replaceAll("&", ""))
                    .append("</p>")
                    .append("<br>");
        addDataToMessageWithDescription(message, data.getLinkUrl(), getString(R.string.key_website));
        addDataToMessageWithDescription(message, data.getWebSite2(), getString(R.string.key_website));
        addDataToMessageWithDescription(message, data.getWebSite3(), getString(R.string.key_website));
        addDataToMessageWithDescription(message, data.getEmail(), getString(R.string.key_email));
        addDataToMessageWithDescription(message, data.getPhone(), getString(R.string.key_phone));
        addDataToMessageWithDescription(message, data.getAddress(), getString(R.string.key_address));
        // Schedule mode lists every PDF row returned for the Intent's "id" extra (-1 if missing)
        // as a download line; other modes add the single PDF URL instead.
        if(getIntent().getIntExtra(MODE, -1) == SHARE_SCHEDULES) {
            int id = getIntent().getIntExtra("id", -1);
            String[] COLUMNS = new String[]{"_id", "title", "pdfLink"};
            Cursor cursor = null;
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                cursor = dbHelper.getPreparedQueries().getPdfs(id, 1, COLUMNS);
                // An empty cursor adds nothing; otherwise each row supplies a title and link for
                // the share_download_pdf string.
                if (cursor.moveToFirst())
                    do {
                        addDataToMessage(

                                message, getString(R.string.share_download_pdf,

                                        cursor.getString(cursor.getColumnIndex("title")),

                                        cursor.getString(cursor.getColumnIndex("pdfLink")))
                        );

                    }
                    while (cursor.moveToNext());
            } finally {
                // Runs even if the query throws, so the cursor is closed and the helper released
                // on every path.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (dbHelper != null)
                    releaseHelperInternal();
            }
        } else
            addDataToMessage(message, data.getPdfUrl());
        addDataToMessageWithDescription(message, data.getLinkedId(), getString(R.string.key_linkedin));
        addDataToMessageWithDescription(message, data.getTwitter(), getString(R.string.key_twitter));
        addDataToMessageWithDescription(message, data.getFacebook(), getString(R.string.key_facebook));

        return message.toString();
    }

    /**
     * Event variant: the description comes first with ampersands stripped, then date but no time,
     * and only the first website field.
     */
    private String getEventEmailMessage() {

        StringBuilder message = new StringBuilder();
        addDataToMessage(message, data.getFullInfo().replaceAll("&", ""));
        addDataToMessageWithDescription(message, data.getLocation(), getString(R.string.mb_user_location));
        addDataToMessageWithDescription(message, data.getContactPerson(), getString(R.string.key_contact_person));
        addDataToMessage(message, data.getDate());
        addDataToMessageWithDescription(message, data.getPrice(), getString(R.string.key_price));
        addDataToMessageWithDescription(message, data.getLinkUrl(), getString(R.string.key_website));
        addDataToMessageWithDescription(message, data.getEmail(), getString(R.string.key_email));
        addDataToMessageWithDescription(message, data.getPhone(), getString(R.string.key_phone));
        addDataToMessageWithDescription(message, data.getAddress(), getString(R.string.key_address));
        addDataToMessage(message, data.getPdfUrl());
        addDataToMessageWithDescription(message, data.getLinkedId(), getString(R.string.key_linkedin));
        addDataToMessageWithDescription(message, data.getTwitter(), getString(R.string.key_twitter));
        addDataToMessageWithDescription(message, data.getFacebook(), getString(R.string.key_facebook));
        return message.toString();
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so missing fields add nothing.
     */
    private void addDataToMessage(StringBuilder message, String data) {
        if (!TextUtils.isEmpty(data))
            message.append("<p>").append(data).append("</p>");
    }

    /**
     * Label and value are joined by one space, e.g. label "X" and value "10" give "<p>X 10</p>".
     */
    private void addDataToMessageWithDescription(StringBuilder message, String data, String description) {
        if (!TextUtils.isEmpty(data))
            message.append("<p>").append(String.format("%s %s", description, data)).append("</p>");
    }

    /**
     * Without network, a message is shown and the activity closes after 2000 ms. Online, the image
     * task runs when an image share was asked for or the object has a non-zero image id; otherwise
     * the text post goes straight to shareTwitter.
     */
    private void twitter() {
        if (Network.isNetworkAvailable(this))
            if (shareImage) {
                social = Social.TWITTER;
                startPrepareImageToShareTask();
            } else if (data.getImageId() != 0) {
                social = Social.TWITTER;
                startPrepareImageToShareTask();
            } else
                shareTwitter();
        else {
            makeToastInUI(R.string.network_unavailable);

            // The delay leaves time for the snack bar to be seen before finish() removes the
            // activity.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * The helper is obtained only for the model's construction and post() and is released in
     * finally as soon as post() returns.
     */
    private void shareTwitter() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            ShareModel twitter = new TwitterModel(dbHelper, data, webView, handler, this, getIntent().getIntExtra(TWITTER_MODE, -1));
            twitter.post();
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Unlike Twitter and email, the LinkedIn image path runs no preparation task: shareImage gets
     * a null Uri and relies on the image URL built there.
     */
    private void linkedin() {
        if (Network.isNetworkAvailable(this))
            if(shareImage) {
                social = Social.LINKED_IN;
                shareImage(null);
            } else
                shareLinkedIn();
        else {
            makeToastInUI(R.string.network_unavailable);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * For text shares the message is "title: full info" followed by a space and the configured
     * "hashTag"; image shares send an empty message. Keys, image URL and share URL go to
     * LinkedInLoginActivity, and then this activity is closed with onBackPressed.
     */
    private void shareLinkedIn() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            String textMessage = "";
            if(data != null && !shareImage) {
                textMessage = String.format("%s: %s", data.getTitle(), data.getFullInfo());
                textMessage = textMessage + " " + ConfigUnits.getString(dbHelper, "hashTag");
            }
            startActivityForResult(
                    new Intent(this, LinkedInLoginActivity.class)
                            .putExtra("linkedInKey", ConfigUnits.getString(dbHelper, "linkedinKey"))
                            .putExtra("linkedInSecret", ConfigUnits.getString(dbHelper, "linkedinSecret"))
                            .putExtra("message", textMessage)
                            .putExtra("imageUrl", data.getImageUrl())
                            .putExtra("url", ConfigUnits.getString(dbHelper, "shareUrl")),
                    0);
            onBackPressed();
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Online, only an image share does anything here; it starts the image task with social set to
     * WHATS_APP.
     */
    private void whatsApp() {
        if(Network.isNetworkAvailable(this)) {
            if(shareImage) {
                social = Social.WHATS_APP;
                startPrepareImageToShareTask();
            }
        } else {
            makeToastInUI(R.string.network_unavailable);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * Online, only an image share acts, calling shareImage(null) with no preparation task, as
     * LinkedIn does.
     */
    private void facebook() {
        if (Network.isNetworkAvailable(this)) {
            if(shareImage){
                social = Social.FACEBOOK;
                shareImage(null);
            }
        } else {
            makeToastInUI(R.string.network_unavailable);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * Builds a FacebookModel with the same helper, WebView, Handler and callback as the Twitter
     * path and posts, releasing the helper afterwards.
     */
    private void shareFaceBook() {

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            ShareModel facebook = new FacebookModel(dbHelper, data, webView, handler, this);
            facebook.post();
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    private void makeToastInUI(int resId) {
        makeToastInUI(getString(resId));
    }

    /**
     * Posts to the UI thread so models may report from any thread; the snack bar is attached to
     * getView().
     */
    private void makeToastInUI(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                CancelableSnackBar.make(getView(), ShareActivity.this, message, -1).show();
            }
        });
    }

    /**
     * Maps the model's result code to a message: 111 to the posted string, 333 to
     * share_message_error_dub, anything else to the generic error. In every case the activity
     * finishes after 2000 ms.
     */
    @Override
    public void setResponseCode(int responseCode, String data) {
        switch (responseCode) {
            case 111:
                makeToastInUI(R.string.share_message_posted);
                break;
            case 333:
                makeToastInUI(R.string.share_message_error_dub);
                break;
            default:
                makeToastInUI(R.string.share_message_error);
                break;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * The WebView is added to top_content_container, filling it, on the UI thread. A view can have
     * only one parent, so this may run only once for a given WebView.
     */
    @Override
    public void showWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) findViewById(R.id.top_content_container))
                        .addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * Hides the whole container instead of removing the WebView, so the WebView keeps its parent.
     */
    @Override
    public void hideWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) findViewById(R.id.top_content_container)).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * showWebView and hideWebView look up top_content_container among this activity's views.
     */
    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    /**
     * The BaseActivity hooks below give a bare screen: no action bar, cross navigation prohibited,
     * not a details screen and no top image height.
     */
    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    /**
     * Each dialog choice maps straight to its network routine; cancel maps to a back press.
     */
    @Override
    public void selectEmail() {
        email();
    }

    @Override
    public void selectTwitter() {
        twitter();
    }

    @Override
    public void selectLinkedIn() {
        linkedin();
    }

    @Override
    public void selectFacebook() {
        facebook();
    }

    @Override
    public void selectWhatsApp() {
        whatsApp();
    }

    @Override
    public void cancel() {
        onBackPressed();
    }

    /**
     * Receives the Uri produced by the image task and hands it to shareImage, which reads social
     * to pick the network.
     */
    private PrepareImageToShareTask.PrepareListener prepareImageToShareListener = new PrepareImageToShareTask.PrepareListener() {
        @Override
        public void processFinish(Uri result) {
            shareImage(result);
        }
    };

    /**
     * A new task is made for each share with the object's image id, and its listener is assigned
     * to the public result field before execute() so the result is not lost.
     */
    private void startPrepareImageToShareTask() {
        prepareImageToShare = new PrepareImageToShareTask(this, data.getImageId());
        prepareImageToShare.result = prepareImageToShareListener;
        prepareImageToShare.execute();
    }

    /**
     * Stores the Uri, which is null on the LinkedIn and Facebook paths, and builds the image URL
     * by putting the id into "logos/{0}.png". For example, id 42 gives a path ending
     * "logos/42.png".
     */
    private void shareImage(Uri uri) {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            data.setImageUri(uri);
            data.setImageUrl(ApiUrls.get(dbHelper, "logos/{0}.png").replace("{0}", String.valueOf(data.getImageId())));
            switch (social){
                case TWITTER:
                    // Twitter can reach this point when shareImage is false but the image id is
                    // non-zero; the SHARE_IMAGE action is then not set.
                    if(shareImage)
                        data.setTwitterAction(TwitterModel.TwitterAction.SHARE_IMAGE);
                    shareTwitter();
                    break;
                case FACEBOOK:
                    onBackPressed();
                    FacebookSdk.sdkInitialize(this);
                    com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
                    // Facebook receives a feed share with the built image URL as the picture and
                    // the configured "shareUrl" as the link.
                    ShareFeedContent content = new ShareFeedContent.Builder()
                            .setPicture(data.getImageUrl())
                            .setLink(ConfigUnits.getString(dbHelper, "shareUrl")).build();

                    shareDialog.show(content);
                    break;
                case LINKED_IN:
                    shareLinkedIn();
                    break;
                case EMAIL:
                    // finish() only schedules closing, so the intent started right after it still
                    // launches.
                    finish();
                    shareImageViaEmail(uri);
                    break;
                case WHATS_APP:
                    finish();
                    shareImageViaWhatsApp(uri);
                    break;
            }
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * The list holds the single Uri. The second setType replaces "text/html", so the intent goes
     * out as image/jpeg with one empty recipient.
     */
    private void shareImageViaEmail(Uri uri) {
        ArrayList<Uri> listOfUri = new ArrayList<>();
        listOfUri.add(0, uri);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""}); // recipients
        intent.setType("image/jpeg");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listOfUri);
        startActivity(intent);
    }

    /**
     * The intent is pinned to WhatsApp with read permission on the Uri. If no activity can take
     * it, the exception is only printed and nothing else happens.
     */
    private void shareImageViaWhatsApp(Uri uri) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);

        intent.setPackage(WHATS_APP_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Network chosen before an image share; it is kept in the social field until shareImage
     * switches on it.
     */
    private enum Social {
        FACEBOOK, LINKED_IN, TWITTER, EMAIL, WHATS_APP
    }


}
