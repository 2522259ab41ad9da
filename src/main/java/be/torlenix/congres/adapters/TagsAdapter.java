/*
 * Shows tags as rows with a checkbox and a title, and toggles them on click. getView binds each
 * tag and stores a wrapper and the tag id in keyed view tags. clickOnItem reads that id back,
 * finds the TagModel in the list, flips its checked state and notifies the listener. With action
 * type 1005 the checked state is read from and written to the database through isSaved and
 * setIsSaved, not only kept in the model. Each database call takes and releases its own helper.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.TagModel;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class TagsAdapter extends ArrayAdapter<TagModel> {

    private LayoutInflater inflater = null;
    private MessageBoardTagsWrapper wrapper = null;
    private TagsListener listener;
    private int actionType;
    private int interactiveColor;
    /**
     * This is the same list passed to the superclass, so clickOnItem searches the items the
     * adapter displays.
     */
    private final List<TagModel> list;
    private ArrayList<Integer> savedTags = new ArrayList<Integer>();
    private boolean newTypeOfTags;

    public TagsAdapter(Context context, List<TagModel> items, boolean newTypeOfTags, int actionType, int interactiveColor) {
        super(context, newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, items);
        this.newTypeOfTags = newTypeOfTags;
        this.inflater = LayoutInflater.from(context);
        this.list = items;
        this.actionType = actionType;
        this.interactiveColor = interactiveColor;
    }

    public View getView(final int position, View row, ViewGroup parent) {

        if (row == null) {
            // A new row gets the wrapper as its plain tag and, further down, under R.id.view;
            // recycled rows read it back through the keyed tag.
            row = inflater.inflate(newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, parent, false);
            wrapper = new MessageBoardTagsWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper = (MessageBoardTagsWrapper) row.getTag(R.id.view);
        }

        TagModel tag = list.get(position);
        // applying custom colors
        ViewUtils.initCheckBox(wrapper.getCheckbox(), interactiveColor);
        // For action type 1005 each bind queries the database for the tag's saved state; otherwise
        // the model's own flag is used.
        if (actionType == 1005) {
            wrapper.getCheckbox().setChecked(isSaved(tag.getId()));
        } else
            wrapper.getCheckbox().setChecked(tag.isChecked());

        wrapper.getTags().setText(tag.getTitle());
        // The tag id stored here is how clickOnItem maps a clicked row back to its TagModel.
        row.setTag(R.id.id, Integer.valueOf(tag.getId()));
        row.setTag(R.id.view, wrapper);
        return row;
    }

    /**
     * Looks up its child views only when first asked and keeps them, so each row searches for them
     * once.
     */
    class MessageBoardTagsWrapper {

        private View base;
        private TextView tag;
        private CheckBox checker;

        public MessageBoardTagsWrapper(View base) {
            this.base = base;
        }

        public TextView getTags() {
            if (tag == null) {
                tag = (TextView) base.findViewById(R.id.textViewTags);
            }
            return tag;
        }

        public CheckBox getCheckbox() {
            if (checker == null) {
                checker = (CheckBox) base.findViewById(R.id.checkBoxTags);
            }
            return checker;
        }
    }

    /**
     * Expects a row built by getView; an id not found in the list is ignored and the listener is
     * not notified.
     */
    public void clickOnItem(View v) {
        TagModel tag = null;
        int tagId = ((Integer) v.getTag(R.id.id)).intValue();

        for (TagModel tempTag : list) {
            if (tempTag.getId() == tagId) {
                tag = tempTag;
                break;
            }
        }
        if (tag != null) {
            // For 1005 the new state is the opposite of the stored one, so a tag saved in the
            // database becomes unchecked, and setIsSaved then writes that state back.
            tag.setChecked(!(actionType == 1005 ? isSaved(tagId) : tag.isChecked()));
            ((CheckBox) v.findViewById(R.id.checkBoxTags)).setChecked(tag.isChecked());
            if (actionType == 1005) {
                setIsSaved(tagId, tag.isChecked());
            }
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public void setListener(TagsListener l) {
        this.listener = l;
    }

    public interface TagsListener {
        void onChanged();
    }

    public ArrayList<Integer> getSavedTags() {
        return savedTags;
    }

    //work with database
    private boolean isSaved(int id) {
        boolean result = false;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // For action type 27 a tag counts as saved if it is stored under either 27 or 1003.
            if (actionType != 27) {
                result = dbHelper.getPreparedQueries().isTagSaved(id, actionType, 0, false);
            } else {
                // action type 27 also checks tags saved under action type 1003
                result = dbHelper.getPreparedQueries().isTagSaved(id, actionType, 0, false)
                        || dbHelper.getPreparedQueries().isTagSaved(id, 1003, 0, false);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }

    private void setIsSaved(int id, boolean isSaved) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            dbHelper.getPreparedQueries().saveTag(id, actionType, 0, false, isSaved);
            // Action type 27 writes the same state under 1003 too, matching the check in isSaved.
            if (actionType == 27) {
                dbHelper.getPreparedQueries().saveTag(id, 1003, 0, false, isSaved);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

}
