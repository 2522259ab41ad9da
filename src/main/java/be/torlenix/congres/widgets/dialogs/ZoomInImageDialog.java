/*
 * Enlarges a small on-screen image into a centred preview inside a transparent full-screen dialog,
 * and animates it back when tapped. The constructor hides the source view and records its screen
 * position and the window size, then calls init, whose show() runs onCreate to build the views.
 * Opening starts either at once or from the load callbacks in displayImage. It chains
 * startAnimation, which moves and scales the circular copy while the shade fades in, into
 * startCircleAnimation, which reveals the large image. Closing runs the chain in reverse and ends
 * by showing the source view again and dismissing.
 */
package be.torlenix.congres.widgets.dialogs;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.CircularImageView;
import be.torlenix.congres.widgets.CustomProgressDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ZoomInImageDialog extends ProgressDialog {

	/**
	 * The large preview is zoomIn times the logo size and sits in its own container, which stays
	 * invisible until the circular reveal shows it.
	 */
	private ImageView imageView;
	private ImageView subject;
	/**
	 * This circular copy is placed at the source's position and is the view that slides and scales
	 * between the source and the centre.
	 */
	private CircularImageView image;
	private FrameLayout parent;
	private View shadow;

	private OnCancelListener cancelListener;
	private int width;
	private int baseMargin;
	private int imageId;

	private int locationX;
	private int locationY;
	private int screenXSize;
	private int screenYSize;
	/**
	 * This is the scale factor between the small circle and the large preview; startAnimation also
	 * divides its move offsets by it.
	 */
	private int zoomIn = 3;
	private String originalUrl;
	/**
	 * Set on the first tap so that closing starts only once.
	 */
	private boolean animationStarted = false;
	/**
	 * These durations are in ms; getAnimation swaps which of the move and the scale gets each one,
	 * depending on direction.
	 */
	private int duration1 = 170;
	private int duration2 = 300;
	
	public ZoomInImageDialog(Context context, int imageId, ImageView view, String originalUrl) {
		super(context, R.style.ProgressDialog);
		this.subject = view;
		this.originalUrl = originalUrl;
		width = (int) context.getResources().getDimension(R.dimen.details_logo);
		baseMargin = (int) context.getResources().getDimension(R.dimen.base_margin);
		// The source stays hidden while its copy animates and is shown again on cancel or at the
		// end of closing.
		view.setVisibility(View.INVISIBLE);
		cancelListener = new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				view.setVisibility(View.VISIBLE);
			}
		};
		Rect rectf = new Rect();
		view.getLocalVisibleRect(rectf);
		int[] location = new int[2];
		// These screen coordinates of the source's top-left corner are where the move animations
		// start and end.
		view.getLocationOnScreen(location);
		locationX = location[0];
		locationY = location[1];
		screenXSize = (int) ImageUtils.getXWindowSize(getContext());
		screenYSize = (int) ImageUtils.getYWindowSize(getContext());
		init(context, imageId, cancelListener);
	}

	private void init(Context context, int imageId, OnCancelListener cancelListener) {
		// This stores the listener the constructor just built, which only makes the source visible
		// again.
		this.cancelListener = cancelListener;
		this.imageId = imageId;
		show();
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP | Gravity.RIGHT;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
		
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// On API 21 and up the status bar colour is read through a database helper, which the
		// finally block releases even if setting the colour throws.
		if(Build.VERSION.SDK_INT >= 21) {
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(LFUtils.getStatusBarColor(dbHelper));
			} finally {
				if(dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		if(cancelListener != null) {
			setOnCancelListener(cancelListener);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parent = new FrameLayout(getContext());
		shadow = new View(getContext());
		shadow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		shadow.setBackgroundColor(getContext().getResources().getColor(R.color.zoom_in_background));
		image = new CircularImageView(getContext());
		image.setBorderColor(getContext().getResources().getColor(R.color.action_bar_and_top_cel));
		image.setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));
		LayoutParams params = new LayoutParams(width, width);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		// The top margin equals the source's screen Y, so the copy starts level with the source,
		// right-aligned with baseMargin.
		params.setMargins(0, locationY,  baseMargin, 0);
		image.setLayoutParams(params);
		parent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing starts only once and later taps are ignored. fullScreen true asks for
				// the circular shrink first on API 21 and up.
				if(!animationStarted) {
					startAnimation(false, true);
					animationStarted = true;
				}
			}
		});
		imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		int newXSize = zoomIn * width;
		int newYSize = zoomIn * width;
		LayoutParams params2 = new LayoutParams(newXSize, newYSize);
		params2.gravity = Gravity.CENTER;
		// A bottom margin equal to the status bar height lifts the centred preview up from the
		// exact centre.
		params2.setMargins(0, 0, 0, getStatusBarHeight());
		
		FrameLayout newParent = new FrameLayout(getContext());
		newParent.setLayoutParams(params2);
		
		imageView.setLayoutParams(new LayoutParams(newXSize, newYSize));
		displayImage();
		parent.addView(shadow);
		parent.addView(image);
		newParent.addView(imageView);
		((View)imageView.getParent()).setVisibility(View.INVISIBLE);
		
		parent.addView(newParent);

		setContentView(parent);
		
		// Without a URL the image comes from imageId and opening starts at once. With a URL, the
		// small copy's load callbacks in displayImage start it.
		if(TextUtils.isEmpty(originalUrl)) {
			startAnimation(true, false);
		}
	}

	private void startAnimation(boolean startState, boolean fullScreen) {
		// When closing on API 21 and up, the large preview first shrinks, and its end callback
		// comes back here with fullScreen false to run the move.
		if (fullScreen && Build.VERSION.SDK_INT >= 21) {
			startCircleAnimation(startState);
		} else {
			
			// For example, a 1080×1920 screen with width 100 and zoomIn 3 gives margins of
			// (1080-300)/2 = 390 and (1920-300)/2 = 810, the left and top edges of a centred 300
			// px square.
			double firstStepMargin = (screenXSize - (double)zoomIn * width) / 2;
			double secondStepMargin = (screenYSize - (double)zoomIn * width) / 2;
			
			// With locationX 900 and locationY 200 the offsets are -((900-390)/3) = -170 and
			// (810-200)/3 = 203 after truncation. They are divided by zoomIn because the same set
			// also scales by zoomIn about the top-left corner, which multiplies the move back up.
			int newXSize = (int) -((locationX - firstStepMargin)/(double)zoomIn);
			int newYSize = (int) ((secondStepMargin - locationY)/(double)zoomIn);
			// Opening moves from 0 to the offsets and closing moves from the offsets back to 0.
			// The shade animation's end callback then drives the next step.
			image.startAnimation(getAnimation(startState ? 0 : newXSize, startState ? newXSize : 0, startState ? 0 : newYSize, startState ? newYSize : 0, startState));
			shadow.startAnimation(getShadowAnimation(startState));
		}
	}

	private void startCircleAnimation(boolean startState) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int cx = imageView.getMeasuredWidth() / 2;
	        int cy = imageView.getMeasuredHeight() / 2;
	        // For example, a 300 px preview gives finalRadius 150 and end 210; if 2 dp is 4 px,
	        // start is 146. Opening grows the reveal from start to end, and closing shrinks it
	        // from end to start.
	        int finalRadius = Math.max(imageView.getWidth(), imageView.getHeight()) / 2;
	        int start = finalRadius - LFUtils.getPixelsFromDp(getContext(), 2);
	        int end = (int) (finalRadius * 1.4);
	        Animator anim = ViewAnimationUtils.createCircularReveal(imageView, cx, cy, startState ? start : end, startState ? end : start);
	        ((View)imageView.getParent()).setVisibility(View.VISIBLE);
	        if(startState){
	        	image.clearAnimation();
	        	image.setVisibility(View.GONE);
	        }
	        anim.setDuration(duration1);
	        anim.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					// Only after closing does this swap back to the small copy and run the move
					// and shrink toward the source.
					if(!startState) {
						imageView.clearAnimation();
						((View)imageView.getParent()).setVisibility(View.GONE);
						image.setVisibility(View.VISIBLE);
						startAnimation(false, false);
					}
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
					
				}
			});
	        anim.start();
		}
	}

	/**
	 * Builds a move plus a scale about (0,0). When rev is true the scale goes from 1 to zoomIn,
	 * the move takes duration1 and the scale takes duration2; closing scales back to 1 and swaps
	 * the durations. fillAfter keeps the last frame, so the copy stays in place until the next
	 * animation.
	 */
	private AnimationSet getAnimation(int oldX, int newX, int oldY, int newY, boolean rev) {
		AnimationSet animSet = new AnimationSet(false);
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,oldX, Animation.ABSOLUTE,newX, Animation.ABSOLUTE,oldY, Animation.ABSOLUTE,newY);
		anim.setDuration(rev ? duration1 : duration2);
		animSet.addAnimation(anim);
		
		ScaleAnimation anim2 = new ScaleAnimation(rev ? 1 : zoomIn, rev ? zoomIn : 1, rev ? 1 : zoomIn, rev ? zoomIn : 1, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		anim2.setDuration(rev ? duration2 : duration1);
		animSet.addAnimation(anim2);
		animSet.setFillAfter(true);
		return animSet;
	}

	/**
	 * Fades the full-screen shade in when rev is true and out otherwise, over duration2, the
	 * longer step. Its end continues the chain: after opening it starts the circular reveal, and
	 * after closing it shows the source view and dismisses.
	 */
	private AnimationSet getShadowAnimation(boolean rev) {
		AnimationSet animSet = new AnimationSet(false);
		animSet.setDuration(duration2);
		AlphaAnimation anim = new AlphaAnimation(rev ? 0 : 1, !rev ? 0 : 1);
		animSet.addAnimation(anim);
		animSet.setFillAfter(true);
		animSet.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				if(!rev) {
					subject.setVisibility(View.VISIBLE);
					dismiss();
				} else {
					startCircleAnimation(rev);
				}
			}
		});
		return animSet;
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
	 * is not found.
	 */
	public int getStatusBarHeight() {
	      int result = 0;
	      int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getContext().getResources().getDimensionPixelSize(resourceId);
	      }
	      return result;
	}
	
	/**
	 * Fills both the small copy and the large preview; only the small copy's callbacks start the
	 * opening.
	 */
	private void displayImage() {
		if(TextUtils.isEmpty(originalUrl)) {
			AsyncImageLoader.displayImage(image, imageId);
			AsyncImageLoader.displayImage(imageView, imageId);
		} else {
			final CustomProgressDialog dialog = new CustomProgressDialog(getContext());
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
			ImageLoader imageLoader = ImageLoader.getInstance();
			// This configures the shared loader with default settings before the two loads.
			imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
			imageLoader.displayImage(originalUrl, image, options,
					new SimpleImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}

						@Override
						public void onLoadingFailed(	String imageUri, View view, FailReason failReason) {
							// If loading fails, the small copy falls back to the image for imageId
							// and the opening still runs.
							dialog.dismiss();
							AsyncImageLoader.displayImage(image, imageId);
							startAnimation(true, false);
						}

						@Override
						public void onLoadingComplete(	String imageUri, View view, Bitmap loadedImage) {
							dialog.dismiss();
							// Opening waits for the small copy, so it starts from an image that
							// has already loaded.
							startAnimation(true, false);
						}
					});
			imageLoader.displayImage(originalUrl, imageView, options,
					new SimpleImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}

						@Override
						public void onLoadingFailed(	String imageUri, View view, FailReason failReason) {
							dialog.dismiss();
							// The large preview falls back the same way but starts nothing, since
							// the reveal is driven by the shade animation.
							AsyncImageLoader.displayImage(imageView, imageId);
						}

						@Override
						public void onLoadingComplete(	String imageUri, View view, Bitmap loadedImage) {
							dialog.dismiss();
						}
					});
		}
	}
}
