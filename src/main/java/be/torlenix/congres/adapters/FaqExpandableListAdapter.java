/*
 * Builds an expandable FAQ list: groups are localized categories, and children are sections with a
 * title, a description and an arrow. Clicking a child's title or arrow toggles that section's open
 * flag in the database as an accordion, closing every other section. It then asks the hosting
 * activity to save its scroll position and refresh its fragments. Open state comes only from the
 * is_open column at bind time, so a click shows up only after the refreshed cursor is bound again.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.SectionModel;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

public class FaqExpandableListAdapter extends CursorTreeAdapter {

    private SectionModel section;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private final int categoryTitleIndex;
    private ChildrenCursorListener listener;
    /**
     * Maps section id to the holder most recently bound for it. It is filled in bindChildView.
     */
    private final HashMap<Integer, ChildHolder> childMap = new HashMap<Integer, ChildHolder>();
    /**
     * Read once in the constructor and used as every group header's background.
     */
    private final int categoryBarColor;
    private Context context;

    public FaqExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener listener) {
        super(cursor, context, true);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.context = context;
        categoryTitleIndex = cursor.getColumnIndex("localizedCategoryTitle");
        // The host context must provide the scroll-save and refresh callbacks that the click
        // handler calls.
        if (!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        updateFragmentListener = (UpdateFragmentListener) context;

        // Balances getHelper with releaseHelper even if reading the colour throws.
        SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        try {
            categoryBarColor = LFUtils.getCategoryBarColor(helper);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // A null cursor from a missing listener leaves the group without children.
        return listener != null ? listener.getChildrenFacilitiesCursor(groupCursor) : null;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View v = inflater.inflate(R.layout.faq_header, parent, false);
        ParentHolder holder = new ParentHolder();
        v.setTag(holder);
        holder.title = (TextView) v.findViewById(R.id.category_header);
        holder.arrow = (ImageView) v.findViewById(R.id.imageView);
        v.setBackgroundColor(categoryBarColor);
        return v;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        ParentHolder holder = (ParentHolder) view.getTag();
        String title = cursor.getString(categoryTitleIndex);
        holder.title.setText(title);
        // The arrow's enabled state follows isExpanded so its drawable can reflect the group
        // state.
        holder.arrow.setEnabled(isExpanded);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View v = inflater.inflate(R.layout.faq_list_row, parent, false);
        ChildHolder holder = new ChildHolder();
        v.setTag(holder);
        holder.title = (TextView)v.findViewById(R.id.title);

        // Title and arrow share one listener and both carry the section id as their view id, so a
        // tap on either toggles the same section.
        holder.title.setOnClickListener(onClickListener);
        holder.title.setTag(holder);
        holder.description = (TextView)v.findViewById(R.id.description);
        holder.arrow = (ImageView)v.findViewById(R.id.arrow);
        holder.arrow.setTag(holder);
        holder.arrow.setOnClickListener(onClickListener);
        return v;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildHolder holder = (ChildHolder) view.getTag();
        
        final int itemTitleIndex = cursor.getColumnIndex("item_title");
        // _id is the section id queried by the click handler.
        final int categoryIdIndex = cursor.getColumnIndex("_id");

        int id = cursor.getInt(categoryIdIndex);
        holder.title.setText(cursor.getString(itemTitleIndex));
        holder.title.setId(id);
        holder.arrow.setId(id);
        holder.description.setText(cursor.getString(cursor.getColumnIndex("localizedSectionDescription")));

        final int isOpenIndex = cursor.getColumnIndex("is_open");
        // Only is_open equal to 1 counts as open. There the description is enabled and the arrow
        // uses drawable level 0; any other value gives level 1 and a disabled description.
        if (cursor.getInt(isOpenIndex) == 1) {
            holder.description.setEnabled(true);
            holder.arrow.getBackground().setLevel(0);
        }
        else {
            holder.description.setEnabled(false);
            holder.arrow.getBackground().setLevel(1);
        }

        childMap.put(id, holder);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(context,
                    SQLiteDataHelper.class);

            try {
                // The scroll position is saved before the database changes, so the activity can
                // restore it after the fragments refresh.
                updateFragmentListener.updateCurrentScrollPosition();

                section = helper.getSectionsDAO().queryForId(v.getId());

                // The old state is captured from the loaded object before closeAllSections. The
                // in-memory section keeps that value, and createOrUpdate then writes the whole
                // object back.
                final boolean isOpen = section.isOpen();

                // Closing everything first means at most one section stays open. With A open and B
                // closed, tapping B leaves only B open, while tapping A leaves none open.
                helper.closeAllSections();

                section.setOpen(!isOpen);
                helper.getSectionsDAO().createOrUpdate(section);
                updateFragmentListener.updateFragments();
            } finally {
                if (helper != null) OpenHelperManager.releaseHelper();
            }
        }
    };

    private class ParentHolder {
        TextView title;
        ImageView arrow;
    }

    private class ChildHolder {
        TextView title;
        TextView description;
        ImageView arrow;
    }

    public interface ChildrenCursorListener {
        public Cursor getChildrenFacilitiesCursor(Cursor parentId);
    }

    public interface UpdateFragmentListener {
        public void updateCurrentScrollPosition();
        public void updateFragments();
    }

}
