/*
 * Fills the rows of a schedule list from a cursor of programs: title, a favorite star, a speakers
 * line, a time and location line, and an invitation state for meeting rows. Column indexes are
 * resolved once from the first cursor, so any later cursor must have the same columns. Speakers
 * and locations are looked up on short-lived background threads whose results return through two
 * handlers on the thread that built the adapter. Each result is checked against the id stored in
 * the target view's tag, so a recycled row never shows another row's data, and matching results
 * are cached per program id. Tapping a star flips the program's favorite flag in the database and
 * tells the hosting context, which must implement UpdateFragmentListener.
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
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.StarView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ScheduleCursorAdapter extends CursorAdapter {
	private UpdateFragmentListener updateFragmentListener;
	private final int titleIndex;
	private final int startDateIndex;
	private final int endDateIndex;
	private final int idIndex;
	private final int favoriteIndex;
	/**
	 * Index of the "usedForMeetings" column; a value above zero marks a meeting row.
	 */
	private final int userForMeetings;
	private final int generalIndex;
	private final int stateIndex;
	/**
	 * Speaker text per program id; an empty string is cached too and means the speakers line is
	 * hidden.
	 */
	private final SparseArrayCompat<String> speakersCache = new SparseArrayCompat<String>();
	private final SparseArrayCompat<String> subTitleCache = new SparseArrayCompat<String>();
	private LayoutInflater inflater;
	private boolean isExternalFavoritesEnabled;
	private int favoriteActive;
	private int favoriteInactive;
	private Context context;
	/**
	 * Holds the program most recently loaded by a star tap.
	 */
	private ProgramModel model;
	private int invitationUnknownColor;
	private int invitationAcceptedColor;
	private int invitationDeclinedColor;
	private String invitationUnknownText;
	private String invitationAcceptedText;
	private String invitationDeclinedText;
	// Change favorite state on click
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The helper is acquired for this tap only and released in the finally block, even if
			// the query or update throws.
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// The star's view id was set to the program id in bindView, so this loads the
				// program the tapped row shows.
				model = dbHelper.getProgramsDAO().queryForId(v.getId());
				if(!model.isGeneral()) {
					boolean favorite = model.isFavorite();
					((ViewHolder) v.getTag()).favorite.setColor(!favorite?favoriteActive:favoriteInactive);
					model.setFavorite(!favorite);
					dbHelper.getProgramsDAO().update(model);
					//Tells context to update the list fragments
					updateFragmentListener.updateListFragments(model.getStartTime());
				}
			} finally {
				if(dbHelper != null) OpenHelperManager.releaseHelper();
			}
		}
	};
	// Shows the speakers list resolved on a background thread
	private final Handler speakersHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message carries the target view, the looked-up text and the program id, in that
			// order, and msg.what is also the id.
			Object obj[] = (Object[]) msg.obj;
			TextView tv = (TextView) obj[0];
			// If the view has been rebound to another program, the result is dropped and not
			// cached, so a later bind of this id starts a new lookup.
			if(obj[2].equals(tv.getTag())) {
				String s = (String) obj[1];
				if(TextUtils.isEmpty(s)) {
					tv.setVisibility(View.GONE);
					tv.setText(null);
				}else {
					tv.setVisibility(View.VISIBLE);
					tv.setText(s);
				}
				speakersCache.put(msg.what, s);
			}
		};
	};
	/**
	 * Applies the resolved time and location line, with the same tag check and caching rule as the
	 * speakers handler.
	 */
	private final Handler subTitleHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Object obj[] = (Object[]) msg.obj;
			TextView tv = (TextView) obj[0];
			if(obj[2].equals(tv.getTag())) {
				String s = (String) obj[1];
				tv.setText(s);
				subTitleCache.put(msg.what, s);
			}
		};
	};
	
	public ScheduleCursorAdapter(Context context, Cursor c) {
		// The true flag asks the base adapter to requery automatically when the cursor's content
		// changes.
		super(context, c, true);
		inflater = LayoutInflater.from(context);
		this.context = context;
		titleIndex = c.getColumnIndex("localizedProgramsTitle");
		startDateIndex = c.getColumnIndex("startTime");
		endDateIndex = c.getColumnIndex("endTime");
		idIndex = c.getColumnIndex("_id");
		favoriteIndex = c.getColumnIndex("favorite");
		userForMeetings = c.getColumnIndex("usedForMeetings");
		generalIndex = c.getColumnIndex("general");
		stateIndex = c.getColumnIndex("meeting_state");
		// Any other context fails fast here, because star taps need somewhere to report to.
		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			// These settings and colors are read once, so later config changes only show up in a
			// new adapter.
			isExternalFavoritesEnabled = ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled");
			favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
		} finally {
			if(dbHelper != null) OpenHelperManager.releaseHelper();
		}
		invitationUnknownColor = context.getResources().getColor(R.color.invitation_pending);
		invitationAcceptedColor = context.getResources().getColor(R.color.invitation_accepted);
		invitationDeclinedColor = context.getResources().getColor(R.color.invitation_declined);
		invitationUnknownText = context.getString(R.string.invitation_pending);
		invitationAcceptedText = context.getString(R.string.invitation_accepted);
		invitationDeclinedText = context.getString(R.string.invitation_declined);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = inflater.inflate(R.layout.schedule_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
		holder.subTitle2 = (TextView) v.findViewById(R.id.sub_title_2);
		holder.state = (TextView) v.findViewById(R.id.sub_title_3);
		holder.favorite = (StarView) v.findViewById(R.id.favorite);
		// One shared listener serves every row and tells rows apart by the star's id and tag.
		holder.favorite.setOnClickListener(onClickListener);
		return v;
	}
	
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(titleIndex));
		final String dirtyStartTime = cursor.getString(startDateIndex);
		final String dirtyEndTime = cursor.getString(endDateIndex);
		final int id = cursor.getInt(idIndex);
		// General programs and meeting rows never show a star; other rows show it only when
		// external favorites are disabled.
		if(cursor.getInt(generalIndex) > 0 || cursor.getInt(userForMeetings) > 0) {
			holder.favorite.setVisibility(View.GONE);	
		} else if(!isExternalFavoritesEnabled) {
			holder.favorite.setVisibility(View.VISIBLE);
			holder.favorite.setTag(holder);
			holder.favorite.setId(id);
			holder.favorite.setColor((cursor.getInt(favoriteIndex) > 0)?favoriteActive:favoriteInactive);
		}else {
			holder.favorite.setVisibility(View.GONE);
		}
		// The tag is set before any lookup starts so the handler can tell whether this view still
		// belongs to the same id.
		holder.subTitle2.setTag(Integer.valueOf(id));
		String cachedData = speakersCache.get(id);
		if(cachedData != null) {
			if(TextUtils.isEmpty(cachedData)) {
				holder.subTitle2.setVisibility(View.GONE);
				holder.subTitle2.setText(null);
			}else {
				holder.subTitle2.setVisibility(View.VISIBLE);
				holder.subTitle2.setText(cachedData);
			}
		}else {
			// Each uncached bind starts a new thread, so fast scrolling can start several lookups
			// for one id before the cache is filled.
			new SmoothSpeakerResolver(holder.subTitle2, id).start();
		}
		String cachedSubTitleData = subTitleCache.get(id);
		holder.subTitle.setTag(Integer.valueOf(id));
		if(cachedSubTitleData != null) {
			holder.subTitle.setText(cachedSubTitleData);
		}else {
			// Builds the time range here, e.g. start S and end E give "S - E"; if parsing fails
			// the text stays empty and only the location may follow.
			StringBuilder time = new StringBuilder();
			try {
				Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
				Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
				time.append(DateUtils.format(context, DateUtils.Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage));
				time.append(" - ");
				time.append(DateUtils.format(context, DateUtils.Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage));
			} catch (Exception e) {
				e.printStackTrace();
			}
			new SmoothSubTitleResolver(holder.subTitle, id, time.toString()).start();
		}
		if(cursor.getInt(userForMeetings) > 0) {
			// valueOf needs the stored text to match a State constant exactly; any other text
			// throws IllegalArgumentException.
			InvitationModel.State stateValue = InvitationModel.State.valueOf(cursor.getString(stateIndex));
			switch (stateValue) {
			case UNKNOWN:
				holder.state.setText(invitationUnknownText);
				holder.state.setTextColor(invitationUnknownColor);
				break;
				
			case ACCEPTED:
				holder.state.setText(invitationAcceptedText);
				holder.state.setTextColor(invitationAcceptedColor);
				break;
				
			case DECLINED:
				holder.state.setText(invitationDeclinedText);
				holder.state.setTextColor(invitationDeclinedColor);
				break;
				
			// Any other state leaves the previous text and color in place but still shows the
			// view.
			default:
				break;
			}
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on a resolver thread and takes and releases its own helper reference for the query.
	 */
	private String getSpeakers(int id) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			String speakers = dbHelper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
			return speakers;
		} finally {
			if(dbHelper != null) OpenHelperManager.releaseHelper();
		}
	}
	
	/**
	 * Same pattern as getSpeakers, returning the location name for the program.
	 */
	private String getLocation(int id) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			String location = dbHelper.getPreparedQueries().getLocationNameForSchedules(Global.currentLanguage, id);
			return location;
		} finally {
			if(dbHelper != null) OpenHelperManager.releaseHelper();
		}
	}
	
	private class SmoothSpeakerResolver extends Thread {
		private TextView tv;
		private int id;
		
		private SmoothSpeakerResolver(TextView tv, int id) {
			this.tv = tv;
			this.id = id;
		}
		
		@Override
		public void run() {
			// Does the database lookup off the main thread and hands the result to
			// speakersHandler, with the id as msg.what.
			speakersHandler.sendMessage(speakersHandler.obtainMessage(id, new Object[] { tv, getSpeakers(id), id }));
		}
	}
	
	private class SmoothSubTitleResolver extends Thread {
		
		private SmoothSubTitleResolver(TextView tv, int id, String time) {
			this.tv = tv;
			this.id = id;
			this.time = time;
		}
		
		private TextView tv;
		private int id;
		private String time;
		
		@Override
		public void run() {
			// For time T and location L the line becomes "T, L"; an empty or null location leaves
			// just T.
			String location = getLocation(id);
			subTitleHandler.sendMessage(subTitleHandler.obtainMessage(id, 
					new Object[] { 
						tv, 
						!TextUtils.isEmpty(location)?String.format("%s, %s", time, location):time, 
						id }));
		}
	}
	
	private class ViewHolder {
		TextView title;
		TextView subTitle;
		TextView subTitle2;
		TextView state;
		StarView favorite;
	}
	
	/**
	 * Implemented by the context that hosts the list; it receives the start time of the program
	 * whose favorite flag changed.
	 */
	public interface UpdateFragmentListener {
		void updateListFragments(Date date);
	}
}
