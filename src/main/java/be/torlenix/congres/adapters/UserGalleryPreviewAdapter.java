/*
 * Shows a grid of user content images with an outside-driven multi-select mode, in which the last
 * position acts as an "add" tile. selectedItems holds the selected positions and animatePosition
 * the one most recently toggled. getView reads both to show the selected or unselected marker, to
 * play a scale animation on the toggled cell only, and to inset selected images by padding. Images
 * load asynchronously through the supplied ImageLoader with a tinted progress bar, and entries
 * with an empty URL show the add view instead.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import be.torlenix.congres.R;
import be.torlenix.congres.models.mainmodels.UserContentModel;
import be.torlenix.congres.utils.LFUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class UserGalleryPreviewAdapter extends BaseAdapter
{
	// -1 - no item to animate
	private int animatePosition = -1, padding;

	private LayoutInflater inflater;

	private DisplayImageOptions options;

	/**
	 * Shared by every cell's image and add views; the height is the width divided by 1.5, so a
	 * width of 300 gives a height of 200.
	 */
	private android.widget.FrameLayout.LayoutParams params;

	private List<UserContentModel> images;
	private ImageLoader imageLoader;
	/**
	 * Stores positions rather than models; setImages does not clear them.
	 */
	private List<Integer> selectedItems;

	private Animation scaleIn, scaleOut;

	private int actionBarColor, interactiveColor;

	public UserGalleryPreviewAdapter(Context context, List<UserContentModel> images, DisplayImageOptions options, ImageLoader imageLoader,
		int itemWidth, int actionBarColor)
	{
		inflater = LayoutInflater.from(context);
		this.options = options;
		this.images = images;
		this.imageLoader = imageLoader;
		this.actionBarColor = actionBarColor;
		selectedItems = new ArrayList<Integer>();
		params = new FrameLayout.LayoutParams(itemWidth, (int) (itemWidth / 1.5));

		scaleIn = AnimationUtils.loadAnimation(context, R.anim.scale_in);
		scaleOut = AnimationUtils.loadAnimation(context, R.anim.scale_out);
		// Selected images are inset by 7% of the cell width on each side, so a width of 300 gives
		// 21 px.
		padding = (int) (itemWidth * 0.07);

		interactiveColor = LFUtils.getInteractiveColor(context);
	}

	/**
	 * Replaces the list and redraws; the selection and animatePosition are kept.
	 */
	public void setImages(List<UserContentModel> images)
	{
		this.images = images;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		if (v == null)
			v = inflater.inflate(R.layout.images_preview_item, parent, false);

		// The position is autoboxed here, so contains compares values rather than treating it as
		// an index.
		boolean selected = selectedItems.contains(position);
		// The selection markers appear only once at least one item is selected, and never on the
		// last cell.
		boolean selectedMode = position != images.size() - 1 && !selectedItems.isEmpty();

		final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);
		View add = v.findViewById(R.id.add);
		ImageView image = (ImageView) v.findViewById(R.id.image);
		ImageView selectedView = (ImageView) v.findViewById(R.id.selected);
		ImageView unselectedView = (ImageView) v.findViewById(R.id.unselected);

		((View) selectedView.getParent()).setVisibility(selectedMode && selected ? View.VISIBLE : View.GONE);
		unselectedView.setVisibility(selectedMode && !selected ? View.VISIBLE : View.GONE);

		// mutate() gives this background its own state, so tinting it does not change the shared
		// drawable used by other rows.
		DrawableCompat.setTint(selectedView.getBackground().mutate(), actionBarColor);
		DrawableCompat.setTint(unselectedView.getBackground().mutate(), actionBarColor);

		image.setLayoutParams(params);
		add.setLayoutParams(params);

		// Animate only when selecting/deselecting
		if (position == animatePosition && !selectedItems.isEmpty())
		{
			// Only the most recently toggled cell animates, and only while a selection exists: a
			// newly selected cell scales out and a deselected one scales in with its padding
			// cleared. Deselecting the last selected item empties the list, so that cell goes
			// through the else branch and snaps back without animating.
			if (selected)
				image.startAnimation(scaleOut);
			else
			{
				image.startAnimation(scaleIn);
				image.setPadding(0, 0, 0, 0);
			}
		}
		else
		{
			// Other cells drop any running animation and take padding only when they are selected.
			image.clearAnimation();
			image.setPadding(selected ? padding : 0, selected ? padding : 0, selected ? padding : 0, selected ? padding : 0);
		}

		String url = images.get(position).getUrl();
		if (!TextUtils.isEmpty(url))
		{
			add.setVisibility(View.GONE);
			// The URL tag skips reloading when the recycled view already holds this image, so
			// redraws caused by selection do not restart loads.
			if (image.getTag() == null || !String.valueOf(image.getTag()).equals(url))
			{
				image.setTag(url);
				imageLoader.displayImage(url, image, options, new SimpleImageLoadingListener()
				{
					@Override
					public void onLoadingStarted(String imageUri, View view)
					{
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}
		else
			add.setVisibility(View.VISIBLE);

		return v;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty; getItem and getView still need a non-null list.
		return images == null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position)
	{
		return images.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Call this with the toggled position and its new state before refreshing; the last position
	 * resets animatePosition and is never stored.
	 */
	public void updateSelectedItems(int position, boolean checked)
	{
		// Do not animate for "add" button
		// Do not store it as selected
		if (position == images.size() - 1)
			animatePosition = -1;
		else
		{
			animatePosition = position;
			if (!checked)
			{
				// Removes the first matching entry; get(i) is unboxed, so == compares int values.
				// Unchecking a position that is not stored changes only animatePosition.
				for (int i = 0; i < selectedItems.size(); i++)
					if (selectedItems.get(i) == position)
					{
						selectedItems.remove(i);
						return;
					}
				return;
			}
			// Checking the same position twice stores it twice, and then it takes two unchecks to
			// remove it.
			selectedItems.add(position);
		}
	}

	/**
	 * Replaces the list rather than clearing it, so a list obtained earlier from getSelectedItems
	 * keeps its old contents; animatePosition is left as it was.
	 */
	public void clearSelectedItems()
	{
		selectedItems = new ArrayList<Integer>();
	}

	/**
	 * Returns the live list, so changes the caller makes to it affect what getView shows.
	 */
	public List<Integer> getSelectedItems()
	{
		return selectedItems;
	}
}
