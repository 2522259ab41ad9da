/*
 * Displays one image in a transparent, centred dialog sized from the window width. The image comes
 * from the first available source, in this order: a url through Universal Image Loader, a local
 * image id through AsyncImageLoader, then a uri through a file task or a uri task. The constructor
 * stores every option and calls init, which shows the dialog (running onCreate) and sizes its
 * window. onCreate builds either a circular or a bounds-adjusting image view, starts the load, and
 * makes a tap on the image close the dialog.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import be.torlenix.congres.R;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.DisplayImageFromFile;
import be.torlenix.congres.tasks.DisplayImageFromUri;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.AdjustableImageView;
import be.torlenix.congres.widgets.CircularImageView;
import be.torlenix.congres.widgets.CustomProgressDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageDialog extends ProgressDialog {

	public static final String URL = "url";
	
	private String url;
	private int imageId;
	private boolean circle;
	private int width;
	private boolean small;
	private boolean fromCamera;
	private Uri uri;
	private int size;

	private DialogInterface.OnCancelListener cancelListener;

	public ImageDialog(Context context, String url, int imageId, DialogInterface.OnCancelListener cancelListener,
					   boolean small, boolean circle, boolean fromCamera, Uri uri, int size) {
		super(context);

		this.cancelListener = cancelListener;
		this.url = url;
		this.imageId = imageId;
		this.circle = circle;
		this.small = small;
		this.fromCamera = fromCamera;
		this.uri = uri;
		this.size = size;
		init(context);
	}

	/**
	 * Width is the window width divided by the shrink factor, minus a margin on each side. With a
	 * 1080 px window and a 16 px margin, a normal dialog is 1080 - 32 = 1048 px wide. A small
	 * dialog is 1080 / 1.25 - 32 = 832 px wide.
	 */
	private void init(Context context) {
		this.show();
		
		Window window = this.getWindow();
		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.gravity = Gravity.CENTER;
		int margin = (int)context.getResources().getDimension(R.dimen.base_margin);
		double shrink = 1.0d;
		if (small) {
			shrink = 1.25d;
		}

		this.width = (int) (ImageUtils.getXWindowSize((Context) context)/shrink - margin * 2);
		wmlp.width = this.width;
		// A circular image gets a height equal to its width so the window is square; otherwise the
		// height follows the content.
		wmlp.height = circle ? width : ViewGroup.LayoutParams.WRAP_CONTENT;
		wmlp.y = margin;
		window.setAttributes(wmlp);
		// The transparent background leaves only the image visible, with no dialog frame around
		// it.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		if(cancelListener != null)
			this.setOnCancelListener(cancelListener);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView myImageView;

		// Circular mode draws a 2 dp border in the header colour and gives the view a square size
		// of width by width.
		if (circle) {
			myImageView = new CircularImageView(getContext());
			((CircularImageView)myImageView)
					.setBorderColor(getContext().getResources().getColor(R.color.action_bar_and_top_cel));
			((CircularImageView)myImageView)
					.setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));
			myImageView.setLayoutParams(new ViewGroup.LayoutParams(this.width, this.width));

			myImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			myImageView = new AdjustableImageView(getContext());
			((AdjustableImageView)myImageView).setAdjustViewBounds(true);
		}

		// Source priority: a non-empty url wins, then a non-zero imageId, then a non-null uri.
		// With none of these, the view is shown empty.
		if (!TextUtils.isEmpty(url)) {
			// This progress dialog is dismissed by both the completion and failure callbacks
			// below.
			final CustomProgressDialog dialog = new CustomProgressDialog(getContext());

			// Options: clear the view before loading, cache on disk, scale to the exact view size,
			// decode as RGB_565 (2 bytes per pixel, no alpha), honour EXIF orientation, and fade
			// in over 300 ms.
			DisplayImageOptions options =
					new DisplayImageOptions.Builder()
						.resetViewBeforeLoading(true)
						.cacheOnDisk(true)
						.imageScaleType(ImageScaleType.EXACTLY)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.considerExifParams(true)
						.displayer(new FadeInBitmapDisplayer(300))
						.build();

			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

			imageLoader.displayImage(url, myImageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				// A toast is shown only when no network is available, but the image dialog closes
				// on every failure.
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					dialog.dismiss();
					if (!Network.isNetworkAvailable(getContext())) {
						Toast.makeText(getContext(), R.string.network_unavailable, Toast.LENGTH_LONG).show();
					}
					ImageDialog.this.dismiss();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					dialog.dismiss();
				}

			});
		} else if (imageId != 0) {
			AsyncImageLoader.displayImage(myImageView, imageId);
		} else if (uri != null) {
			// Camera images are read through the file-based task; any other uri goes through the
			// uri-based task. Both receive the same size.
			if (fromCamera) {
				new DisplayImageFromFile(getContext(), size, uri, null, myImageView).execute();
			} else {
				new DisplayImageFromUri(getContext(), size, uri, null, myImageView).execute();
			}
		}

		// Every mode closes the dialog on a tap of the image.
		myImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ImageDialog.this.dismiss();
			}
		});

		this.setContentView(myImageView);
	}
}
