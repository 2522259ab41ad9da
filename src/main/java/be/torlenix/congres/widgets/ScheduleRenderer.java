/*
 * Lays out a one-day timetable as a scrollable grid and paints it onto an Android Canvas: rows are
 * locations, columns are half-hour slots from the earliest start hour to the last end hour of the
 * sessions, and each session becomes a coloured rounded box with its title, speakers and time
 * span. The constructor scales the sizes by screen density and loads the icons. initialize must
 * then run before draw, the getters or the touch methods, because it fills the row and item lists
 * and the grid metrics from the data and the canvas width. Item and Title hold rectangles in
 * content coordinates, with the time header height included in their tops; draw subtracts the
 * caller's scroll offsets to place them on screen and skips what falls outside. The touch methods
 * test a point against those same rectangles and keep the pressed id in a field that draw reads to
 * highlight the box until releaseTouch clears it.
 */
package be.torlenix.congres.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LocationModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleRenderer {

    /**
     * Slack in pixels added on each side when picking visible rows and columns and when culling
     * items, so boxes that only just touch the viewport edge are still drawn.
     */
    private final int CLIP_EPS = 4;
    /**
     * Sizes from here to SIZE_DASH are density-independent base values; the constructor multiplies
     * them by densityDpi / 160 and truncates the integer ones, so at 480 dpi FONT_SIZE_TIME
     * becomes 42 px and PADDING_TIME 12 px.
     */
    private float FONT_SIZE_TIME = 14;
    private float FONT_SIZE_LOCATION = 16;
    private float FONT_SIZE_ITEM_LARGE = 16;
    private float FONT_SIZE_ITEM_MEDIUM = 14;
    private int MARGIN_ITEM_HORZ = 4;
    private int MARGIN_ITEM_VERT = 6;
    private int MARGIN_ITEM_RADIUS = 6;
    private int MARGIN_LOCATION = 8;
    private int PADDING_ITEM = 8;
    private int PADDING_ITEM_ICON = 6;
    private int PADDING_INTERLINE = 4;
    private int PADDING_LOCATION = 8;
    private int PADDING_TIME = 4;
    private int SIZE_DASH = 8;
    
    /**
     * Grid shape set by initialize: one row per location and two columns per displayed hour, each
     * column being half an hour.
     */
    private int mNumberOfCols = 1;
    private int mNumberOfRows = 1;
    /**
     * Height of the time header band; the content y coordinates of titles and items include it.
     */
    private int mCapSizeTop = 0;
    /**
     * Width in pixels of one half-hour column; two of them make an hour.
     */
    private int mBlockWidth = 1;
    private int mBlockHeight = 1;
    /**
     * Height of the location label band at the top of each row; item boxes start below it.
     */
    private int mBlockCap = 1;
    private int mTotalWidth = 1;
    private int mTotalHeight = 1;
    /**
     * Hour of day shown in the first column; every x position is measured from this hour.
     */
    private int mTimeOffset;
    private int mInitialOffsetY = 0;
    private int mInitialOffsetX = 0;
    /**
     * Ids of the pressed item and title, or -1 for none; draw paints the matching box in the
     * pressed colour.
     */
    private long mTouchedItemId = -1;
    private long mTouchedTitleId = -1;
    private float mScaleFactor;
    
    final private int COLOR_TEXT_LOCATION  = 0xff000000;
    final private int COLOR_TEXT_TIME      = 0xffffffff;
    final private int COLOR_TEXT_ITEM      = 0xffffffff;
    final private int COLOR_BG_MAIN        = 0x00ffffff;
    /**
     * Fallback fill colours for sessions without their own colour, picked by row index modulo the
     * array length.
     */
    final private int[] COLOR_BG_LOCATIONS = new int[] { 0xff30a992, 0xffc77878, 0xffa170e5, 0xffdda22c, 0xff3da2eb };
    final private int COLOR_BG_TIME        = 0xff777777;
    final private int COLOR_BG_ITEM_PLAIN  = 0xffffffff;
    final private int COLOR_BG_ITEM_PRESSED= 0xaaf9a440;
    final private int COLOR_BG_LOCATION_ICON = 0xff444444;
    final private int COLOR_BG_LOCATION_TEXT = 0xffeeeeee;
    final private int COLOR_STROKE_GENERAL = 0xffa0a0a0;
    final private int COLOR_STROKE_ITEM_PLAIN = 0xff808080;
    final private int COLOR_STROKE_ITEM_PRESSED = 0xfff9a440;
    
    private Typeface TYPEFACE_NORMAL;
    private Typeface TYPEFACE_BOLD;
    private Typeface TYPEFACE_ITALIC;

	private Context context;
    private Bitmap BITMAP_LOCATION;
    private Bitmap BITMAP_SPEAKERS;
    private Bitmap BITMAP_DURATION;
    
    private Paint mPaint;
    private TextPaint mTextPaint;
    private PathEffect mDashEffect;
    
    private List<Item> mItems;
    private List<Title> mTitles;

    private String timeZone;
    private Calendar mDateStart;
    private Calendar mDateEnd;
    private boolean isToday;
    
    public ScheduleRenderer(Context context) {

		this.context = context;
    	TYPEFACE_NORMAL = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        TYPEFACE_BOLD = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        TYPEFACE_ITALIC = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
		final DisplayMetrics displayMetrics = 
	        context.getResources().getDisplayMetrics();
		// Density scale with 160 dpi as the baseline, so k is 1 there and 2 at 320 dpi.
		final float k = displayMetrics.densityDpi / 160.0f;
		FONT_SIZE_TIME *= k;
		FONT_SIZE_LOCATION *= k;
		FONT_SIZE_ITEM_LARGE *= k;
		FONT_SIZE_ITEM_MEDIUM *= k;
		MARGIN_ITEM_HORZ = (int)(MARGIN_ITEM_HORZ * k);
		MARGIN_ITEM_VERT = (int)(MARGIN_ITEM_VERT * k);
		MARGIN_ITEM_RADIUS = (int)(MARGIN_ITEM_RADIUS * k);
		MARGIN_LOCATION = (int)(MARGIN_LOCATION * k);
		PADDING_ITEM = (int)(PADDING_ITEM * k);
		PADDING_ITEM_ICON = (int)(PADDING_ITEM_ICON * k);
        PADDING_INTERLINE = (int)(PADDING_INTERLINE * k);
		PADDING_LOCATION = (int)(PADDING_LOCATION * k);
		PADDING_TIME = (int)(PADDING_TIME * k);
		SIZE_DASH = (int)(SIZE_DASH * k);
		// Icons are decoded once and reused by every draw call; their pixel sizes also enter the
		// label width and the text positions.
		BITMAP_LOCATION = BitmapFactory.decodeResource(context.getResources(), R.drawable.schedule_location);
        BITMAP_SPEAKERS = BitmapFactory.decodeResource(context.getResources(), R.drawable.schedule_speakers);
        BITMAP_DURATION = BitmapFactory.decodeResource(context.getResources(), R.drawable.schedule_duration);
		
    	mPaint = generatePaint();
    	// The text paint starts from the same anti-aliased, left-aligned settings. Both paints are
    	// shared and mutated by initialize and draw, so each drawing step sets the colour, style
    	// and font it needs.
    	mTextPaint = new TextPaint(mPaint);
    	mDashEffect = new DashPathEffect(new float[] { SIZE_DASH, SIZE_DASH }, 0);
    	
    	mDateStart = Calendar.getInstance();
        mDateEnd = Calendar.getInstance();

    }

    private Paint generatePaint() {
		final Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.LEFT);
    	// A stroke width of 0 draws hairlines, one device pixel wide regardless of canvas scaling.
    	p.setStrokeWidth(0);
		return p;
	}

    /**
     * Computes the grid from a day's locations and sessions. Titles are placed by their list
     * index, while each session goes into the row given by its getColumn value, so both must
     * follow the same ordering. scaleFactor sets how much of the canvas width one hour takes;
     * focusTime, clamped into the shown window, fixes the initial horizontal scroll; timeZone
     * decides which day counts as today and where the current-time line falls.
     */
    public void initialize(Date date, List<LocationModel> titles, List<ProgramModel> schedules, int canvasWidth, float scaleFactor, Date focusTime, boolean centerFocusPoint, String timeZone) {
        this.timeZone = timeZone;
        final Calendar c = Calendar.getInstance();

        // Starts as the whole day from date to date plus one day; both ends are narrowed to the
        // used hours further down.
        mDateStart.setTime(date);
        mDateEnd.setTime(date);
        mDateEnd.add(Calendar.DAY_OF_YEAR, 1);

        // Builds the current wall-clock time of the given zone inside a device-zone Calendar: the
        // device offset is removed to get UTC millis, then the target zone's offset is added.
        Calendar current = Calendar.getInstance();
        //Adjust to UTC
        long utc = current.getTime().getTime() - current.getTimeZone().getOffset(current.getTimeInMillis());
        //Set local date to current date for timeZone
        current.setTime(new Date(utc + TimeZone.getTimeZone(timeZone).getOffset(utc)));
        // Today means the zone-adjusted now lies strictly inside the full day; this is checked
        // before the window is narrowed.
        isToday = current.after(mDateStart) && current.before(mDateEnd);

        // True when the day has already passed; the initial horizontal scroll then jumps to the
        // last session instead of the focus time.
        boolean isAfter = current.after(mDateEnd);

        // Starts as an inverted range so the first session narrows it; with no sessions it stays
        // inverted and the check below falls back to the whole day.
        int timeStart = 23, timeEnd = 0;
        mScaleFactor = scaleFactor;

        //Calculate min/max times display on X axis
        for (ProgramModel entry : schedules) {
            c.setTime(entry.getStartTime());
            // A session that began before this day pulls the window back to midnight.
            if (entry.getStartTime().before(mDateStart.getTime())) {
                timeStart = 0;
            } else if (c.get(Calendar.HOUR_OF_DAY) < timeStart) {
                timeStart = c.get(Calendar.HOUR_OF_DAY);
            }

            c.setTime(entry.getEndTime());
            if (entry.getEndTime().before(mDateEnd.getTime())) {
                // An end on a full hour does not need that hour's column, so 14:00 contributes 13
                // while 14:30 contributes 14; an end at or after the day end pushes the range to
                // 23.
                if (c.get(Calendar.HOUR_OF_DAY) > timeEnd) timeEnd = c.get(Calendar.HOUR_OF_DAY) - (c.get(Calendar.MINUTE) == 0 ? 1 : 0);
            } else {
                timeEnd = 23;
            }
        }

        // Covers an empty schedule, or hours that leave start after end, by showing all 24 hours.
        if (timeStart > timeEnd) {
            timeStart = 0;
            timeEnd = 23;
        }
        mTimeOffset = timeStart;
        // Narrows the window to the shown hours: for timeStart 9 and timeEnd 17 it runs from 09:00
        // to 18:00, since mDateEnd moves back from the next midnight by 24 - 18 hours.
        mDateStart.add(Calendar.HOUR_OF_DAY, timeStart);
        mDateEnd.add(Calendar.HOUR_OF_DAY, timeEnd + 1 - 24);

        mNumberOfRows = titles.size();
        // Two half-hour columns per hour, both ends included: 9 to 17 gives 18 columns.
        mNumberOfCols = (timeEnd - timeStart + 1) * 2;
        
        mPaint.setTextSize(FONT_SIZE_TIME);
        // The header fits one line of time text with padding above and below.
        mCapSizeTop = Math.round(mPaint.getFontSpacing()) + PADDING_TIME * 2;

        // One hour spans canvasWidth * scaleFactor, so a 1080 px canvas at scale 0.5 gives 270 px
        // columns and 540 px hours.
        mBlockWidth = Math.round(canvasWidth * scaleFactor / 2);
        mBlockCap = Math.round(FONT_SIZE_LOCATION + PADDING_LOCATION * 2 + MARGIN_LOCATION);
        mPaint.setTextSize(FONT_SIZE_ITEM_LARGE);
        // Row height is the label band plus one large title line and room for four medium lines,
        // each part with interline spacing and item padding.
        mBlockHeight = mBlockCap + Math.round(mPaint.getFontSpacing() + PADDING_INTERLINE) + PADDING_ITEM;
        mPaint.setTextSize(FONT_SIZE_ITEM_MEDIUM);
        mBlockHeight += Math.round(mPaint.getFontSpacing() * 4 + PADDING_INTERLINE) + PADDING_ITEM;

        mTotalWidth = mBlockWidth * mNumberOfCols;
        mTotalHeight = (mBlockHeight * mNumberOfRows) + mCapSizeTop;

        //If we need to display total chart
        if (mTotalWidth < canvasWidth) {
            // A scaled grid narrower than the canvas is stretched to fill it; integer division can
            // leave pixels unused, e.g. 1080 / 18 = 60 fits exactly but 1000 / 18 = 55 leaves 10.
            mBlockWidth = canvasWidth / (mNumberOfCols == 0 ? 1 : mNumberOfCols);
            mTotalWidth = mBlockWidth * mNumberOfCols;
        }

		// Without a focus time the window start is used; a time outside the window is clamped to
		// its nearest end by reusing the window Calendars, which are only read afterwards.
		Calendar focus = Calendar.getInstance();
        if (focusTime != null) {
            //Calculate the offset
            focus.setTime(focusTime);
            if (focus.before(mDateStart)) {
                focus = mDateStart;
            } else if (focus.after(mDateEnd)) {
                focus = mDateEnd;
            }
        } else {
            focus = mDateStart;
        }
        // Focus position as a fraction of the window times total width: for a 09:00-18:00 window
        // 1080 px wide, a 12:00 focus gives 1080 * 3 / 9 = 360.
        mInitialOffsetX = Math.round((float)mTotalWidth * (focus.getTime().getTime() - mDateStart.getTime().getTime()) / (mDateEnd.getTime().getTime() - mDateStart.getTime().getTime()));

		// Shifts the initial scroll left by one column width (half an hour); near the window start
		// the offset can become negative.
		if (centerFocusPoint) {
			//Adjust to make current time in the center of the screen
			mInitialOffsetX -= mBlockWidth;
		}

        //Create titles list
        mTitles = new ArrayList<Title>();
        // The measuring uses the same bold label font that draw uses, so the stored widths match
        // the painted text.
        mTextPaint.setTextSize(FONT_SIZE_LOCATION);
        mTextPaint.setTypeface(TYPEFACE_BOLD);
        for (int row = 0; row < titles.size(); row++) {
            final LocationModel locationEntry = titles.get(row);
            final Title title = new Title(locationEntry.getId());
            title.setText(locationEntry.getUtilityTitle());
            title.setLeft(MARGIN_LOCATION);
            title.setFictive(locationEntry.isFictive());
            // Label width covers the left margin, the location icon, the measured text and padding
            // on both sides; this right edge also bounds the touch area.
            title.setRight(Math.round(MARGIN_LOCATION + BITMAP_LOCATION.getWidth() + mTextPaint.measureText(locationEntry.getUtilityTitle()) + PADDING_LOCATION * 2));
            title.setTop(mCapSizeTop + mBlockHeight * row + MARGIN_LOCATION);
            title.setBottom(mCapSizeTop + mBlockHeight * row + mBlockCap);
            mTitles.add(title);
    	}

        //Create items
        mItems = new ArrayList<Item>();
        // The earliest-starting session sets the initial vertical scroll; the latest-starting one
        // is tracked only for a past day.
        ProgramModel firstSchedule = null, lastSchedule = null;

        for (ProgramModel entry : schedules) {
            if (firstSchedule == null || firstSchedule.getStartTime().after(entry.getStartTime())) {
                firstSchedule = entry;
            }

            if (isAfter && (lastSchedule == null || lastSchedule.getStartTime().before(entry.getStartTime()))) {
                lastSchedule = entry;
            }

            Item item = new Item(entry.getId());
            item.setTitle(entry.getTitle());

            // A database helper is taken and released for each session; the release sits in
            // finally so the helper is returned even if the speaker query throws.
            SQLiteDataHelper helperDAO = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                String speakersText = helperDAO.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, entry.getId());
                item.setSpeakers(speakersText);
            }
            finally {
                if(helperDAO != null)
                    OpenHelperManager.releaseHelper();
            }

            // Time label in 24-hour form, e.g. 09:30 - 11:00.
            item.setTime(String.format("%1$tH:%1$tM - %2$tH:%2$tM", entry.getStartTime(), entry.getEndTime()));
            // A session's own colour string goes through Color.parseColor, which throws on a
            // string it cannot parse; without one, the row index picks from the palette, so row 7
            // takes the third entry.
            item.setColor(entry.getColor() != null ? Color.parseColor(entry.getColor()) : COLOR_BG_LOCATIONS[entry.getColumn() % COLOR_BG_LOCATIONS.length]);
            // The box covers its row below the label band, using getColumn as the row index.
            item.setTop(mCapSizeTop + (entry.getColumn()) * mBlockHeight + mBlockCap);
            item.setBottom(item.getTop() + mBlockHeight - mBlockCap);
            c.setTime(entry.getStartTime());
            if (entry.getStartTime().after(mDateStart.getTime())) {
                // x grows by two columns per hour past mTimeOffset plus a share for minutes; with
                // offset 9, 60 px columns and a 10:30 start, 1 * 120 + 30 * 120 / 60 = 180. Starts
                // at or before the window start are pinned to 0.
                item.setLeft((c.get(Calendar.HOUR_OF_DAY) - mTimeOffset) * mBlockWidth * 2 + c.get(Calendar.MINUTE) * mBlockWidth * 2 / 60);
            } else {
                item.setLeft(0);
            }
            c.setTime(entry.getEndTime());
            if (entry.getEndTime().before(mDateEnd.getTime())) {
                item.setRight((c.get(Calendar.HOUR_OF_DAY) - mTimeOffset) * mBlockWidth * 2 + c.get(Calendar.MINUTE) * mBlockWidth * 2 / 60);
            } else {
                // Sessions running to or past the window end stretch to the full grid width.
                item.setRight(mTotalWidth);
            }
            mItems.add(item);
        }

        if (firstSchedule != null) {
			// Scrolls down to the earliest session's row; the header height is not part of this
			// offset.
			mInitialOffsetY = firstSchedule.getColumn() * mBlockHeight;
        }
        if (lastSchedule != null) {
			c.setTime(lastSchedule.getStartTime());
			// For a past day the horizontal scroll is replaced by the x of the latest session
			// start, using the same formula as item left edges.
			mInitialOffsetX = (c.get(Calendar.HOUR_OF_DAY) - mTimeOffset) * mBlockWidth * 2 + c.get(Calendar.MINUTE) * mBlockWidth * 2 / 60;
        }

    }

	public int getWidth() {
		return mTotalWidth;
	}

	public int getHeight() {
		return mTotalHeight;
	}

	public int getInitialOffsetY() {
		return mInitialOffsetY;
	}

	public int getInitialOffsetX() {
		return mInitialOffsetX;
	}

	/**
	 * Paints the part of the grid visible at the given scroll offsets. Time labels scroll with
	 * offsetX only, location labels with offsetY only, items with both. Steps run in order:
	 * header, location labels, items, borders, then the now-line, each under its own clip.
	 */
	public void draw(Canvas canvas, final int canvasWidth, final int canvasHeight, final int offsetX, final int offsetY) {

        // Visible ranges end exclusive and widen by CLIP_EPS: with 300 px rows, offsetY 650, a
        // 1000 px canvas and a 50 px header, (650 + 4 + 1000 - 50) / 300 + 1 = 6, so rows 2 to 5
        // are drawn.
        final int fromRow = Math.max(0, (offsetY - CLIP_EPS) / mBlockHeight);
        final int toRow = Math.min(mNumberOfRows,
                (offsetY + CLIP_EPS + canvasHeight - mCapSizeTop) / mBlockHeight + 1);
        final int fromCol = Math.max(0, (offsetX - CLIP_EPS) / mBlockWidth);
        final int toCol = Math.min(mNumberOfCols,
                (offsetX + CLIP_EPS + canvasWidth) / mBlockWidth + 1);

        //Clear background
        mPaint.setStyle(Style.FILL);
        mPaint.setColor(COLOR_BG_MAIN);
        canvas.drawRect(0, 0, canvasWidth, canvasHeight, mPaint);

        //Draw time bar
        canvas.clipRect(0, 0, canvasWidth, canvasHeight, Op.REPLACE);

        //Draw time titles
        mPaint.setStyle(Style.FILL);
		mPaint.setColor(COLOR_BG_TIME);
		canvas.drawRect(0, 0, canvasWidth, mCapSizeTop, mPaint);
    
		//Draw time lines
        mPaint.setTextSize(FONT_SIZE_TIME);
        for (int i = fromCol; i < toCol; ++i) {
			// Below a scale of 0.5 the half-hour lines and labels are skipped, so only full hours
			// show.
			if (i % 2 == 1 && mScaleFactor < 0.5f) {
				continue;
	    	}
            mPaint.setStyle(Style.STROKE);
            mPaint.setColor(COLOR_STROKE_GENERAL);
            mPaint.setPathEffect(mDashEffect);
            canvas.drawLine(-offsetX + mBlockWidth * i, 0, -offsetX + mBlockWidth * i,
	            canvasHeight, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setColor(COLOR_TEXT_TIME);
            mPaint.setStyle(Style.FILL);
			// Even columns are full hours and odd ones half past: column 5 with offset 9 reads
			// 11:30.
			String str = String.format("%02d:%02d", i / 2 + mTimeOffset, i % 2 * 30);
			// A baseline at -ascent plus padding puts the glyph tops PADDING_TIME below the canvas
			// top.
			canvas.drawText(str, -offsetX + mBlockWidth * i + PADDING_TIME, -mPaint.ascent() + PADDING_TIME, mPaint);
		}

        //Draw location bar
        canvas.clipRect(0, mCapSizeTop, canvasWidth, canvasHeight, Op.REPLACE);

        // Labels are drawn under the clip set just above, which starts below the header, so rows
        // scrolled upward vanish beneath it.
        mTextPaint.setTextSize(FONT_SIZE_LOCATION);
        mTextPaint.setStyle(Style.FILL);
        mTextPaint.setTypeface(TYPEFACE_BOLD);
        mTextPaint.setColor(COLOR_TEXT_LOCATION);

        for (int i = fromRow; i < toRow; ++i) {
			final Title title = mTitles.get(i);
			// Location labels ignore offsetX, so they stay at the left edge while the grid scrolls
			// horizontally.
			final RectF rect = new RectF(title.getLeft(), -offsetY + title.getTop(), title.getRight(), -offsetY + title.getBottom());
			// The icon area is a square as tall as the label, at its left end.
			final RectF icon = new RectF(rect.left, rect.top, rect.left + rect.height(), rect.bottom);
			mPaint.setStyle(Style.FILL);
            mPaint.setColor(mTouchedTitleId == title.getId() ? COLOR_BG_ITEM_PRESSED : COLOR_BG_LOCATION_TEXT);
			canvas.drawRoundRect(rect, MARGIN_ITEM_RADIUS, MARGIN_ITEM_RADIUS, mPaint);
            mPaint.setColor(COLOR_BG_LOCATION_ICON);
            canvas.drawRoundRect(icon, MARGIN_ITEM_RADIUS, MARGIN_ITEM_RADIUS, mPaint);
            // Rounding all corners would leave a notch where the icon meets the label body, so its
            // right part is overdrawn square, starting one radius in.
            canvas.drawRect(icon.left + MARGIN_ITEM_RADIUS, icon.top, icon.right, icon.bottom, mPaint);

            if(!title.isFictive()){
                canvas.drawBitmap(BITMAP_LOCATION, rect.left, rect.top, mPaint);
            }

            // Text x follows the label geometry from initialize; y is row top plus margin, shifted
            // by -ascent so glyph tops sit PADDING_LOCATION below the label top.
            canvas.drawText(title.getText(), MARGIN_LOCATION + BITMAP_LOCATION.getWidth() + PADDING_LOCATION, -offsetY + mCapSizeTop + mBlockHeight * i + MARGIN_LOCATION - mTextPaint.ascent() + PADDING_LOCATION, mTextPaint);

            mPaint.setColor(COLOR_STROKE_GENERAL);
            // Separator along the top edge of each visible row, across the full width.
            canvas.drawLine(0, -offsetY + mCapSizeTop + mBlockHeight * i, canvasWidth, -offsetY + mCapSizeTop + mBlockHeight * i, mPaint);

        }

        // Draw items
        mTextPaint.setColor(COLOR_TEXT_ITEM);
        for (final Item item : mItems) {

            // The clip is reset for each item because the previous item narrowed it to that item's
            // interior with INTERSECT.
            canvas.clipRect(0, mCapSizeTop, canvasWidth, canvasHeight, Op.REPLACE);

			// Skips items wholly outside the viewport on either axis, CLIP_EPS allowed, including
			// those hidden under the header.
			if (-offsetX + item.getLeft() - CLIP_EPS > canvasWidth
					|| -offsetX + item.getRight() + CLIP_EPS < 0) {
				continue;
			}
			if (-offsetY + item.getTop() - CLIP_EPS > canvasHeight
					|| -offsetY + item.getBottom() + CLIP_EPS < mCapSizeTop) {
				continue;
			}

            // The box is inset by the item margins, leaving gaps between neighbouring sessions and
            // rows.
            final RectF rect = new RectF(-offsetX + item.getLeft() + MARGIN_ITEM_HORZ, -offsetY + item.getTop() + MARGIN_ITEM_VERT,
                    -offsetX + item.getRight() - MARGIN_ITEM_HORZ, -offsetY + item.getBottom() - MARGIN_ITEM_VERT);

            mPaint.setStyle(Style.FILL);
            mPaint.setColor(mTouchedItemId == item.getId() ? COLOR_BG_ITEM_PRESSED : item.getColor());
            canvas.drawRoundRect(rect, MARGIN_ITEM_RADIUS, MARGIN_ITEM_RADIUS, mPaint);

            //For next operations exclude paddings
            canvas.clipRect(rect.left + PADDING_ITEM, rect.top + PADDING_ITEM, rect.right - PADDING_ITEM, rect.bottom - PADDING_ITEM, Region.Op.INTERSECT);

            // The interior clip set just above keeps long titles inside the box minus PADDING_ITEM
            // instead of spilling into neighbours.
            mTextPaint.setTextSize(FONT_SIZE_ITEM_LARGE);
            mTextPaint.setStyle(Style.FILL);
            mTextPaint.setTypeface(TYPEFACE_BOLD);
            canvas.drawText(item.getTitle(), rect.left + PADDING_ITEM, rect.top - mTextPaint.ascent() + PADDING_ITEM, mTextPaint);

            /* Speakers */
            mTextPaint.setTextSize(FONT_SIZE_ITEM_MEDIUM);
            mTextPaint.setTypeface(TYPEFACE_NORMAL);

            // The speaker block sits right of its icon and below the title line; its bottom leaves
            // room for about three medium lines, and the clip below cuts anything longer.
            RectF speakerRect = new RectF(
                    rect.left + PADDING_ITEM + BITMAP_SPEAKERS.getWidth() + PADDING_ITEM_ICON,
                    rect.top + PADDING_ITEM + FONT_SIZE_ITEM_LARGE + PADDING_INTERLINE,
                    rect.right - PADDING_ITEM,
                    rect.top + PADDING_ITEM + mTextPaint.getFontSpacing() * 3 + PADDING_INTERLINE * 2);

            // Skipped when there are no speakers or a narrow box leaves no width; the speaker icon
            // is then omitted as well.
            if (!TextUtils.isEmpty(item.getSpeakers()) && speakerRect.width() > 0) {
                StaticLayout sl = new StaticLayout(item.getSpeakers(), mTextPaint, (int) speakerRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);
                // save and restore confine the extra clip and translation to the layout, so the
                // time text below still uses the item interior clip.
                canvas.save();
                canvas.clipRect(speakerRect, Region.Op.INTERSECT);
                canvas.translate(speakerRect.left, speakerRect.top);
                sl.draw(canvas);
                canvas.restore();

                canvas.drawBitmap(BITMAP_SPEAKERS, rect.left + PADDING_ITEM, rect.top + PADDING_ITEM + FONT_SIZE_ITEM_LARGE + PADDING_INTERLINE, mPaint);
            }

            /* Time */
            mTextPaint.setTypeface(TYPEFACE_ITALIC);
            // Time text sits right of the duration icon and is centred on it: its top lies
            // (iconHeight - textSize) / 2 below the icon top.
            canvas.drawText(item.getTime(),
                    rect.left + PADDING_ITEM + BITMAP_DURATION.getWidth() + PADDING_ITEM_ICON,
                    rect.bottom - PADDING_ITEM - (BITMAP_DURATION.getHeight() + mTextPaint.getTextSize())/2 - mTextPaint.ascent(),
                    mTextPaint);
            // The duration icon rests on the bottom padding of the box.
            canvas.drawBitmap(BITMAP_DURATION,
                    rect.left + PADDING_ITEM,
                    rect.bottom - PADDING_ITEM - BITMAP_DURATION.getHeight(),
                    mPaint);

            // Resets the face so the next item's speakers start from normal; title and time set
            // their own.
            mTextPaint.setTypeface(TYPEFACE_NORMAL);
		}
		//Draw internal borders
        mPaint.setStyle(Style.FILL);

		// Borders and the now-line need the whole canvas, so the item clip is replaced.
		canvas.clipRect(0, 0, canvasWidth, canvasHeight, Op.REPLACE);
		mPaint.setStyle(Style.STROKE);
		mPaint.setColor(COLOR_STROKE_GENERAL);
		// Outline: top edge, header divider, left, right and bottom; right and bottom use size - 1
		// to stay inside the canvas.
		canvas.drawLine(0, 0, canvasWidth, 0, mPaint);
		canvas.drawLine(0, mCapSizeTop, canvasWidth, mCapSizeTop, mPaint);
		canvas.drawLine(0, 0, 0, canvasHeight, mPaint);
        canvas.drawLine(canvasWidth - 1, 0, canvasWidth - 1, canvasHeight, mPaint);
        canvas.drawLine(0, canvasHeight - 1, canvasWidth, canvasHeight - 1, mPaint);

        canvas.clipRect(0, 0, canvasWidth, canvasHeight, Op.REPLACE);

        //Draw current time line
        if (isToday) {
            // The now-line uses the hour and minute in the schedule's zone with the item x
            // formula, so 14:15 with offset 9 and 60 px columns gives 5 * 120 + 15 * 120 / 60 =
            // 630.
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            int nowX = (now.get(Calendar.HOUR_OF_DAY) - mTimeOffset) * mBlockWidth * 2 + now.get(Calendar.MINUTE) * mBlockWidth * 2 / 60;
            mPaint.setColor(0xFFFF0000);
            mPaint.setStrokeWidth(0);
            canvas.drawLine(-offsetX + nowX, mCapSizeTop, -offsetX + nowX, canvasHeight, mPaint);
        }

	}

	/**
	 * Stores the first item whose rectangle contains the point and returns whether one did; x and
	 * y are compared with no scroll offset, so they must be content coordinates. A miss leaves an
	 * earlier press in place.
	 */
	public boolean touchItem(final int x, final int y) {
		for (final Item item : mItems) {
			if (item.contains(x, y)) {
				mTouchedItemId = item.getId();
				return true;
			}
		}
		return false;
	}
    
    /**
     * Same hit test against the location labels, storing the title id.
     */
    public boolean touchTitle(final int x, final int y) {
        for (final Title title : mTitles) {
            if (title.contains(x, y)) {
                mTouchedTitleId = title.getId();
                return true;
            }
        }
        return false;
    }

	/**
	 * Clears both pressed ids and returns true only if at least one was set.
	 */
	public boolean releaseTouch() {
		boolean result = false;
		if (mTouchedItemId != -1) {
			mTouchedItemId = -1;
			result = true;
		}
		if (mTouchedTitleId != -1) {
			mTouchedTitleId = -1;
			result = true;
		}
		return result;
	}

	/**
	 * Returns the id of the first item containing the content point, or -1 when none does; the
	 * pressed state is left as it was.
	 */
	public int getItemId(final int x, final int y) {
		for (final Item item : mItems) {
			if (item.contains(x, y)) {
				return item.getId();
			}
		}
		return -1;
	}
    
    /**
     * Label counterpart of getItemId, with -1 on a miss.
     */
    public int getTitleId(final int x, final int y) {
        for (final Title title : mTitles) {
            if (title.contains(x, y)) {
                return title.getId();
            }
        }
        return -1;
    }

	public int getCapSizeTop() {
        return mCapSizeTop;
    }

    /**
     * One session box in content coordinates, with the texts draw paints into it.
     */
    private class Item {
		private int left;
		private int right;
		private int top;
		private int bottom;
		private int color;
		private int id;
		private String title;
		private String speakers;
        private String time;

		private Item(final int id) {
			this.id = id;
		}


        private int getId() {
            return id;
        }   	
        
		private String getTitle() {
			return title;
		}

		private void setTitle(final String title) {
			this.title = title;
		}

        public String getSpeakers() {
            return speakers;
        }

        public void setSpeakers(String speakers) {
            // null becomes an empty string, so draw can test with TextUtils.isEmpty and never
            // hands null to the layout.
            this.speakers = speakers == null ? "" : speakers;
        }



        public void setId(int id) {
			this.id = id;
		}
        
        public String getTime() {
            return time;
        }
        
        public void setTime(String time) {
            this.time = time;
        }
        public int getColor() {
            return color;
        }
        
        public void setColor(int color) {
            this.color = color;
        }
        
        private int getTop() {
            return top;
        }

        private void setTop(final int top) {
            this.top = top;
        }

        private int getBottom() {
            return bottom;
        }

        private void setBottom(final int bottom) {
            this.bottom = bottom;
        }

		private int getLeft() {
			return left;
		}

		private void setLeft(final int left) {
			this.left = left;
		}

		private int getRight() {
			return right;
		}

		private void setRight(final int right) {
			this.right = right;
		}

		/**
		 * Half-open test: a point on an edge shared by two touching boxes counts for only one of
		 * them.
		 */
		public boolean contains(final int x, final int y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
	}
    
    /**
     * Location label box for one row in content coordinates; it is also the label's touch area.
     */
    private class Title {
        private int left;
        private int right;
        private int top;
        private int bottom;
        private boolean fictive;
        private int id;
        private String text;

        private Title(final int id) {
            this.id = id;
        }

        private int getId() {
            return id;
        }
        
        public void setId(int id) {
            this.id = id;
        }   

        private String getText() {
            return text;
        }

        private void setText(final String text) {
            this.text = text;
        }

        public boolean isFictive() {
            return fictive;
        }

        public void setFictive(boolean fictive) {
            this.fictive = fictive;
        }

        private int getTop() {
            return top;
        }

        private void setTop(final int top) {
            this.top = top;
        }

        private int getBottom() {
            return bottom;
        }

        private void setBottom(final int bottom) {
            this.bottom = bottom;
        }

        private int getLeft() {
            return left;
        }

        private void setLeft(final int left) {
            this.left = left;
        }

        private int getRight() {
            return right;
        }

        private void setRight(final int right) {
            this.right = right;
        }

        public boolean contains(final int x, final int y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }
}
