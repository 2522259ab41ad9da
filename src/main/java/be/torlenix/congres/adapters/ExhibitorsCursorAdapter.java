/*
 * Shows exhibitors from a cursor whose columns are read by position: title, exhibitor id,
 * favourite flag and image id. Each row gets its title, an image loaded through AsyncImageLoader,
 * a star coloured by favourite state and a location line looked up on a worker thread. A lookup
 * posts its result to a Handler, which fills the row only if it still shows the same exhibitor and
 * then caches the text by id. Tapping a star flips the stored favourite flag and asks the hosting
 * activity to refresh its fragments.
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
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ExhibitorModel;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ExhibitorsCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private ExhibitorModel model;
    /**
     * Star colours for favourite and non-favourite rows, read once in the constructor.
     */
    private int favoriteActive;
    private int favoriteInactive;
    /**
     * Location text by exhibitor id. Empty strings are cached too, so a row with no locations is
     * hidden on rebind without another lookup. Entries are never removed.
     */
    private final SparseArrayCompat<String> locationCache = new SparseArrayCompat<String>();
    private Context context;

    public ExhibitorsCursorAdapter(Context context, Cursor c) {
        // The third argument asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The host context receives the favourite-change callback, so any other context is
        // rejected before any setup.
        if (!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        updateFragmentListener = (UpdateFragmentListener) context;

        // Every getHelper must be matched by one releaseHelper so OpenHelperManager's reference
        // count is balanced. The finally block keeps that pairing even if reading a colour throws.
        SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, helper, context);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.exhibitor_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView)v.findViewById(R.id.title);
        holder.locations = (TextView)v.findViewById(R.id.sub_title);
        holder.image = (ImageView)v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        // One listener serves every star. It finds the exhibitor through the view id that bindView
        // assigns.
        holder.favorite.setOnClickListener(onClickListener);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(cursor.getString(0));

        // The exhibitor id goes two places: the location view's tag, used to reject late lookup
        // results, and the star's view id, which the click handler queries.
        int id = cursor.getInt(1);
        holder.locations.setTag(id);
        holder.favorite.setTag(holder);
        holder.favorite.setId(id);
        // Any positive value in column 2 counts as favourite.
        holder.favorite.setColor(cursor.getInt(2) > 0 ? favoriteActive : favoriteInactive);

        int image = cursor.getInt(3);
        // The tag holds the image id last requested for this reused row. A rebind from image 12 to
        // 12 keeps the picture, while 12 to 15 blanks the view and loads 15, so an old bitmap
        // never lingers.
        if (holder.image.getTag() == null || (Integer)holder.image.getTag() != image) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, image);
            holder.image.setTag(image);
        }

        // A cache hit, empty or not, is applied at once. A miss starts a thread, and the row shows
        // its previous text until the handler answers.
        String locations = locationCache.get(id);
        if (locations != null) {
            if (TextUtils.isEmpty(locations))
                holder.locations.setVisibility(View.GONE);
            else {
                holder.locations.setVisibility(View.VISIBLE);
                holder.locations.setText(locations);
            }
        }
        else new SmoothLocationResolver(holder.locations, id).start();
    }

    private class ViewHolder {
        TextView title;
        TextView locations;
        ImageView image;
        StarView favorite;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(ExhibitorsCursorAdapter.this.context,
                    SQLiteDataHelper.class);

            try {
                // The current flag is read from the database rather than the cursor, so the toggle
                // acts on the stored value.
                model = helper.getExhibitorsDAO().queryForId(v.getId());

                final boolean isFavorite = model.isFavorite();

                ((ViewHolder)v.getTag()).favorite.setColor(isFavorite ? favoriteInactive : favoriteActive);
                model.setFavorite(!isFavorite);

                helper.getExhibitorsDAO().update(model);
                updateFragmentListener.updateFragments();
            } finally {
                if (helper != null) OpenHelperManager.releaseHelper();
            }
        }
    };

    private class SmoothLocationResolver extends Thread {
        private TextView tv;
        private int id;

        private SmoothLocationResolver(TextView tv, int id) {
            this.tv = tv;
            this.id = id;
        }

        @Override
        public void run() {
            String locations = ExhibitorModel.getLocations(context, id);
            // what carries the id used as the cache key. obj bundles the view, the text and the id
            // so the handler can check the view still belongs to that exhibitor.
            handler.sendMessage(handler.obtainMessage(id, new Object[] {tv, locations, id}));
        }
    }

    /**
     * A Handler bound to the thread that builds the adapter, so handleMessage touches views on
     * that thread, not on the lookup thread.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Object[] o = (Object[]) msg.obj;
            TextView tv = (TextView) o[0];
            String text = (String) o[1];

            // If the row was rebound meanwhile, for example from exhibitor 7 to 9, the tag is 9
            // and 7's result is dropped uncached, so a later bind of 7 looks it up again.
            if (o[2].equals(tv.getTag()))
            {
                if (TextUtils.isEmpty(text))
                    tv.setVisibility(View.GONE);
                else
                {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(text);
                }

                locationCache.put(msg.what, text);
            }
        }
    };

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

}
