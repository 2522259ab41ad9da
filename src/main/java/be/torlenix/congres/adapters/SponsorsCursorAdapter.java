/*
 * Binds sponsor rows, each with a title, an image and a locations line that is loaded off the main
 * thread. bindView shows cached locations when present; otherwise it starts a
 * SmoothLocationResolver thread, which queries the database and posts the result to the handler.
 * The handler applies the result only if the row's locations view is still tagged with the same
 * sponsor id, and then caches it in locationCache under that id. A null cache entry means not yet
 * loaded, while an empty string means loaded with no locations and hides the line.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.AsyncImageLoader;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SponsorsCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	// holds array to store locations
	private final SparseArrayCompat<String> locationCache;
	/**
	 * Created in the constructor, so it delivers messages on that thread's Looper, where the views
	 * can be updated.
	 */
	private final Handler handler;
	private Context context;

	public SponsorsCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		locationCache = new SparseArrayCompat<String>();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The message's what field carries the sponsor id, which is used as the cache key.
				Object[] payload = (Object[]) msg.obj; // 0 - tv // 1 - values // 2 - id
				TextView tv = (TextView) payload[0];
				String output = (String) payload[1];
				// check if still right id
				if (payload[2].equals(tv.getTag())) {
					// check if there are some locations available
					if (TextUtils.isEmpty(output)) {
						tv.setVisibility(View.GONE);
					} else {
						tv.setVisibility(View.VISIBLE);
						tv.setText(output);
					}
					// add to cache
					locationCache.put(msg.what, output);
				}
			}
		};
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.sponsors_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.locations = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// Columns are read by position (0 is the title, 1 the sponsor id, 2 the image id), so the
		// query's column order matters.
		holder.title.setText(cursor.getString(0));
		int id = cursor.getInt(1);

		// The handler compares against this tag when the background result arrives.
		holder.locations.setTag(Integer.valueOf(id));
		int imageId = cursor.getInt(2);

		if (holder.image.getTag() == null
				|| !((Integer) holder.image.getTag()).equals(imageId)) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageId);
			holder.image.setTag(Integer.valueOf(imageId));
		}

		String locations = locationCache.get(id);
		if (locations != null) {
			if (TextUtils.isEmpty(locations))
				holder.locations.setVisibility(View.GONE);
			else {
				holder.locations.setVisibility(View.VISIBLE);
				holder.locations.setText(locations);
			}
		} else { // start smooth load of missing data
			// Every bind of an id not yet in the cache starts a new thread, so a sponsor can be
			// queried more than once before its first result is cached.
			new SmoothLocationResolver(holder.locations, id).start();
		}
	}

	private String getLocations(int id) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
				SQLiteDataHelper.class);
		try {
			// Runs on the resolver thread, and the helper is released in finally even if the query
			// throws.
			return dbHelper.getPreparedQueries()
					.getItemLocationsList(true, 6, Global.currentLanguage, id, false);
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	private class SmoothLocationResolver extends Thread {

		private TextView tv;
		private int id;

		private SmoothLocationResolver(TextView tv, int id) {
			this.tv = tv;
			this.id = id;
		}

		@Override
		public void run() {
			// load locations for sponsor
			String locations = getLocations(id);
			// put new locations to view
			handler.sendMessage(handler.obtainMessage(id, new Object[] { tv, locations, id }));
		}
	};

	private class ViewHolder {
		TextView title, locations;
		ImageView image;
	}
}
