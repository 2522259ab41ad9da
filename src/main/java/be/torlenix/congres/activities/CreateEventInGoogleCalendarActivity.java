/*
 * Adds an event to the user's calendar: hands the title, description, location, start, end and
 * time zone extras to the calendar app's insert screen and closes, telling the user when no
 * calendar app is installed.
 */
package be.torlenix.congres.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.Toast;

import be.torlenix.congres.R;

import java.util.Date;

public class CreateEventInGoogleCalendarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent extras = getIntent();
        Intent insert = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, extras.getStringExtra("title"))
                .putExtra(CalendarContract.Events.DESCRIPTION, extras.getStringExtra("description"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, extras.getStringExtra("location"))
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, extras.getStringExtra("timeZone"));
        Date startDate = (Date) extras.getSerializableExtra("startDate");
        Date endDate = (Date) extras.getSerializableExtra("endDate");
        if (startDate != null)
            insert.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
        if (endDate != null)
            insert.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());

        try {
            startActivity(insert);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
