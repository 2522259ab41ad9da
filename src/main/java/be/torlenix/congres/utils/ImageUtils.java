/*
 * Files and bitmaps for the app's images. Downloaded images live in the app's files folder:
 * images/<id>.png for content images, images/floors/<floorId>.png for floor plan backgrounds and
 * images/decor/<id>.png for look-and-feel images, so clearing the images folder clears all of them.
 * The bitmap helpers decode pictures picked or taken by the user at a reduced size, turn them
 * upright from their EXIF orientation, and measure the screen.
 */
package be.torlenix.congres.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import be.torlenix.congres.core.CoreApplication;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	private static final String IMAGES_FOLDER = "images";
	private static final String FLOORS_FOLDER = "floors";
	private static final String DECOR_FOLDER = "decor";
	private static final String IMAGE_EXTENSION = ".png";

	private static String imageFolder;

	/**
	 * Result of getScaledImage: the decoded bitmap and the sample size it was decoded with (1 means
	 * full size, 4 means a quarter of the width and height).
	 */
	public static class ScaledImage {
		private final Bitmap scaledBitmap;
		private final int scaledOptions;

		ScaledImage(Bitmap scaledBitmap, int scaledOptions) {
			this.scaledBitmap = scaledBitmap;
			this.scaledOptions = scaledOptions;
		}

		public Bitmap getScaledBitmap() {
			return scaledBitmap;
		}

		public int getScaledOptions() {
			return scaledOptions;
		}
	}

	public static void init(Context context) {
		File folder = new File(context.getFilesDir(), IMAGES_FOLDER);
		new File(folder, FLOORS_FOLDER).mkdirs();
		new File(folder, DECOR_FOLDER).mkdirs();
		imageFolder = folder.getAbsolutePath();
	}

	public static String getImageFolder() {
		// Services and tasks may ask before any screen has run init.
		if (imageFolder == null) {
			init(CoreApplication.context);
		}
		return imageFolder;
	}

	public static String getImageFloorFolder() {
		return new File(getImageFolder(), FLOORS_FOLDER).getAbsolutePath();
	}

	public static String getImageDecorFolder() {
		return new File(getImageFolder(), DECOR_FOLDER).getAbsolutePath();
	}

	public static String getImageFileName(int id) {
		return id + IMAGE_EXTENSION;
	}

	public static File getImageFile(int id) {
		return new File(getImageFolder(), getImageFileName(id));
	}

	public static File getDecorFile(int id) {
		return new File(getImageDecorFolder(), getImageFileName(id));
	}

	public static File getImageFileForFloor(int floorId) {
		return new File(getImageFloorFolder(), getImageFileName(floorId));
	}

	public static File getMapVenueIcon() {
		return new File(getImageFolder(), "map_venue_icon" + IMAGE_EXTENSION);
	}

	public static boolean isImageFileExists(int id) {
		return getImageFile(id).exists();
	}

	public static void deleteImage(int id) {
		getImageFile(id).delete();
	}

	public static boolean saveImage(String url, int id) {
		try {
			Network.downloadImage(getImageFile(id), new NetworkRequest(url));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static float getXWindowSize(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getYWindowSize(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static float dpToPx(Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Smallest power of two that brings width and height within the limits.
	 */
	private static int getSampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sampleSize = 1;
		while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Decodes the file at no more than maxWidth x maxHeight, keeping its proportions. The bitmap is
	 * null when the file cannot be decoded.
	 */
	public static ScaledImage getScaledImage(File file, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sampleSize = getSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return new ScaledImage(bitmap, sampleSize);
	}

	/**
	 * Decodes the picture behind the uri at no more than maxWidth pixels wide. The previous bitmap
	 * of the caller is recycled once the new one is decoded. Null when the uri cannot be read.
	 */
	public static Bitmap getResizedBitmapFromUri(Context context, Uri uri, Bitmap previous, int maxWidth) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxWidth, Integer.MAX_VALUE);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap result;
			try {
				result = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			if (result != null && previous != null && previous != result && !previous.isRecycled()) {
				previous.recycle();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes the file scaled to the given height, keeping its proportions. Null when the file
	 * cannot be decoded.
	 */
	public static Bitmap getResizeBitmapFromUrl(String path, int height) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null || bitmap.getHeight() == 0) {
			return bitmap;
		}
		int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The bitmap cut to a circle on a transparent background, with the shorter side as diameter.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * File path of a picture uri: the path itself for file uris, the media store's data column for
	 * content uris.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				if (path != null) {
					return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri.getPath();
	}

	/**
	 * Rotates the bitmap as the EXIF orientation of the picture behind the uri says, so it shows
	 * upright. The bitmap is returned as it is when there is no orientation to apply.
	 */
	public static Bitmap getBitmapInCorrectOrientation(Context context, Bitmap bitmap, Uri uri) {
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			ExifInterface exif = new ExifInterface(getRealPathFromURI(context, uri));
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degrees = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degrees = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degrees = 270;
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
