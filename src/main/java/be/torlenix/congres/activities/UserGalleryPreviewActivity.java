/*
 * Shows one album's user photos in a grid whose last cell is an "add" placeholder, and lets the
 * user add photos from the gallery or camera or delete selected ones. Picked gallery images are
 * first checked by a background resize task, then uploaded one at a time by chaining
 * UserGalleryTask calls, and the grid is reloaded from the SQLite helper when the chain ends.
 * Deletes run the same way, one task after another, after a confirmation dialog. The field
 * imagesUri is the shared upload queue that the picker, the resize task and the upload chain all
 * use. Grid positions and selected indices index into images, whose last entry is always the
 * placeholder.
 */
package be.torlenix.congres.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import be.torlenix.congres.R;
import be.torlenix.congres.adapters.UserGalleryPreviewAdapter;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.UserContentModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.UserGalleryTask;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserGalleryPreviewActivity extends be.torlenix.congres.activities.BaseActivity
{
	/**
	 * Intent extra keys. ALBUM_ID has the same value as the literal "albumId" that onCreate reads,
	 * and ARG_CURRENT_USER matches "current_user".
	 */
	public static final String ALBUM_ID = "albumId";
	public static final String ARG_CURRENT_USER = "current_user";
	
	private int albumId;
	private String title;
	/**
	 * Rows of this album ordered by _id, plus one trailing empty UserContentModel once update has
	 * run; adapter positions map straight onto this list.
	 */
	private List<UserContentModel> images;
	/**
	 * Queue of URIs waiting for upload. It is reset whenever a source is chosen, filled by the
	 * camera path or the resize task, and read by index in uploadImage.
	 */
	private ArrayList<Uri> imagesUri;
    /**
     * Raw URIs returned by the gallery picker, before the resize task drops the ones it cannot
     * decode.
     */
    private ArrayList<Object> tempImagesUri;
	private GridView gridView;
	private UserGalleryPreviewAdapter adapter;
	private CustomProgressDialog progress;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	/**
	 * Number of successful deletes in the current delete chain; it is set to 0 before each chain
	 * starts.
	 */
	private int completed;
	/**
	 * This value, not the intent flag, is what gets forwarded to the detail screen.
	 */
	private boolean isCurrentUser = true;
	private boolean currentUser;
    /**
     * Holds at most one resize task; a new gallery result cancels the one still running.
     */
    private GetResizedBitmapFromUri getImagesTask = null;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Assumes the launching intent carries extras with "title", "albumId" and "current_user".
		this.title = getIntent().getExtras().getString("title");
        setTitle(title);


        this.albumId = getIntent().getExtras().getInt("albumId");
        this.currentUser = getIntent().getExtras().getBoolean("current_user");
		
		// Caches on disk, uses RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), honours
		// EXIF orientation and fades images in over 300 ms.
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
		
		gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setOnItemClickListener(onItemClickListener);
		
		// Multiple-modal mode makes a long press start the contextual action mode that
		// multiChoiceModeListener drives.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(multiChoiceModeListener);
		
		// images is still null here; update() builds the list and hands it over through setImages.
		// The size argument is a third of the window width, for example 1080 px gives 360.
		adapter = new UserGalleryPreviewAdapter(this, images, options, imageLoader, (int)(ImageUtils.getXWindowSize(this) / 3.0), getActionBarBgColor());
		gridView.setAdapter(adapter);
		
		// Must run after the adapter exists, because update ends by calling adapter.setImages.
		update();
	}
	
	/**
	 * A tap on the placeholder opens the source picker. Any other cell opens UserGalleryActivity
	 * at that position under request code 10001, so the grid reloads on return.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			//Last of the array is an empty 'add image'
			if (position == images.size() - 1)
			{
				selectImage();
			}
			else
			{
				startActivityForResult(new Intent(UserGalleryPreviewActivity.this, UserGalleryActivity.class).putExtra(UserGalleryPreviewActivity.ALBUM_ID, UserGalleryPreviewActivity.this.albumId).putExtra("title", UserGalleryPreviewActivity.this.title).putExtra("position", position).putExtra(UserGalleryPreviewActivity.ARG_CURRENT_USER, isCurrentUser), 10001);
			}
		}
	};
	
	private AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener()
	{
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
            if (adapter != null)
            {
                // A long press that lands on the placeholder while nothing is selected closes the
                // action mode at once, so the placeholder cannot start a selection. Otherwise the
                // placeholder is unchecked again and never joins the selection.
                if (position == images.size() - 1)
                {
                    if (adapter.getSelectedItems().size() == 0)
                    {
                        mode.finish();
                    }
                    else if (checked)
                    {
                        gridView.setItemChecked(position, false);
                    }
                }
                else
                {
                    adapter.updateSelectedItems(position, checked);
                    adapter.notifyDataSetChanged();
                    
                    int count = adapter.getSelectedItems().size();
                    // The title shows the selection count, for example "3" for three checked
                    // cells, and is blank at zero.
                    mode.setTitle(count > 0 ? String.valueOf(count) : "");

                    // Unchecking the last item ends the mode, and onDestroyActionMode then clears
                    // the adapter's selection.
                    if (count == 0) mode.finish();
                }
            }
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean handled = false;
			
			switch (item.getItemId())
			{
				case R.id.action_delete:
					// Deleting needs a network connection. When offline, a snack bar is shown and
					// the mode stays open, so the selection is kept.
					if (!Network.isNetworkAvailable(UserGalleryPreviewActivity.this))
                    {
                        CancelableSnackBar.make(getView(),UserGalleryPreviewActivity.this, R.string.network_unavailable, -1).show();
                    }
					else
                    {
                        // deleteSelectedItems only opens the confirmation dialog; the actual
                        // deletes start from its OK button.
                        deleteSelectedItems(adapter.getSelectedItems());
                        mode.finish();
                    }
					handled = true;
					break;
			}
			
			return handled;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mode.getMenuInflater().inflate(R.menu.user_preview_gallery_context, menu);
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			adapter.clearSelectedItems();
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
            try
            {
                //Try to find the system button "action_mode_close_button" in the window decor view and color its parent with the actionbar color.
                //If that fails, look for the app's own close button in the decor view.
                final ViewGroup decorView = (ViewGroup)getWindow().getDecorView();
                // Runs after a 100 ms delay so the action mode bar has time to be laid out before
                // its close button is looked up.
                decorView.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // Looks up the framework's close-button id by name at runtime; the app's
                        // own id is the fallback when that lookup finds no view.
                        int ab_button_id = getResources().getIdentifier("action_mode_close_button", "id", "android");
                        View button = decorView.findViewById(ab_button_id);
                        if (button == null)
                        {
                            //if this fails, try generic way:
                            ab_button_id = R.id.action_mode_close_button;
                            button = decorView.findViewById(ab_button_id);
                        }
                        if (button != null)
                        {
                            //color the background of the button's parent
                            View parent = (View) button.getParent();
                            parent.setBackgroundColor(getActionBarBgColor());
                        }
                    }
                }, 100);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
			// Returning false tells the framework the menu was not changed; the only effect here
			// is the recolouring posted above.
			return false;
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.user_preview_gallery, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            // Opens the same source picker as tapping the placeholder cell.
            case R.id.action_add:
                selectImage();
                break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reloads the album's rows in ascending _id order where album_id equals albumId, releases the
	 * helper in every case, then appends the placeholder and pushes the list to the adapter.
	 */
	private void update()
	{
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		images = new ArrayList<>();
		
		try
		{
			// If the query throws, images keeps the empty list from the line above, so the grid
			// shows only the placeholder.
			images = dbHelper.getUserContentDAO().queryBuilder().orderBy("_id", true).where().eq("album_id", albumId).query();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dbHelper != null)
            {
                releaseHelperInternal();
            }
		}
		
		if (images == null)
        {
            images = new ArrayList<>();
        }

		//Add empty item for the button 'add image'
		images.add(new UserContentModel());

		adapter.setImages(images);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes: 3 is the camera, 4 is the gallery picker and 10001 is the detail screen.
		switch (requestCode)
        {
			case 3:
            {
				// imagesUri already holds the photo path queued in startCameraIntent, so the
				// upload starts at index 0 without resizing.
				if (resultCode == RESULT_OK)
					uploadImage(0);
				break;
			}
			case 4:
            {
				if (resultCode == RESULT_OK)
                {
					tempImagesUri = new ArrayList<>();

					//Minimum Android version for multiple image select
					if (Build.VERSION.SDK_INT >= 18 && data.getClipData() != null)
                    {
						ClipData clipData = data.getClipData();
						for (int i = 0; i < clipData.getItemCount(); i++)
                        {
							ClipData.Item item = clipData.getItemAt(i);
							tempImagesUri.add(item.getUri());
						}
					}
                    else if (data.getData() != null)
                    {
						tempImagesUri.add(data.getData());
					}

                    // Cancels an earlier task so that two tasks do not append to imagesUri at the
                    // same time.
                    if (getImagesTask != null)
                    {
                        getImagesTask.cancel(true);
                    }
                    // Images are decoded to a maximum width of 1200 px.
                    getImagesTask = new GetResizedBitmapFromUri(this,1200,tempImagesUri);
                    getImagesTask.execute();
				}
				break;
			}
			case 10001:
				// Reloads on return from the detail screen whatever the result code is.
				update();
				break;
		}
	}
	
	/**
	 * Uploads imagesUri[position], and its onPostExecute starts the next one until the last is
	 * done, so uploads run strictly in order. With three URIs the calls run 0, then 1, then 2,
	 * after which the dialog is dismissed and the grid reloaded. The chain moves on whatever the
	 * result. Callers must ensure the queue is not empty, and the progress dialog is only created
	 * at position 0 and reused after that.
	 */
	private void uploadImage(final int position)
	{
		if (position == 0)
        {
            progress = new CustomProgressDialog(this);
            progress.setCancelable(false);
        }

        new UserGalleryTask(this, UserGalleryTask.Type.CREATE_CONTENT, albumId, null, imagesUri.get(position), false)
		{
			@Override
			protected void onPostExecute(Result result)
			{
				super.onPostExecute(result);
				if (position != imagesUri.size() - 1)
                {
					uploadImage(position + 1);
                }
                else
                {
					progress.dismiss();
					update();
				}
			}
		}.execute();
	}
	
	/**
	 * Asks for confirmation; on OK with an empty selection nothing happens.
	 */
	private void deleteSelectedItems(final List<Integer> selectedItems)
	{
        new AlertDialog.Builder(this)
				.setTitle(R.string.delete_images_title)
				.setMessage(R.string.delete_images_message)
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(false)
				.setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener()
                {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (!selectedItems.isEmpty())
						{
							completed = 0;
							progress = new CustomProgressDialog(UserGalleryPreviewActivity.this);
							progress.setCancelable(false);
							deleteImage(0, selectedItems);
						}
					}
				}).show();
	}
	
	/**
	 * Maps the selected grid position to a row id and deletes that row. The next delete starts
	 * only after a success. For selection [0, 2], it deletes images[0], then images[2], and
	 * completed reaches 2, which dismisses the dialog and reloads the grid.
	 */
	private void deleteImage(final int position, final List<Integer> selectedItems)
	{
		new UserGalleryTask(this, UserGalleryTask.Type.DELETE_CONTENT, images.get(selectedItems.get(position)).getId(), null, null, false)
		{
			@Override
			protected void onPostExecute(Result result)
			{
				super.onPostExecute(result);
				if (result.isSuccess())
				{
					++completed;
					if (completed == selectedItems.size())
					{
						progress.dismiss();
						update();
					}
                    else
                    {
                        deleteImage(position + 1, selectedItems);
                    }
				}
				else
				{
					progress.dismiss();
					update();
				}
			}
		}.execute();
	}
	
	private void selectImage()
	{
		final boolean isCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		final String gallery = getString(R.string.logo_gallery_string);
		final String camera = getString(R.string.logo_camera_string);
		// The array has one or two entries, so which is 0 for the gallery and 1 for the camera
		// only when a camera is present.
		String[] items = new String[isCameraAvailable ? 2 : 1];
		
		items[0] = gallery;
		if (isCameraAvailable)
        {
			items[1] = camera;
        }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.logo_source_select_text);
		builder.setItems(items, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Starting a fresh queue on every pick keeps an earlier batch from being uploaded
				// again.
				imagesUri = new ArrayList<>();
				
				switch (which)
				{
					case 0:
						startGalleryIntent();
						break;
					case 1:
                        if (isCameraAvailable)
                        {
                            startCameraIntent();
                        }
						break;
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void startGalleryIntent()
	{
		// Picks from external images, allows several picks on API 18 and above, and asks for local
		// content only.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (Build.VERSION.SDK_INT >= 18)
        {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(intent, 4);

	}
	
	/**
	 * A Utility method for creating intents associated with camera and
	 * launch them
	 */
	private void startCameraIntent()
	{
		// Creates an empty IMG_<timestamp>_*.jpg in Pictures/CameraSample and has the camera write
		// into it through EXTRA_OUTPUT.
		String timeStamp = DateUtils.NETWORKING_REGISTER.format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraSample");
			// mkdirs returns false when the folder already exists, so failure is reported only if
			// the folder is still missing.
			if (!albumF.mkdirs() && !albumF.exists())
			{
				showToast(R.string.unknown_error);
			}
            else
            {
				File imageF;
				String mCurrentPhotoPath;
				try
				{
					imageF = File.createTempFile(imageFileName, ".jpg", albumF);
					mCurrentPhotoPath = imageF.getAbsolutePath();
				}
                catch (IOException e)
				{
					e.printStackTrace();
					showToast(R.string.unknown_error);
					return;
				}

				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageF));

				// The path is queued before launch so that result code 3 can upload it. It is
				// queued as a parsed plain path, not as the file URI given to the camera.
				imagesUri.add(Uri.parse(mCurrentPhotoPath));

				startActivityForResult(cameraIntent, 3);
			}
		}
        else
        {
			showToast(R.string.sdcard_error);
		}
	}
	
	private void showToast(final int message)
	{
		// Shows a CancelableSnackBar rather than a toast, and posts it to the UI thread so it can
		// be called from any thread.
		runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
				CancelableSnackBar.make(getView(),UserGalleryPreviewActivity.this, message, -1).show();
			}
		});
	}
	
	@Override
	public int getContentViewId()
	{
		return R.layout.user_gallery_preview_activity;
	}
	
	@Override
	public int getTopImageHeightForAbAnimation()
	{
		return 0;
	}
	
	@Override
	public boolean isSomeDetailsActivity()
	{
		return false;
	}

	@Override
	public boolean isHidingActionBar()
	{
		return false;
	}

    /**
     * Class for resizing and getting images.
     */
    private class GetResizedBitmapFromUri extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;
        private int maxWidth;
        /**
         * Last decoded bitmap, passed back to ImageUtils on every call and cleared on cancel.
         */
        private Bitmap bt = null;
        private CustomProgressDialog dialog;
        private ArrayList<Object> uris = new ArrayList<>();

        public GetResizedBitmapFromUri(Context c, int maxWidth, ArrayList<Object> uris)
        {
            this.context = c;
            this.maxWidth = maxWidth;
            this.uris = uris;
            // The same dialog is dismissed on every way the task can end.
            dialog = new CustomProgressDialog(context);
            dialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs on a background thread and appends to the activity's shared imagesUri. Only
            // URIs that decode to a non-null bitmap are queued, so three picks with one unreadable
            // give two uploads.
            for (int i = 0; i < uris.size(); i++)
            {
                Uri uri = (Uri)uris.get(i);
                Bitmap result = ImageUtils.getResizedBitmapFromUri(context, uri, bt, maxWidth);
                if (result != null)
                {
                    bt = result;
                    imagesUri.add(uri);
                }
            }
            // Always true; whether anything is uploaded depends only on imagesUri being non-empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled task cleans up instead of uploading; otherwise the upload chain starts
            // once at least one image has passed the resize step.
            if (isCancelled())
            {
                cancel();
            }
            else
            {
                if (result && !imagesUri.isEmpty())
                {
                    uploadImage(0);
                }
            }
            dialog.dismiss();
        }

        @Override
        protected void onCancelled()
        {
            cancel();
        }

        /**
         * Shared cleanup for both cancellation paths: it drops the bitmap reference and closes the
         * dialog.
         */
        protected void cancel()
        {
            super.onCancelled();
            bt = null;
            dialog.dismiss();
        }
    }

}
