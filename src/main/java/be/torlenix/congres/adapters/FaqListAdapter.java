/*
 * Shows FAQ sections as a flat list: each row has a title, a description and an arrow whose look
 * follows the row's is_open column. Tapping the title or arrow closes all sections and stores the
 * tapped one with its previous state inverted. The hosting activity is then asked to save its
 * scroll position and reload, so the new state appears only after rebinding.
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
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.SectionModel;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FaqListAdapter extends CursorAdapter {

    private SectionModel section;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private Context context;

    public FaqListAdapter(Context context, Cursor c) {
        // autoRequery is true, so content changes requery the cursor.
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;

        // The host must implement the scroll-save and refresh callbacks the click handler uses.
        if (!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        updateFragmentListener = (UpdateFragmentListener) context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.faq_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        v.setTag(holder);
        holder.title = (TextView)v.findViewById(R.id.title);

        // Both title and arrow use the shared listener and get the section id as their view id in
        // bindView.
        holder.title.setOnClickListener(onClickListener);
        holder.title.setTag(holder);
        holder.description = (TextView)v.findViewById(R.id.description);
        holder.arrow = (ImageView)v.findViewById(R.id.arrow);
        holder.arrow.setTag(holder);
        holder.arrow.setOnClickListener(onClickListener);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        
        final int itemTitleIndex = cursor.getColumnIndex("item_title");
        final int categoryIdIndex = cursor.getColumnIndex("_id");

        // The section's _id becomes the id of both clickable views, which is what the click
        // handler queries.
        int id = cursor.getInt(categoryIdIndex);
        holder.title.setText(cursor.getString(itemTitleIndex));
        holder.title.setId(id);
        holder.arrow.setId(id);
        holder.description.setText(cursor.getString(cursor.getColumnIndex("localizedSectionDescription")));

        final int isOpenIndex = cursor.getColumnIndex("is_open");
        // Only is_open equal to 1 counts as open: the description is enabled and the arrow is set
        // to drawable level 0, while level 1 marks a closed row.
        if (cursor.getInt(isOpenIndex) == 1) {
            holder.description.setEnabled(true);
            holder.arrow.getBackground().setLevel(0);
        }
        else {
            holder.description.setEnabled(false);
            holder.arrow.getBackground().setLevel(1);
        }
    }

    private class ViewHolder {
        TextView title;
        TextView description;
        ImageView arrow;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(context,
                    SQLiteDataHelper.class);

            try {
                // The scroll position is saved before the database changes so it can be restored
                // after the refresh.
                updateFragmentListener.updateCurrentScrollPosition();

                section = helper.getSectionsDAO().queryForId(v.getId());

                final boolean isOpen = section.isOpen();

                // The section was already loaded with its old flag, so closing all first and then
                // saving the inverted flag keeps at most one section open. Tapping the open one
                // leaves none open.
                helper.closeAllSections();

                section.setOpen(!isOpen);
                helper.getSectionsDAO().createOrUpdate(section);
                updateFragmentListener.updateFragments();
            } finally {
                // The finally block releases the helper even if a query fails, keeping
                // OpenHelperManager's count balanced.
                if (helper != null) OpenHelperManager.releaseHelper();
            }
        }
    };

    public interface UpdateFragmentListener {
        public void updateCurrentScrollPosition();
        public void updateFragments();
    }

}
