/*
 * Backs an expandable list in which each group row is a day and each child row is a program
 * session on that day. The group cursor supplies the days, and each day's sessions are fetched
 * from the database helper when that group's children are needed. The first column of a group row
 * is a SQL date-time string: its first ten characters select the sessions, and the whole value,
 * once parsed, becomes the header text. Speaker lists are looked up per session id and kept in a
 * map for the adapter's lifetime, so each id is queried at most once unless the lookup returns
 * null.
 */
package be.torlenix.congres.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.DateUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProgramSessionAdapter extends CursorTreeAdapter {

	private LayoutInflater mInflater;
	private SQLiteDataHelper mHelper;
	private final String SPEAKERS_FORMAT;
	private final Map<Integer, String> mSpeakers;
	
	public ProgramSessionAdapter(Context context) {
		// No group cursor is given here, so the list stays empty until one is supplied to the
		// adapter.
		super(null, context);
		mInflater = LayoutInflater.from(context);
		mHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		// The localized label is followed by a space and the speaker list, e.g. label L and
		// speakers S give "L S".
		SPEAKERS_FORMAT = context.getString(R.string.program_speakers)+" %s";
		mSpeakers = new HashMap<Integer, String>();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are simply positions, so they are stable only while the group cursor keeps the
		// same order.
		return groupPosition;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// The group cursor's first column holds the day; keep only its date part
		String group = groupCursor.getString(0).substring(0, 10);
		// The trailing column names are exactly the ones bindChildView reads by name, so they must
		// stay in step with it.
		return mHelper.getPreparedQueries().programsForDay(Global.currentLanguage,
				0,
				false,
				group,
				false,
				true,
				null,
				"_id", "startTime", "endTime", "localizedProgramsTitle");
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		return mInflater.inflate(R.layout.list_header, parent, false);
	}

	@Override
	public View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.details_sessions_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		holder.time = (TextView) v.findViewById(R.id.date);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.speakers = (TextView) v.findViewById(R.id.speakers);
		return v;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		String text = "";
		try {
			// If the date does not parse, the header is shown blank rather than failing.
			text = DateUtils.PROGRAMS_TO_DATE.format(DateUtils.parseSqlDate(cursor.getString(0)));
		} catch (ParseException e) {}
		((TextView) view.findViewById(R.id.title)).setText(text);
	}

	@Override
	public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")));
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		// A cached empty string counts as a hit, so sessions without speakers are not queried
		// again; only a null result is looked up anew.
		String speakers = mSpeakers.get(id);
		if(speakers == null) {
			speakers = mHelper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
			mSpeakers.put(id, speakers);
		}
		// An empty speaker list hides the row even though the formatted label is still set as its
		// text.
		holder.speakers.setVisibility(TextUtils.isEmpty(speakers)?TextView.GONE:TextView.VISIBLE);
		holder.speakers.setText(String.format(SPEAKERS_FORMAT, speakers));
		String dirtyStartTime = cursor.getString(cursor.getColumnIndex("startTime"));
		String dirtyEndTime = cursor.getString(cursor.getColumnIndex("endTime"));
		try {
			Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
			Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
			// Shows start and end as 24-hour times, e.g. 9:05 to 10:30 becomes "09:05 - 10:30"; if
			// parsing fails the view keeps whatever time text it already held.
			holder.time.setText(String.format("%1$tH:%1$tM - %2$tH:%2$tM", pureStartTime, pureEndTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class ViewHolder {
		TextView time;
		TextView title;
		TextView speakers;
	}
	
}
