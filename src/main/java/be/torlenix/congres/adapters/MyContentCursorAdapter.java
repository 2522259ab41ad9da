/*
 * Lists the user's saved content items from a cursor, each with a link or file icon, a
 * download-state indicator for PDF files and a remove button. Each row view carries its file id,
 * title and link as keyed tags for whoever handles row clicks. The remove button runs
 * AttachOrDeleteMyContentTask for the row id. On success, it deletes any cached PDF for that item
 * and asks the hosting context, which must implement UpdateFragmentListener, to refresh its
 * fragments.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.FilesLoadController;
import be.torlenix.congres.tasks.AttachOrDeleteMyContentTask;
import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.LFUtils;

public class MyContentCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private Context context;

    private int interactiveColor;

    private class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView remove;
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This tag is the row _id that bindView puts on the remove button.
            final int id = (Integer) v.getTag();
            new AttachOrDeleteMyContentTask(context, id, false) {
                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    super.onPostExecute(isSuccess);
                    if (isSuccess) {
                        // The cached PDF is looked up under the offset file id, the same one
                        // bindView puts on the row, so a removed item keeps no local file.
                        if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
                            FilesUtils.deletePdfFile(getContext(), 1000000 + id);
                        }

                        updateFragmentListener.updateFragments();
                    }
                }
            }.execute();
        }
    };

    private UpdateFragmentListener updateFragmentListener;
    public interface UpdateFragmentListener {
        void updateFragments();
    }

    public MyContentCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Throws IllegalArgumentException when the context cannot receive refresh requests.
        if (context instanceof UpdateFragmentListener) {
            updateFragmentListener = (UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        // Cached once and used to tint each PDF row's loading spinner.
        interactiveColor = LFUtils.getInteractiveColor(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = inflater.inflate(R.layout.my_content_list_row, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.title = (TextView) v.findViewById(R.id.title);
        holder.icon = (ImageView) v.findViewById(R.id.icon);
        holder.remove = (ImageView) v.findViewById(R.id.btn_remove);

        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final int titleIndex = cursor.getColumnIndex("title");
        final int idIndex = cursor.getColumnIndex("_id");
        final int urlIndex = cursor.getColumnIndex("url");
        final int fileUrlIndex = cursor.getColumnIndex("fileUrl");

        String webUrl = cursor.getString(urlIndex);
        String fileUrl = cursor.getString(fileUrlIndex);
        int id = cursor.getInt(idIndex);

        holder.title.setText(cursor.getString(titleIndex));

        // Every row gets the same view id, so per-row data travels only in the keyed tags set
        // below.
        view.setId(R.id.my_content);
        // file ids of my-content items are the row id offset by 1000000
        view.setTag(R.id.id, 1000000 + id);
        holder.remove.setTag(id);
        holder.remove.setOnClickListener(onClickListener);
        view.setTag(R.id.title, cursor.getString(titleIndex));
        // A web URL wins over the file URL as the row's link.
        view.setTag(R.id.link, !TextUtils.isEmpty(webUrl) ? webUrl : fileUrl);

        // Both indicators are hidden first, so a recycled view from a PDF row does not keep them
        // on a link or non-PDF row.
        view.findViewById(R.id.fixed_state_indicator).setVisibility(View.GONE);
        view.findViewById(R.id.loading_state_indicator).setVisibility(View.GONE);

        int icon;
        if (!TextUtils.isEmpty(webUrl)) {
            icon = R.drawable.content_link;
        } else if (!TextUtils.isEmpty(fileUrl) && fileUrl.contains(".pdf")) {
            icon = R.drawable.content_file;

            View vFixedState = view.findViewById(R.id.fixed_state_indicator);
            ProgressBar vLoading = (ProgressBar) view.findViewById(R.id.loading_state_indicator);
            vLoading.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);

            // While a download for this file id is in progress, the spinner is shown. Otherwise
            // the fixed indicator is shown, with its background level set to 1 when the PDF exists
            // locally and 0 when it does not.
            boolean isLoading = FilesLoadController.getInstance().isTaskInProgress(1000000 + id);
            if (isLoading) {
                vFixedState.setVisibility(View.GONE);
                vLoading.setVisibility(View.VISIBLE);
            } else {
                vLoading.setVisibility(View.GONE);
                vFixedState.setVisibility(View.VISIBLE);
                boolean isFilesDownloaded = FilesUtils.isPdfFileExists(context, 1000000 + id);
                vFixedState.getBackground().setLevel(isFilesDownloaded ? 1 : 0);
            }
        } else {
            icon = R.drawable.content_file;
        }
        // The icon is applied as the icon view's background, not as its image.
        view.findViewById(R.id.icon).setBackgroundResource(icon);
    }
}
