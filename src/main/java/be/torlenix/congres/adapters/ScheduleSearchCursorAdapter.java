/*
 * Binds program search results from a cursor into list rows, each showing a title, a date-and-time
 * line, an image and a favorite star. newView builds the rows and gives every star one shared
 * click listener, and bindView fills a row from columns read by name. A star click reloads the
 * program by the star's view id and flips and saves its favorite flag. It then asks the hosting
 * activity to refresh its search fragment for that program's start time. The favorites setting and
 * both star colors are read once in the constructor, so an existing adapter keeps the values it
 * read then.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScheduleSearchCursorAdapter extends CursorAdapter {

	/**
	 * Must be implemented by the Context passed to the constructor; it is called after each
	 * favorite toggle with the toggled program's start time.
	 */
	public interface UpdateFragmentListener {
		void updateSearchFragment(Date date);
	}

	private LayoutInflater inflater;
	private UpdateFragmentListener updateFragmentListener;

	private Context context;
	private int favoriteActive, favoriteInactive;
	private boolean isExternalFavoritesEnabled;

	/**
	 * Holds the program loaded by the most recent star click and is overwritten on every click.
	 */
	private ProgramModel model;

	/**
	 * Filled with the long date, then the start time, then the end time.
	 */
	private static final String DATE_PATTERN = "%s | %s - %s";

	/**
	 * Throws IllegalArgumentException unless the context implements UpdateFragmentListener; the
	 * third super argument makes the cursor requery automatically.
	 */
	public ScheduleSearchCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, true);
		inflater = LayoutInflater.from(context);
		this.context = context;
		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else
			throw new IllegalArgumentException(
					"Activity must implement UpdateFragmentListener interface");

		// The helper is fetched and released inside the constructor, so the adapter holds no
		// helper reference between calls.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
				SQLiteDataHelper.class);
		try {
			isExternalFavoritesEnabled = ConfigUnits
					.getBoolean(dbHelper, "externalFavoritesEnabled");
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.schedule_search_list_row, parent, false);
		// The holder is stored as the row's tag so bindView on a recycled row can reach the child
		// views without searching again.
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);

		holder.date = (TextView) v.findViewById(R.id.title);
		holder.title = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		// One listener instance serves every row; it tells rows apart by the id and tag that
		// bindView sets on the star.
		holder.favorite.setOnClickListener(onClickListener);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns are looked up by name on every bind, so the cursor's query must expose all seven
		// of these column names.
		int titleIndex = cursor
				.getColumnIndex("localizedProgramsTitle"),
				startDateIndex = cursor.getColumnIndex("startTime"),
				endDateIndex = cursor.getColumnIndex("endTime"),
				idIndex = cursor.getColumnIndex("_id"),
				favoriteIndex = cursor.getColumnIndex("favorite"),
				generalIndex = cursor.getColumnIndex("general"),
				imageIndex = cursor.getColumnIndex("image");
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(titleIndex));

		String dirtyStartTime = cursor.getString(startDateIndex), dirtyEndTime = cursor
				.getString(endDateIndex);
		Date pureStartTime, pureEndTime;

		// If either timestamp fails to parse, the stack trace is printed and the date line keeps
		// whatever text the recycled row last had.
		try {
			// parsing date and time
			pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
			pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
			// filling item with data
			holder.date.setText(String.format(
					DATE_PATTERN, 
					new SimpleDateFormat("dd MMMM yyyy",
							new Locale(Global.currentLanguage)).format(pureStartTime)
							.toLowerCase(),
					DateUtils.format(context, DateUtils.Type.SCHEDULE, pureStartTime, false,
							null, Global.currentLanguage),
					DateUtils.format(context, DateUtils.Type.SCHEDULE, pureEndTime, false, null,
							Global.currentLanguage)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		int id = cursor.getInt(idIndex);
		// Star visibility is set on every bind because rows are recycled, and a row whose star was
		// hidden must be made visible again here.
		if (cursor.getInt(generalIndex) > 0) {
			// if item is not program, but some general event or something else,
			// we don't apply any favorite functionality to them
			holder.favorite.setVisibility(View.GONE);
		} else if (isExternalFavoritesEnabled) {
			holder.favorite.setVisibility(View.GONE);
		} else {
			holder.favorite.setVisibility(View.VISIBLE);
			holder.favorite.setTag(holder);// we put item holder into view tag
			// view id will be used for locate corresponding item in the model
			// when clicked
			holder.favorite.setId(id);
			boolean isFavorite = cursor.getInt(favoriteIndex) > 0;
			// apply the color matching the item's favorite state
			holder.favorite.setColor(isFavorite ? favoriteActive
					: favoriteInactive);
		}

		int imageId = cursor.getInt(imageIndex);
		// The image tag remembers the last requested image id, so loading is skipped when the
		// recycled row already asked for this image. Otherwise the bitmap is cleared first so the
		// old picture does not stay visible while the new one loads.
		if (holder.image.getTag() == null
				|| !((Integer) holder.image.getTag()).equals(imageId)) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageId);
			holder.image.setTag(Integer.valueOf(imageId));
		}
	}

	private class ViewHolder {
		TextView date, title;
		StarView favorite;
		ImageView image;
	}

	/*
	 * Loads the clicked program by the view id, toggles its favorite state
	 * and stores it in the database.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
					SQLiteDataHelper.class);
			try {
				// Reloads from the database rather than using the cursor, so the toggle starts
				// from the stored favorite state.
				model = dbHelper.getProgramsDAO().queryForId(v.getId());
				if (model.isGeneral() == false) {
					boolean currentState = model.isFavorite();
					ViewHolder item = (ViewHolder) v.getTag();
					// The star is recolored with the new state before the update is written.
					item.favorite.setColor(!currentState ? favoriteActive
							: favoriteInactive);
					model.setFavorite(!currentState);
					dbHelper.getProgramsDAO().update(model);
					// Notifies the activity so it can rebuild the list for the program's start
					// date and show the changed favorite flag.
					updateFragmentListener.updateSearchFragment(model.getStartTime());
				}
			} finally {
				if (dbHelper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};
}
