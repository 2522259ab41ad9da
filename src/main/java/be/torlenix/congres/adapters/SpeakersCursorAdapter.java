/*
 * Binds speaker rows from a cursor, each showing a composed name, a position and company line, an
 * image and a favorite star. newView gives every star one shared click listener, and bindView
 * fills the row and stores the speaker id on the star. A star click reloads the speaker by that
 * id, flips and saves its favorite flag, recolors the star and asks the hosting activity to
 * refresh its fragments. Both star colors are read from the database once, in the constructor.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SpeakersCursorAdapter extends CursorAdapter {

	/**
	 * Must be implemented by the constructor's Context; it is called after every favorite toggle.
	 */
	public interface UpdateFragmentListener {
		void updateFragments();
	}

	private LayoutInflater inflater;
	private UpdateFragmentListener updateFragmentListener;
	private int favoriteActive, favoriteInactive;
	private Context context;

	/**
	 * Holds the speaker loaded by the latest star click and is replaced on each click.
	 */
	private SpeakerModel model;

	/**
	 * Throws IllegalArgumentException when the context does not implement UpdateFragmentListener.
	 */
	public SpeakersCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, true);
		this.context = context;
		inflater = LayoutInflater.from(context);

		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else
			throw new IllegalArgumentException(
					"Activity must implement UpdateFragmentListener interface");

		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
				SQLiteDataHelper.class);
		try {
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.speakers_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		holder.favorite.setOnClickListener(onClickListener);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		int fistNameIndex = cursor
				.getColumnIndex("localizedSpeakerFirstName"), lastNameIndex = cursor
				.getColumnIndex("localizedSpeakerFullName"), insertionIndex = cursor
				.getColumnIndex("insertion"), idIndex = cursor
				.getColumnIndex("_id"), favoriteIndex = cursor
				.getColumnIndex("favorite"), imageIndex = cursor
				.getColumnIndex("image"), companyIndex = cursor
				.getColumnIndex("company"), positionIndex = cursor
				.getColumnIndex("position");

		// Constructing full name of speaker
		StringBuilder title = new StringBuilder();
		// The name is the value read at lastNameIndex, then ", " and the insertion, then the first
		// name. For example "Berg", "van" and "Anna" give "Berg, van Anna"; with no insertion the
		// result is "Berg, Anna", and with neither it is just "Berg".
		title.append(cursor.getString(lastNameIndex));
		String insertion = cursor.getString(insertionIndex), firstName = cursor
				.getString(fistNameIndex);
		if (!TextUtils.isEmpty(insertion)) {
			title.append(", ");
			title.append(insertion).append(' ');
		}
		if (!TextUtils.isEmpty(firstName)) {
			// The comma is added here only when the insertion branch did not already add it.
			if (TextUtils.isEmpty(insertion))
				title.append(", ");
			title.append(firstName);
		}

		holder.title.setText(title);
		// The holder and the speaker id stored on the star let the shared click listener reach the
		// row's views and the database record.
		holder.favorite.setTag(holder);
		holder.favorite.setId(cursor.getInt(idIndex));
		boolean isFavorite = cursor.getInt(favoriteIndex) > 0;
		holder.favorite.setColor(isFavorite ? favoriteActive : favoriteInactive);

		int imageId = cursor.getInt(imageIndex);
		// Skips reloading when the recycled row already requested this image id; otherwise it
		// clears the old bitmap before starting the asynchronous load.
		if (holder.image.getTag() == null
				|| !((Integer) holder.image.getTag()).equals(imageId)) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageId);
			holder.image.setTag(Integer.valueOf(imageId));
		}

		StringBuilder subTitle = new StringBuilder();
		subTitle.append(cursor.getString(positionIndex));

		String company = cursor.getString(companyIndex);
		// The separator is added only when a position was already written, so a company on its own
		// shows with no leading comma.
		if (!TextUtils.isEmpty(company))
			subTitle.append(subTitle.length() != 0 ? ", " : "")
					.append(company);

		String subTitleString = subTitle.toString();
		// The subtitle is hidden when position and company are both empty, and shown again on
		// recycled rows that have either one.
		if (!TextUtils.isEmpty(subTitleString)) {
			holder.subTitle.setText(subTitle);
			holder.subTitle.setVisibility(View.VISIBLE);
		} else
			holder.subTitle.setVisibility(View.GONE);
	}

	private class ViewHolder {
		ImageView image;
		StarView favorite;
		TextView title, subTitle;
	}

	/*
	 * Loads the clicked speaker by the view id, toggles its favorite state
	 * and stores it in the database.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
					SQLiteDataHelper.class);
			try {
				// Reads the stored speaker so the toggle starts from the database state rather
				// than from the cursor snapshot.
				model = dbHelper.getSpeakersDAO().queryForId(v.getId());
				boolean currentState = model.isFavorite();
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.favorite.setColor(!currentState ? favoriteActive : favoriteInactive);
				model.setFavorite(!currentState);
				dbHelper.getSpeakersDAO().update(model);
				// The activity is told only after the update is written, so a refresh reads the
				// new flag.
				updateFragmentListener.updateFragments();
			} finally {
				if (dbHelper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	};
}
