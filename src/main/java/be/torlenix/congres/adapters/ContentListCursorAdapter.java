/*
 * Shows content-menu rows from a cursor as a text button with a per-item icon on the left and a
 * shared arrow on the right, and reports a click with the row's content type, content and title.
 * Left icons are decoded from image files by a background task and kept in a SparseArray keyed by
 * icon id, and every access to it synchronizes on the cache because the task writes to it from its
 * worker thread. Each ViewHolder keeps a weak link to its pending task; rebinding cancels that
 * task first, so a recycled row does not get the icon of its earlier item. The task clears the
 * link itself when it finishes or is cancelled.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.models.mainmodels.ContentListModel;
import be.torlenix.congres.tasks.AsyncTaskCompat;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ContentListCursorAdapter extends CursorAdapter {

    /**
     * Layout resource inflated for every row; it must contain content_list_button, which
     * ViewHolder looks up.
     */
    int mRowId;
    
    public interface OnContentClickListener {
        void onClick(ContentListModel.ContentType type, String content, String title);
    }

    private OnContentClickListener mListener;
    
    private Resources mRes;
    private int mIconSizePx;
    private Drawable mRightDrawable;
    /**
     * Entries are only ever added, so each distinct icon id is decoded at most once per adapter,
     * barring two loads racing for the same id.
     */
    private final SparseArray<Drawable> mLeftDrawablesCache = new SparseArray<>();
    
    private LayoutInflater inflater;
    
    public ContentListCursorAdapter(Context ctx, Cursor c, int rowId, OnContentClickListener l) {
        super(ctx, c, true);
        mListener = l;
        inflater = LayoutInflater.from(ctx);
        mRes = ctx.getResources();
        mRowId = rowId;
        mIconSizePx = mRes.getDimensionPixelSize(R.dimen.content_page_menu_icon_size);
        mRightDrawable = ViewUtils.getVectorDrawable(ctx, R.drawable.arrow_right);
        // Bounds are set explicitly because setCompoundDrawables draws with the drawable's
        // existing bounds.
        mRightDrawable.setBounds(0, 0, mRightDrawable.getIntrinsicWidth(), mRightDrawable.getIntrinsicHeight());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(mRowId, parent, false);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        // The whole row is clickable; the handler reads the type, content and title stored on its
        // holder.
        v.setOnClickListener(mBtnListener);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int titleIndex = cursor.getColumnIndex("localized_title");
        int iconIndex = cursor.getColumnIndex("image");
        int contentTypeIndex = cursor.getColumnIndex("content_type");
        int contentIndex = cursor.getColumnIndex("content");
        
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.getTextButton().setText(cursor.getString(titleIndex));
        
        int iconId = cursor.getInt(iconIndex);
        Drawable drLeft;
        // Synchronized because doInBackground writes to the cache from a worker thread.
        synchronized (mLeftDrawablesCache) {
            drLeft = mLeftDrawablesCache.get(iconId);
        }
        // Any earlier load for this recycled view is stopped before a new icon is chosen.
        holder.cancelTaskAndRemoveLink(); // cleaning
        if (drLeft != null) {
            holder.getTextButton().setCompoundDrawables(drLeft, null, mRightDrawable, null);
        } else {
            // The holder and the task reference each other only weakly, so neither keeps the other
            // alive.
            SetCompDrawablesTask task = new SetCompDrawablesTask(holder);
            holder.childTask = new WeakReference<>(task);
            task.safeExecute(iconId);
        }
        
        // valueOf throws IllegalArgumentException if content_type does not exactly match an enum
        // constant name.
        holder.contentType = ContentListModel.ContentType.valueOf(cursor.getString(contentTypeIndex));
        holder.content = cursor.getString(contentIndex);
        holder.title = cursor.getString(titleIndex);
    }

    private class SetCompDrawablesTask extends AsyncTaskCompat<Integer, Void, Drawable> {

        private WeakReference<ViewHolder> parentHolder;
        /**
         * Set in onPostExecute so cancelTaskAndRemoveLink unlinks a finished task without trying
         * to cancel it.
         */
        private boolean done = false;

        public SetCompDrawablesTask(ViewHolder vh) {
            parentHolder = new WeakReference<>(vh);
        }

        public boolean isDone() {
            return done;
        }
        
        @Override
        protected Drawable doInBackground(Integer... params) {
            // params[0] is the icon id read from the "image" column in bindView.
            File imageFile = ImageUtils.getImageFile(params[0]);
            Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            Drawable dr = new BitmapDrawable(mRes, bm);
            // Every icon is drawn as an mIconSizePx square, whatever the bitmap's own size.
            dr.setBounds(0, 0, mIconSizePx, mIconSizePx);
            synchronized (mLeftDrawablesCache) {
                // The drawable is cached even if the task is cancelled afterwards, so the next
                // bind of the same id hits the cache.
                mLeftDrawablesCache.put(params[0], dr);
            }
            return dr;
        }

        @Override
        protected void onCancelled(Drawable drawable) {
            if (parentHolder != null) {
                ViewHolder vh = parentHolder.get();
                if (vh != null) {
                    // The holder's link is cleared only if it still points at this task; a rebound
                    // holder may already point at a newer one.
                    if (vh.childTask != null && vh.childTask.get() == SetCompDrawablesTask.this) {
                        vh.cancelTaskAndRemoveLink();
                    }
                    parentHolder.clear();
                }
                parentHolder = null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // done is set first, so the cancelTaskAndRemoveLink call below only unlinks this task.
            done = true;
            if (parentHolder != null) {
                ViewHolder vh = parentHolder.get();
                if (vh != null) {
                    vh.getTextButton().setCompoundDrawables(drawable, null, mRightDrawable, null);
                    vh.cancelTaskAndRemoveLink();
                    parentHolder.clear();
                }
                parentHolder = null;
            }
        }
    }
    
    private class ViewHolder {
        private TextView textButton;
        private View base;
        public WeakReference<SetCompDrawablesTask> childTask;
        
        public ViewHolder(View v) {
            base = v;
        }
        
        public TextView getTextButton() {
            // Looked up on first use and kept for later binds.
            if (textButton == null) {
                textButton = (TextView) base.findViewById(R.id.content_list_button);
            }
            return textButton;
        }

        public void cancelTaskAndRemoveLink() {
            if (childTask != null) {
                SetCompDrawablesTask task = childTask.get();
                if (task != null) {
                    // Cancelling with true may interrupt the worker while it is still decoding.
                    if (!task.isCancelled() && !task.isDone()) {
                        task.cancel(true);
                    }
                    childTask.clear();
                }
                childTask = null;
            }
        }
        
        public ContentListModel.ContentType contentType;
        public String content;
        public String title;
    }

    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no listener set, row clicks are ignored.
            if (mListener != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                mListener.onClick(holder.contentType, holder.content, holder.title);
            }
        }
    };
}
