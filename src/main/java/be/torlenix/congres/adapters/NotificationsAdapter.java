/*
 * Shows notification rows from a cursor, each with a title, a message whose links use a given
 * color, and an arrow that appears only when the notification carries an action. newView inflates
 * the row, sets the link color once and keeps the views in a ViewHolder tag. bindView fills those
 * views from the current row, preferring the plain title and message columns and falling back to
 * the localized ones.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;

public class NotificationsAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private int interactiveColor;

	public class ViewHolder {
		public TextView title, message;
		public ImageView arrow;
	}

	public NotificationsAdapter(Context context, Cursor c, int interactiveColor) {
		super(context, c, true);
		inflater = LayoutInflater.from(context);
		this.interactiveColor = interactiveColor;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.notifications_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.message = (TextView) view.findViewById(R.id.sub_title);
		// The link color is set once per inflated view because it does not depend on the row's
		// data.
		holder.message.setLinkTextColor(interactiveColor);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.arrow = (ImageView) view.findViewById(R.id.arrow);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		int titleColumn = cursor.getColumnIndex("title");
		int localizedTitleColumn = cursor.getColumnIndex("localizedTitle");
		int messageColumn = cursor.getColumnIndex("message");
		int localizedMessageColumn = cursor.getColumnIndex("localizedMessage");
		// TextUtils.isEmpty treats null and "" alike. A row with a null title and a localizedTitle
		// of "Welcome" shows "Welcome"; the message follows the same rule.
		holder.title.setText(TextUtils.isEmpty(cursor.getString(titleColumn)) ? cursor.getString(localizedTitleColumn)
			: cursor.getString(titleColumn));
		holder.message.setText(TextUtils.isEmpty(cursor.getString(messageColumn)) ? cursor
			.getString(localizedMessageColumn) : cursor.getString(messageColumn));

		// The arrow shows when type is non-empty, or otherwise when content_type is neither -1 nor
		// 0. For example, a null type with content_type 3 shows the arrow, and a null type with
		// content_type 0 hides it.
		boolean arrowVisible = false;
		int contentActionType = cursor.getInt(cursor.getColumnIndex("content_type"));
		String type = cursor.getString(cursor.getColumnIndex("type"));
		if (!TextUtils.isEmpty(type))
			arrowVisible = true;
		else if (contentActionType != -1 && contentActionType != 0)
			arrowVisible = true;

		// GONE removes the arrow's space from the row; it is set on every bind because views are
		// recycled.
		holder.arrow.setVisibility(arrowVisible ? View.VISIBLE : View.GONE);
	}
}
