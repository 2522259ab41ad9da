/*
 * Binds news rows from a cursor into list rows that show a localized title, a formatted date, an
 * image and a favorite star, and lets the star toggle the item's favorite flag in the database.
 * The constructor requires the context to implement UpdateFragmentListener and reads the two star
 * colors once, through a database helper it releases right away. newView inflates a row and keeps
 * its views in a ViewHolder stored as the row's tag. bindView fills that holder from the current
 * cursor row and puts the row's _id into the star's view id. The one shared click listener reads
 * that id back, flips the stored flag, recolors the star and asks the listener to refresh
 * fragments.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.NewsModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private NewsModel model;
	private Context context;
	private UpdateFragmentListener updateFragmentListener;

	private int favoriteActive;
	private int favoriteInactive;

	public interface UpdateFragmentListener {
		void updateFragments();
	}

	public NewsCursorAdapter(Context context, Cursor c) {
		// The third argument true turns on CursorAdapter's automatic requery when the cursor's
		// content changes.
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Checking this up front lets the click listener call updateFragments without a null
		// check; a context that does not implement the interface makes construction throw.
		if (context instanceof UpdateFragmentListener)
			this.updateFragmentListener = (UpdateFragmentListener) context;
		else
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

		// getHelper is paired with releaseHelper in finally, so the helper's reference count stays
		// balanced even if reading a color throws.
		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			favoriteActive = LFUtils.getFavoriteListColor(true, databaseHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, databaseHelper, context);
		} finally {
			if (databaseHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.news_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.date = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		// One listener instance serves every row. It finds the row's data through the star's id
		// and tag, which bindView sets.
		holder.favorite.setOnClickListener(onClickListener);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int title = cursor.getColumnIndex("localizedNewsTitle");
		int date = cursor.getColumnIndex("date_column");
		int image = cursor.getColumnIndex("image");
		int _id = cursor.getColumnIndex("_id");
		int favorite = cursor.getColumnIndex("favorite");

		final ViewHolder holder = (ViewHolder) view.getTag();
		// The date column holds epoch milliseconds. The date is formatted in the app's current
		// language, then lowercased and stripped of dots, so an abbreviated month such as "Janv."
		// becomes "janv".
		holder.date.setText(new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage)).format(new Date(
			cursor.getLong(date))).toLowerCase().replaceAll("\\.", ""));

		holder.title.setText(cursor.getString(title));

		final int imageDefaultId = cursor.getInt(image);
		// The image tag remembers which image id this recycled view last requested, so a load
		// starts only when the id changes. Clearing the bitmap first stops the previous row's
		// picture from showing while the new one loads.
		if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageDefaultId) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageDefaultId);
			holder.image.setTag(imageDefaultId);
		}
		// The holder goes on the star so the click listener can reach it. The row's _id goes into
		// the star's view id, which the listener uses as the database key.
		holder.favorite.setTag(holder);
		holder.favorite.setId(cursor.getInt(_id));
		// Any favorite value above zero counts as set.
		holder.favorite.setColor(cursor.getInt(favorite) > 0 ? favoriteActive : favoriteInactive);
	}

	private class ViewHolder {
		private TextView title;
		private TextView date;
		private ImageView image;
		StarView favorite;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// The item is loaded by the id that bindView put on the star. The star is
				// recolored at once rather than waiting for the cursor to requery, and
				// isFavoriteSetFromBackEnd is passed back unchanged.
				model = databaseHelper.getNewsDAO().queryForId(v.getId());
				final boolean favorite = model.isFavorite();
				final ViewHolder holder = (ViewHolder) v.getTag();
				// The colors are the inverse of the stored state because the flag is about to be
				// flipped.
				holder.favorite.setColor(favorite ? favoriteInactive : favoriteActive);
				model.setFavorite(!favorite, model.isFavoriteSetFromBackEnd());
				databaseHelper.getNewsDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (databaseHelper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};
}
