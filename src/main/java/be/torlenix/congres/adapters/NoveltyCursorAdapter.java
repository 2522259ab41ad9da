/*
 * Binds novelty rows from a cursor into list rows with a title, an image, a favorite star and,
 * when the feature is enabled, a visited-status indicator. The star toggles the stored favorite
 * flag. The constructor requires an UpdateFragmentListener context and reads the star colors and
 * two config flags once, through a helper it releases immediately. bindView picks the status level
 * from the visited column and, when the next-novelty flag is on, from comparing n_sequence with
 * availableNoveltyOrder, which callers set through the setter. The shared star click listener
 * reloads the item by the id stored on the star, flips its flag, saves it and asks for a refresh.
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
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.NoveltiesModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NoveltyCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private NoveltiesModel model;
	private Context context;
	private UpdateFragmentListener updateFragmentListener;

	public interface UpdateFragmentListener {
		void updateFragments();
	}

	private int favoriteActive;
	private int favoriteInactive;
	private boolean visitedVisible, isShowNextNovelty;
	/**
	 * This is the sequence number of the novelty to mark as next. bindView reads it, so rows bound
	 * before the setter is called compare against 0.
	 */
	private int availableNoveltyOrder = 0;

	public NoveltyCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		if (context instanceof UpdateFragmentListener)
			this.updateFragmentListener = (UpdateFragmentListener) context;
		else
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			favoriteActive = LFUtils.getFavoriteListColor(true, databaseHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, databaseHelper, context);
			// Both config flags are read only here, so a configuration change does not reach this
			// adapter until it is rebuilt.
			visitedVisible = ConfigUnits.getBoolean(databaseHelper, "isVisitedNoveltyFunctionalityEnabled");
			isShowNextNovelty = ConfigUnits.getBoolean(databaseHelper, "isShowNextNovelty");
		} finally {
			if (databaseHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.novelty_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		// One listener serves every row and finds its row through the star's id and tag, which
		// bindView sets.
		holder.favorite.setOnClickListener(onClickListener);
		v.setTag(holder);
		holder.status = (ImageView) v.findViewById(R.id.status);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		int title = cursor.getColumnIndex("title");
		int _id = cursor.getColumnIndex("_id");
		int favorite = cursor.getColumnIndex("favorite");
		int image = cursor.getColumnIndex("image");
		int visited = cursor.getColumnIndex("visited");
		int noveltyOrder = cursor.getColumnIndex("n_sequence");

		holder.title.setText(cursor.getString(title));
		// The holder on the star lets the listener recolor it, and the row's _id in the star's
		// view id is the key the listener queries by.
		holder.favorite.setTag(holder);
		holder.favorite.setId(cursor.getInt(_id));
		holder.favorite.setColor(cursor.getInt(favorite) > 0 ? favoriteActive : favoriteInactive);

		final int imageDefaultId = cursor.getInt(image);
		// The tag holds the last requested image id, so a recycled view reloads only when the id
		// changes; the old bitmap is cleared first.
		if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageDefaultId) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageDefaultId);
			holder.image.setTag(imageDefaultId);
		}
		if (visitedVisible) {
			// status drawable levels: 1 = visited, 2 = not visited / next, 3 = not yet available
			if (isShowNextNovelty) {
				int imageLevel;
				// Visited takes priority over sequence. With availableNoveltyOrder 4, a visited
				// row gets level 1 even with n_sequence 4, an unvisited row with n_sequence 4 gets
				// 2, and an unvisited row with n_sequence 7 gets 3.
				if (cursor.getInt(visited) > 0)
					imageLevel = 1;
				else {
					if (cursor.getInt(noveltyOrder) == availableNoveltyOrder)
						imageLevel = 2;
					else
						imageLevel = 3;
				}
				// The level is set on every bind so a recycled view never keeps the previous row's
				// level.
				holder.status.getBackground().setLevel(imageLevel);
			} else {
				// Without the next-novelty flag there are only two states: visited gives 1,
				// anything else gives 2.
				holder.status.getBackground().setLevel(cursor.getInt(visited) > 0 ? 1 : 2);
			}
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.status.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		private TextView title;
		private ImageView image;
		StarView favorite;
		ImageView status;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// The item is reloaded by the id that bindView stored on the star, and the star is
				// recolored at once to the inverse of the stored flag before that flag is flipped
				// and saved.
				model = databaseHelper.getNoveltiesDAO().queryForId(v.getId());
				final boolean favorite = model.isFavorite();
				final ViewHolder holder = (ViewHolder) v.getTag();
				holder.favorite.setColor(favorite ? favoriteInactive : favoriteActive);
				model.setFavorite(!favorite);
				databaseHelper.getNoveltiesDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (databaseHelper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};

	public int getAvailableNoveltyOrder() {
		return availableNoveltyOrder;
	}

	/**
	 * This does not call notifyDataSetChanged, so rows already on screen keep their status levels
	 * until they are rebound.
	 */
	public void setAvailableNoveltyOrder(int availableNoveltyOrder) {
		this.availableNoveltyOrder = availableNoveltyOrder;
	}
}
