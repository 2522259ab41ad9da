/*
 * Binds participant rows from a cursor into list rows that show a composed name, an optional
 * company line, an image and a favorite star that toggles the stored favorite flag. The
 * constructor requires a context implementing UpdateFragmentListener and reads the two star colors
 * once, through a helper it releases at once. newView keeps the row views in a ViewHolder tag.
 * bindView builds the name, fills the holder and stores the row's _id as the star's view id. The
 * shared click listener reads that id back to load, flip and save the participant, then asks for a
 * fragment refresh.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ParticipantModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ParticipantsCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private ParticipantModel model;
	private Context context;
	private UpdateFragmentListener updateFragmentListener;

	private int favoriteActive;
	private int favoriteInactive;

	public interface UpdateFragmentListener {
		void updateFragments();
	}

	public ParticipantsCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		if (context instanceof UpdateFragmentListener)
			this.updateFragmentListener = (UpdateFragmentListener) context;
		else
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

		// getHelper is paired with releaseHelper in finally, so the helper's reference count stays
		// balanced if a color read throws.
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
		final View v = inflater.inflate(R.layout.participant_list_row, parent, false);
		final ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		// One listener serves every row; the star's id and tag, set in bindView, tell it which
		// participant was clicked.
		holder.favorite.setOnClickListener(onClickListener);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// These names must match the query's columns; getColumnIndex returns -1 for a column that
		// is absent.
		final int firstName = cursor.getColumnIndex("localizedParticipantFirstName");
		final int lastName = cursor.getColumnIndex("localizedParticipantFullName");
		final int insertion = cursor.getColumnIndex("insertion");
		final int _id = cursor.getColumnIndex("_id");
		final int favorite = cursor.getColumnIndex("favorite");
		final int image = cursor.getColumnIndex("image");
		final int company = cursor.getColumnIndex("company");

		// The name is built as the localizedParticipantFullName value, a comma, an optional
		// insertion and then the first name. For example, "Berg", "van den" and "Anna" give "Berg,
		// van den Anna", and an empty insertion gives "Berg, Anna".
		final StringBuilder participantName = new StringBuilder();
		participantName.append(cursor.getString(lastName)).append(", ");
		final String insertionValue = cursor.getString(insertion);
		if (!TextUtils.isEmpty(insertionValue))
			participantName.append(insertionValue).append(' ');
		participantName.append(cursor.getString(firstName));

		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(participantName);
		// The star carries the holder for recoloring and the row's _id as the database key for the
		// click listener.
		holder.favorite.setTag(holder);
		holder.favorite.setId(cursor.getInt(_id));
		holder.favorite.setColor(cursor.getInt(favorite) > 0 ? favoriteActive : favoriteInactive);

		final int imageDefaultId = cursor.getInt(image);
		// The tag holds the last requested image id, so a recycled view starts a new load only
		// when the id differs; the old bitmap is cleared first.
		if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageDefaultId) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageDefaultId);
			holder.image.setTag(imageDefaultId);
		}

		final String companyText = cursor.getString(company);
		// A null or empty company hides the subtitle with GONE. A non-empty one sets it visible
		// again, because a recycled view may still be hidden from an earlier row.
		if (!TextUtils.isEmpty(companyText)) {
			holder.subTitle.setText(companyText);
			holder.subTitle.setVisibility(View.VISIBLE);
		} else {
			holder.subTitle.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		private TextView title;
		private TextView subTitle;
		private ImageView image;
		StarView favorite;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// The participant is reloaded by the id stored on the star, and the star is
				// recolored to the inverse of the stored flag before that flag is flipped and
				// saved.
				model = databaseHelper.getParticipantsDAO().queryForId(v.getId());
				final boolean favorite = model.isFavorite();
				final ViewHolder holder = (ViewHolder) v.getTag();
				holder.favorite.setColor(favorite ? favoriteInactive : favoriteActive);
				model.setFavorite(!favorite);
				databaseHelper.getParticipantsDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (databaseHelper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};
}
