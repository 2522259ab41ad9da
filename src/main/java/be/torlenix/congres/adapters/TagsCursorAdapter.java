/*
 * Shows a cursor of tags as rows with a title and a checkbox, and reads each checkbox's state from
 * the database rather than from the cursor. clickOnItem flips a tag's stored state, reads it back
 * into the clicked row, then tells an optional listener. Each database access gets the shared
 * ORMLite helper and releases it in a finally block, so every get is matched by a release.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TagsCursorAdapter extends CursorAdapter {

    public interface TagsListener {
        void onChanged();

    }

    private TagsListener listener;

    private Context context;
    private int actionType;
    private int eventId;
    private LayoutInflater inflater;
    private boolean newTypeOfTags;
    private int interactiveColor;


    public TagsCursorAdapter(Context context, Cursor c, int actionType, int eventId, boolean newTypeOfTags, int interactiveColor) {
        // Passing true asks CursorAdapter to requery the cursor when its content changes.
        super(context, c, true);
        this.context = context;
        this.actionType = actionType;
        this.eventId = eventId;
        this.inflater = LayoutInflater.from(context);
        this.newTypeOfTags = newTypeOfTags;
        this.interactiveColor = interactiveColor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Both row layouts must contain textViewTags and checkBoxTags, or the holder fields below
        // end up null.
        View v = inflater.inflate(newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, parent, false);
        ViewHolder holder = new ViewHolder();
        v.setTag(holder);
        holder.tag = (TextView) v.findViewById(R.id.textViewTags);
        holder.checker = (CheckBox) v.findViewById(R.id.checkBoxTags);
        ViewUtils.initCheckBox(holder.checker, interactiveColor);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor must expose these two columns; a missing one gives index -1 and the reads
        // below fail.
        int tagIndex = cursor.getColumnIndex("localizedTagsTitle");
        int idIndex = cursor.getColumnIndex("_id");

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.tag.setText(cursor.getString(tagIndex));
        // The checked state costs one database query per bound row, or two when actionType is 27
        // and the first finds nothing.
        holder.checker.setChecked(isSaved(cursor.getInt(idIndex)));
    }


    public void clickOnItem(View v, int id) {
        // The toggle starts from the stored state, and the checkbox is then set from a fresh read,
        // so the row shows what was actually saved.
        setIsSaved(id, !isSaved(id));
        ((CheckBox) v.findViewById(R.id.checkBoxTags)).setChecked(isSaved(id));
        if (listener != null)
            listener.onChanged();
    }

    public void setListener(TagsListener listener) {
        this.listener = listener;
    }

    private class ViewHolder {
        private TextView tag;
        private CheckBox checker;
    }

    private boolean isSaved(int id) {
        boolean isSaved;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The last argument to every query is true only when a nonzero eventId was given.
            if (actionType != 27)
                isSaved = dbHelper.getPreparedQueries().isTagSaved(id, actionType, eventId, eventId != 0);
            else {
                // action type 27 also counts tags saved under action type 1003
                boolean liked = dbHelper.getPreparedQueries().isTagSaved(id, actionType, eventId, eventId != 0);
                // Because of the short-circuit, the 1003 query runs only when the tag is not saved
                // under 27.
                isSaved = liked || dbHelper.getPreparedQueries().isTagSaved(id, 1003, eventId, eventId != 0);
            }
        } finally {
            if(dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
        return isSaved;
    }


    private void setIsSaved(int id, boolean save) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // For actionType 27 both rows get the same save value, which keeps isSaved's
            // either-one check consistent.
            dbHelper.getPreparedQueries().saveTag(id, actionType, eventId, eventId != 0, save);

            // action type 27 is mirrored to action type 1003
            if (actionType == 27)
                dbHelper.getPreparedQueries().saveTag(id, 1003, eventId, eventId != 0, save);
        } finally {
            if(dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }
}
