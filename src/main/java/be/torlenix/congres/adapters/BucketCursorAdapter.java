/*
 * Binds bucket-list rows from a cursor to bucket_list_row views showing a title, either an
 * achieved date or a status icon, and a remove button. newView inflates a row, caches its child
 * views in a ViewHolder and attaches one shared remove listener; bindView fills the row and, in
 * COMPLETED mode, formats achievedDate in the given time zone. The remove button's view id carries
 * the row's _id, which the listener passes to NetworkingUtils.deleteBucketListItem; its update
 * callback asks the hosting activity to refresh its fragments. The context must implement
 * UpdateFragmentsInterface or the constructor throws.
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
import be.torlenix.congres.fragments.BucketsFragment;
import be.torlenix.congres.interfaces.UpdateFragmentsInterface;
import be.torlenix.congres.interfaces.UpdateInterface;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.NetworkingUtils;

public class BucketCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private BucketsFragment.Mode mode = BucketsFragment.Mode.ON_GOING;
    private String timeZone;
    private boolean isMyBuckets;
    private Context context;
    private UpdateFragmentsInterface updateFragmentsInterface;

    public BucketCursorAdapter(Context context, Cursor c, BucketsFragment.Mode mode, String timeZone, boolean isMyBuckets) {
        // Passing true asks CursorAdapter to requery when the cursor's content changes.
        super(context, c, true);
        this.mode = mode;
        inflater = LayoutInflater.from(context);
        this.timeZone = timeZone;
        this.isMyBuckets = isMyBuckets;
        this.context = context;
        // Checked before the cast so a wrong context fails with a clear message instead of a
        // ClassCastException.
        if (!(context instanceof UpdateFragmentsInterface)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentsInterface interface");
        }
        updateFragmentsInterface = (UpdateFragmentsInterface) context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.bucket_list_row, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.title = (TextView) v.findViewById(R.id.title);
        viewHolder.achievedDate = (TextView) v.findViewById(R.id.sub_title);
        viewHolder.status = (ImageView) v.findViewById(R.id.status);
        viewHolder.remove = (ImageView) v.findViewById(R.id.btn_remove);
        // One listener serves every row; it tells rows apart only through the view id set in
        // bindView.
        viewHolder.remove.setOnClickListener(onClickListener);
        v.setTag(viewHolder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        int idIndex = cursor.getColumnIndex("_id");

        viewHolder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        // mode is set only in the constructor, so every row of this adapter takes the same branch.
        if (mode == BucketsFragment.Mode.COMPLETED) {
            try {
                viewHolder.achievedDate.setText(DateUtils.getBucketWithTimeZone(timeZone).format(
                        DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("achievedDate")))));
                viewHolder.achievedDate.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                viewHolder.achievedDate.setText("");
                viewHolder.achievedDate.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            // The status value becomes the background drawable's level, so a status of 2 shows
            // whatever that drawable draws for level 2.
            viewHolder.status.getBackground().setLevel(status);
            viewHolder.status.setVisibility(View.VISIBLE);
        }
        viewHolder.remove.setTag(viewHolder);
        // the row id is carried in the view id for the delete handler
        viewHolder.remove.setId(cursor.getInt(idIndex));
        // Removal is offered only on the user's own bucket list.
        viewHolder.remove.setVisibility(isMyBuckets ? View.VISIBLE : View.GONE);

    }

    private class ViewHolder {
        TextView title;
        TextView achievedDate;
        ImageView status;
        ImageView remove;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v.getId() is the _id that bindView stored on the remove button.
            NetworkingUtils.deleteBucketListItem(context, v.getId(), new UpdateInterface() {
                @Override
                public void update() {
                    updateFragmentsInterface.updateFragments();
                }
            });

        }
    };
}
