/*
 * Lets the current user compose or edit a timeline post with up to ten attached images and
 * optional tags, then sends it through SendTimeLineMessageTask. onCreate reads config and the user
 * from the database and, when an "id" extra is given, preloads that message's text and stored
 * image ids. Images from the gallery, camera or backend are kept in two parallel lists and redrawn
 * as a three-column grid by updateImages after every change. Each use of the database helper is
 * paired with a release in a finally block, so the helper is never held across callbacks.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.models.mainmodels.TimeLineMessageModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.DisplayImageFromUri;
import be.torlenix.congres.tasks.SendTimeLineMessageTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;
import be.torlenix.congres.widgets.dialogs.ImageDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class TimeLineNewMessageActivity extends BaseActivity {
    /**
     * Where an attached image came from; updateImages uses it to choose how to load the thumbnail,
     * and the image tap handler uses it to choose the ImageDialog arguments.
     */
    public enum Type {
        CAMERA, GALLERY, BACKEND
    }

    private int imagePadding;
    private int messageId;
    private int imageSize;
    private int currentUserId;
    private EditText messageText;
    private LayoutInflater inflater;
    private ImageView send, userImage;
    /**
     * Number of thumbnails per grid row; imageSize in onCreate also divides the width by 3 to
     * match.
     */
    private final int COUNT_OF_IMAGES_COLUMNS = 3;
    private ViewGroup imagesContainer, tagsContainer;
    private TextView userTitle, userSubTitle;
    /**
     * Parallel to imagesType: index i of both lists describes the same image, so every add or
     * remove must touch both. BACKEND entries hold an Integer id, CAMERA and GALLERY entries hold
     * a Uri.
     */
    private ArrayList<Object> imagesUri = new ArrayList<>();
    private ArrayList<Type> imagesType = new ArrayList<>();
    private boolean tagsEnabled;
    private TimeLineMessageModel messageModel;
    private MMUserModel userModel;
    private String imageProvider;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private LinearLayout imagesRow;
    /**
     * One listener is shared by the send button, the image picker button and every thumbnail and
     * delete icon, and it dispatches on view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send:
                    sendMessage();
                    break;
                case R.id.select_image:
                    // The check is "at most 9 already attached", so one more may be added and the
                    // total stops at ten.
                    if (imagesType.size() <= 9) {
                        final boolean isCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                        final String galleryTitle = getString(R.string.logo_gallery_string);
                        final String cameraTitle = getString(R.string.logo_camera_string);
                        // The camera entry is offered only when the device reports a camera, so
                        // item index 1 exists only in that case.
                        final String[] buttons = new String[isCameraAvailable ? 2 : 1];
                        buttons[0] = galleryTitle;
                        if (isCameraAvailable) buttons[1] = cameraTitle;

                        AlertDialog.Builder builder = new AlertDialog.Builder(TimeLineNewMessageActivity.this);
                        builder.setTitle(R.string.logo_source_select_text);
                        builder.setItems(buttons, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        startGalleryIntent();
                                        break;
                                    case 1:
                                        if (isCameraAvailable) startCameraIntent();
                                        break;
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                    break;
                case R.id.image:
                    // A thumbnail's tag is its entry from imagesUri: an Integer means a backend
                    // image id, anything else is a Uri, shown with the CAMERA flag and a size of
                    // 600.
                    if (v.getTag() instanceof Integer) {
                        new ImageDialog(TimeLineNewMessageActivity.this, null, (Integer) v.getTag(), null, false, false, false, null, 0);
                    } else {
                        new ImageDialog(TimeLineNewMessageActivity.this, null, 0, null, false, false, v.getTag(R.id.type) == Type.CAMERA, (Uri) v.getTag(), 600);
                    }
                    break;
                case R.id.delete_image:
                    // The delete icon carries the same object as its thumbnail, so indexOf finds
                    // the shared index and both parallel lists are trimmed at that position.
                    int i = imagesUri.indexOf(v.getTag());
                    imagesUri.remove(i);
                    imagesType.remove(i);
                    updateImages();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Options apply only to CAMERA thumbnails, which go through Universal Image Loader.
        // RGB_565 halves memory per pixel compared to ARGB_8888, and EXACTLY scales the decoded
        // bitmap to the view size.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        inflater = LayoutInflater.from(this);

        String title = getIntent().getStringExtra("title");
        imagePadding = (int) getResources().getDimension(R.dimen.timeline_image_padding);
        // Thumbnail edge: window width minus four base margins and two gaps, split into three. For
        // a 1080 px width, 16 px margin and 8 px gap: (1080 - 64 - 16) / 3 = 333 px.
        imageSize = (int) ((ImageUtils.getXWindowSize(this) - 4.f * getResources().getDimension(R.dimen.base_margin) - imagePadding * 2) / 3);

        tagsContainer = (ViewGroup) findViewById(R.id.tags_container);
        imagesContainer = (ViewGroup) findViewById(R.id.images_container);
        send = (ImageView) findViewById(R.id.send);
        send.setOnClickListener(onClickListener);
        userImage = (ImageView) findViewById(R.id.user_image);
        userTitle = (TextView) findViewById(R.id.user_title);
        userSubTitle = (TextView) findViewById(R.id.user_sub_title);
        messageText = (EditText) findViewById(R.id.message_edit_text);
        messageText.setVisibility(View.VISIBLE);

        findViewById(R.id.select_image).setOnClickListener(onClickListener);
        // The helper is needed for config, user and message lookups below and is released in the
        // finally block even if any lookup throws.
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            imageProvider = ConfigUnits.getString(helper, "api.image-provider-ex");
            tagsEnabled = ConfigUnits.getBoolean(helper, "timeLineTagsEnabled");
            if (TextUtils.isEmpty(title)) title = LFUtils.getTitle(66, helper);
            setTitle(title);

            currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
            userModel = helper.getMMUserDAO().queryForId(currentUserId);

            // -1 means a new message; any other id switches the screen to edit mode and is also
            // passed to the send task and tag groups.
            messageId = getIntent().getIntExtra("id", -1);
            if (messageId != -1) {
                messageModel = helper.getTimeLineMessagesDAO().queryForId(messageId);
                if (messageModel != null) {
                    messageText.setText(messageModel.getMessage());

                    Cursor cursor = null;
                    try {
                        String[] projection = new String[] {"right_item_id"};
                        cursor = helper.getPreparedQueries().getImages(Global.currentLanguage, messageId, 66, projection);

                        if (cursor.moveToFirst()) {
                            do {
                                // Stored images are loaded with the same ten-image limit the
                                // picker enforces; extra rows in the cursor are ignored.
                                if (imagesType.size() <= 9) {
                                    imagesType.add(Type.BACKEND);
                                    imagesUri.add(cursor.getInt(cursor.getColumnIndex("right_item_id")));
                                } else {
                                    break;
                                }
                            } while (cursor.moveToNext());

                            // Only called when the cursor had at least one row, so a message
                            // without images leaves the grid hidden.
                            updateImages();
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Runs after the helper is released and uses userModel; if the try block failed before
        // userModel was set, this call receives null.
        setData();
    }

    @Override
    public boolean isCrossNavigationProhibited() { return true; }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean hideKeyboard() {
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
        return R.layout.timeline_new_message_activity;
    }

    /**
     * Request codes: 3 is the camera capture started in startCameraIntent, 4 is the gallery pick,
     * and 5 reloads tags.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The camera entry was already added to both lists before the capture started, so a
            // successful result only needs a redraw.
            case 3:
                if (resultCode == RESULT_OK) {
                    updateImages();
                } else if (!imagesType.isEmpty() && imagesType.get(imagesType.size() - 1) == Type.CAMERA) {
                    int last = imagesType.size() - 1;
                    imagesType.remove(last);
                    imagesUri.remove(last);
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    // From API 18 the gallery may return several images in ClipData; otherwise a
                    // single image arrives in getData. The loop stops once ten images are
                    // attached.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getClipData() != null) {
                        ClipData mClipData = data.getClipData();
                        for (int i = 0; i < mClipData.getItemCount() && imagesType.size() <= 9; i++) {
                            imagesType.add(Type.GALLERY);
                            imagesUri.add(mClipData.getItemAt(i).getUri());
                        }
                        updateImages();
                    } else if (data.getData() != null && imagesType.size() <= 9) {
                        imagesType.add(Type.GALLERY);
                        imagesUri.add(data.getData());
                        updateImages();
                    }
                }
                break;
            case 5:
                // Passing true makes updateTags reload the saved tag selection instead of drawing
                // the groups with no preselected tags.
                updateTags(true);
                break;
        }

        // Checked for every request code, so a result flagged as updated or removed reloads the
        // user and redraws the header.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the author header: the subtitle joins position and company with ", " when both are
     * present. For example "Delegate" and an empty company give "Delegate", and the subtitle is
     * hidden when both parts are empty.
     */
    private void setData() {
        AsyncImageLoader.displayImage(userImage, userModel.getImageId());
        userTitle.setText(userModel.getCurrentName(true));
        StringBuilder strAux = new StringBuilder();
        strAux.append(userModel.getPosition());
        String company = userModel.getCompany();
        if (!TextUtils.isEmpty(company)) {
            strAux.append(strAux.length() != 0 ? ", " : "").append(company);
        }
        if (!TextUtils.isEmpty(strAux.toString())) {
            userSubTitle.setText(strAux);
            userSubTitle.setVisibility(View.VISIBLE);
        } else {
            userSubTitle.setVisibility(View.GONE);
        }

        // Tags are drawn without a saved selection here; the reload with saved tags happens only
        // after request 5.
        if (tagsEnabled) updateTags(false);
    }

    /**
     * Rejects a blank or whitespace-only body with an inline error and stops offline with a
     * snackbar; otherwise it starts the send task and leaves the screen only if the task reports
     * success.
     */
    private void sendMessage() {
        final String message = messageText.getText().toString().trim();
        if (message.length() == 0) {
            messageText.setError(getResources().getString(R.string.message_body_empty));
            return;
        }
        if (!Network.isNetworkAvailable(TimeLineNewMessageActivity.this)) {
            CancelableSnackBar.make(getView(), TimeLineNewMessageActivity.this, R.string.network_unavailable, 0).show();
            return;
        }

        final CustomProgressDialog progress = new CustomProgressDialog(this);
        progress.setCancelable(false);

        // The helper is needed only to read the saved tag set (key 1002) passed to the task
        // constructor; it is released right after execute, not when the task finishes.
        SQLiteDataHelper helper = getHelperInternal(TimeLineNewMessageActivity.this);
        try {
            // The live imagesUri list is handed to the task, and the event id defaults to 0 when
            // the intent has no "event_id" extra.
            final SendTimeLineMessageTask task = new SendTimeLineMessageTask(TimeLineNewMessageActivity.this, messageId, message, currentUserId, imagesUri, helper.getPreparedQueries().getSavedTags(1002), getIntent().getIntExtra("event_id", 0)) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    progress.dismiss();
                    // On failure the screen stays open with the text and images intact so the user
                    // can retry.
                    if (result) {
                        TimeLineNewMessageActivity.this.onBackPressed();
                    }
                }
            };
            task.execute();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Wrapped in runOnUiThread so it may be called from any thread; the duration argument -1
     * differs from the 0 used for the offline message.
     */
    private void showToast(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CancelableSnackBar.make(getView(), TimeLineNewMessageActivity.this, messageId, -1).show();
            }
        });
    }

    /**
     * EXTRA_ALLOW_MULTIPLE exists from API 18, matching the ClipData branch in onActivityResult;
     * EXTRA_LOCAL_ONLY asks the picker for images already on the device.
     */
    private void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(intent, 4);
    }

    /**
     * Creates an empty JPEG in the public Pictures/CameraSample folder for the camera app to write
     * into. The file name is "IMG_", a timestamp and a random suffix from createTempFile.
     */
    private void startCameraIntent() {
        String timeStamp = DateUtils.NETWORKING_REGISTER.format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";

        final String mCurrentPhotoPath;
        final File image;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraSample");
            // mkdirs returns false both on failure and when the folder already exists, so the
            // extra exists check separates the two cases.
            if (!mediaStorageDir.mkdirs() && !mediaStorageDir.exists()){
                showToast(R.string.unknown_error);
                return;
            }

            try {
                image = File.createTempFile(imageFileName, ".jpg", mediaStorageDir);
                mCurrentPhotoPath = image.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                showToast(R.string.unknown_error);
                return;
            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera app write the full-size photo into the prepared file
            // instead of returning a thumbnail.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
            imagesType.add(Type.CAMERA);
            // The path is stored as a Uri parsed from a plain path; updateImages turns it back
            // into a file Uri with getPath before loading.
            imagesUri.add(Uri.parse(mCurrentPhotoPath));
            startActivityForResult(cameraIntent, 3);

        } else {
            showToast(R.string.sdcard_error);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        final SQLiteDataHelper helper = getHelperInternal(this);

        try {
            userModel = helper.getMMUserDAO().queryForId(currentUserId);
            if (userModel != null) {
                setData();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Clears and rebuilds the tag groups. When isCreated is false, tags stays null and is passed
     * to ViewUtils.createItemTagGroups as such.
     */
    private void updateTags(boolean isCreated) {
        tagsContainer.removeAllViews();

        final SQLiteDataHelper helper = getHelperInternal(this);
        Set<Integer> tags = null;
        try {
            if (isCreated) {
                tags = helper.getPreparedQueries().getSavedTags(1002);
            }

            ViewUtils.createItemTagGroups(this, 66, messageId, true, tags, inflater, tagsContainer, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Rebuilds the whole grid from the parallel lists, so it is safe to call after any add or
     * delete. Images fill rows of three, with narrow white spacer views between columns and
     * between rows but not after the last column or last row.
     */
    private void updateImages() {
        imagesContainer.removeAllViews();
        int size = imagesType.size();
        imagesContainer.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        if (size > 0) {
            final int background = getResources().getColor(R.color.white);
            LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(imageSize, imageSize);
            int countOfAddedElementsToRow = 0;

            // The first row is created up front; later rows are started lazily when a row is full,
            // so no empty trailing row is ever added.
            createNewRow();

            for (int i = 0; i < size; i++) {
                // Trace for four images: indexes 0 to 2 fill row one with spacers after 0 and 1,
                // row one and a row gap are added at index 2, then index 3 starts row two, which
                // is added with no spacer after it.
                if (countOfAddedElementsToRow == COUNT_OF_IMAGES_COLUMNS) {
                    createNewRow();
                    countOfAddedElementsToRow = 0;
                }

                Object uri = imagesUri.get(i);
                ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.timeline_square_image, imagesRow, false);
                ImageView image = (ImageView) viewGroup.findViewById(R.id.image);
                image.setTag(uri);
                image.setTag(R.id.type, imagesType.get(i));
                image.setOnClickListener(onClickListener);
                final ProgressBar progress = (ProgressBar) viewGroup.findViewById(R.id.progress);
                progress.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(this), PorterDuff.Mode.MULTIPLY);

                ImageView delete = (ImageView) viewGroup.findViewById(R.id.delete_image);
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(onClickListener);
                delete.setTag(imagesUri.get(i));

                switch (imagesType.get(i)) {
                    case CAMERA:
                        // Camera images are local files, so they are loaded by Universal Image
                        // Loader with a file Uri, and the progress spinner is shown only while
                        // loading.
                        imageLoader.displayImage(Uri.fromFile(new File(((Uri) uri).getPath())).toString(), image, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                progress.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                progress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                progress.setVisibility(View.GONE);
                            }
                        });
                        break;
                    case GALLERY:
                        final DisplayImageFromUri task = new DisplayImageFromUri(this, 600, (Uri) uri, progress, image);
                        task.execute(new Void[0]);
                        break;
                    case BACKEND:
                        AsyncImageLoader.displayImage(this, image, (Integer) uri, progress, null, imageProvider);
                        break;
                }
                imagesRow.addView(viewGroup, paramsImage);

                // Column spacer: skipped after the third column of a row and after the very last
                // image.
                if (countOfAddedElementsToRow != COUNT_OF_IMAGES_COLUMNS - 1
                        && i != size - 1) {
                    View view = new View(this);
                    view.setBackgroundColor(background);
                    view.setLayoutParams(new ViewGroup.LayoutParams(imagePadding, ViewGroup.LayoutParams.MATCH_PARENT));
                    imagesRow.addView(view);
                }

                // A row is attached to the container once it holds three images or the last image
                // has been placed; a row gap follows unless this was the last image.
                if (countOfAddedElementsToRow == COUNT_OF_IMAGES_COLUMNS - 1
                        || i == size - 1) {
                    imagesContainer.addView(imagesRow);

                    if (i != size - 1) {
                        View view = new View(this);
                        view.setBackgroundColor(background);
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imagePadding));
                        imagesContainer.addView(view);
                    }
                }

                // Reaches 3 after a full row, which triggers a new row at the start of the next
                // iteration.
                ++countOfAddedElementsToRow;
            }
        }
    }

    /**
     * Replaces the imagesRow field with a new horizontal row; the caller attaches it to
     * imagesContainer once it is filled.
     */
    private void createNewRow() {
        LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imagesRow = new LinearLayout(this);
        imagesRow.setOrientation(LinearLayout.HORIZONTAL);
        imagesRow.setLayoutParams(paramsContainer);
    }
}
