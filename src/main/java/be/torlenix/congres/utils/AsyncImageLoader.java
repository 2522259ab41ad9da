/*
 * Shows images in ImageViews through the shared Universal Image Loader singleton. Most overloads
 * map an image id to a local file with ImageUtils.getImageFile and pass that file's URI to the
 * loader. The six-argument overload instead builds a location from a template and applies its own
 * display options. init must configure the shared instance with FileStreamResolver before the
 * file-based overloads run. In the library, a second init on an already configured instance is
 * ignored, so whichever init call happens first decides the configuration.
 */
package be.torlenix.congres.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import be.torlenix.congres.models.mainmodels.ImageModel;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class AsyncImageLoader {

	/**
	 * Captured once when the class loads. Every static overload except the six-argument one uses
	 * this same instance.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();

	public static void displayImage(ImageView imageView, ImageModel image) {
		if (imageView != null) {
			// A null model clears the view instead of leaving an old image in it. A null view is
			// skipped entirely.
			if (image == null)
				imageView.setImageBitmap(null);
			else
				displayImage(imageView, image.getId());
		}
	}

	public static void displayImage(ImageView imageView, int id) {
		// File.toURI produces a file:/path form URI, which is the form FileStreamResolver accepts.
		File imageFile = ImageUtils.getImageFile(id);
		imageLoader.displayImage(imageFile.toURI().toString(), imageView);
	}

	public static void displayImage(ImageView imageView, ImageModel image, ImageLoadingListener listener) {
		if (imageView != null) {
			if (image == null)
				imageView.setImageBitmap(null);
			else
				displayImage(imageView, image.getId(), listener);
		}
	}

	public static void displayImage(Context context, final ImageView imageView, int id, final ProgressBar progress, ImageLoadingListener listener, String imageProviderEx) {
		if (imageView != null) {
			// RGB_565 stores two bytes per pixel and has no alpha channel. resetViewBeforeLoading
			// clears the view while the new image loads. The fade-in lasts 300 ms.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300))
					.build();

			ImageLoader imageLoader = ImageLoader.getInstance();
			// Initialises the singleton with the library default configuration if nothing
			// initialised it yet.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));

			// Example: the template logos/{0}.png with id 12 becomes logos/12.png. The built-in
			// listener is used only when the caller passes none.
			imageLoader.displayImage(imageProviderEx.replace("{0}", String.valueOf(id)), imageView, options, listener == null ? new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (progress != null) {
						progress.setVisibility(View.VISIBLE);
					}
					imageView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (progress != null) {
						progress.setVisibility(View.GONE);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (progress != null) {
						progress.setVisibility(View.GONE);
					}
					imageView.setVisibility(View.VISIBLE);
				}
			} : listener);
		}
	}

	public static void displayImage(ImageView imageView, int id, ImageLoadingListener listener) {
		// Id 0 is treated as no image: the view is left untouched and is not cleared.
		if (id != 0) {
			File imageFile = ImageUtils.getImageFile(id);
			imageLoader.displayImage(imageFile.toURI().toString(), imageView, listener);
		}
	}

	// Serves local file:/ URIs as streams; anything else is rejected
	private static class FileStreamResolver extends BaseImageDownloader {

		public FileStreamResolver(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
			try {
				if (imageUri.startsWith("file:/")) {
					File f = new File(new URI(imageUri));
					return new FileInputStream(f);
				} else {
					// Anything that is not a file:/ URI is rejected here.
					throw new IOException("Unknown uri, uri = " + imageUri);
				}
			} catch (Exception e) {
				// Every failure, including the unknown-URI IOException thrown just above, is
				// rethrown wrapped in a new IOException, so the original error is its cause.
				throw new IOException(e);
			}
		}
	}

	public static void init(Context context) {
		// Decoded images are capped at 480 by 800 for the memory cache, and loading runs on three
		// threads one priority step below normal. The LRU cache limit is 2 * 1024 * 1024 =
		// 2,097,152 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.imageDownloader(new FileStreamResolver(context))
				.imageDecoder(new BaseImageDecoder(true))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.build();

		imageLoader.init(config);
	}

}
