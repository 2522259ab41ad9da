/*
 * Collects a meeting invitation to one user and sends it: the sender picks a start date and time,
 * an end time on the same day, an optional location and a description, and the send button
 * validates these and submits them. The start and end are kept in two Calendar fields that the
 * picker listeners write and checkFields reads. Flags record whether each time was confirmed and
 * whether its dialog was cancelled. On creation the screen fills in the invitee's name, optional
 * time-slot notes and the visibility of the location row from the local database, then runs a
 * background task whose result lists times when the invitee is unavailable. After a successful
 * send it returns to the previous screen two seconds later.
 */
package be.torlenix.congres.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.LabelsModel;
import be.torlenix.congres.models.mainmodels.MMUserModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.GetMeetingsNotAvailableTask;
import be.torlenix.congres.tasks.SendInviteTask;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.widgets.DetailsWebView;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;
import be.torlenix.congres.widgets.dialogs.SelectLocationDialog;

import java.util.Calendar;

public class SendInviteActivity extends BaseActivity implements SelectLocationDialog.SelectLocationListener {

    /**
     * Intent extra keys: the author id is read as a String and the invited id as an int, so
     * callers must put them with those types.
     */
    public static final String ARG_AUTHOR_ID = "authorId";
    public static final String ARG_INVITED_ID = "invitedId";
    /**
     * 600000 ms; used both as the default end offset and as the minimum meeting length.
     */
    private final int TEN_MINUTE = 10 * 60 * 1000;//10min in millisecond

    private String authorId;
    private int invitedId;
    private TextView title;
    private TextView fromView;
    private TextView tillView;
    private TextView locationView;
    private EditText description;
    private TextView notAvailableView;
    private TextView notAvailableTitle;
    private GetMeetingsNotAvailableTask getMeetingsNotAvailableTask = null;
    /**
     * clickDoneFrom and clickDoneTill are true while a picker chain is open and go false when its
     * cancel button is pressed, so the set listeners ignore results after a cancel; isFromSelected
     * and isTillSelected become true only once a time has actually been confirmed.
     */
    private boolean clickDoneFrom = false;
    private boolean isFromSelected = false;
    private boolean clickDoneTill = false;
    private boolean isTillSelected = false;
    /**
     * Cleared by onBackPressed so the unavailable-times callback does not touch the views after
     * the user has left.
     */
    private boolean getMeetingsNotAvailableTaskRun = false;
    /**
     * -1 means no location chosen, and that is the value SendInviteTask receives if the location
     * dialog is never used.
     */
    private int locationId = -1;
    private int floorId = -1;
    /**
     * Both stay null until the matching picker is first opened; from must exist before till, since
     * till copies its date.
     */
    private Calendar from;
    private Calendar till;
    private View.OnClickListener onSendClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if (!Network.isNetworkAvailable(SendInviteActivity.this)){
                CancelableSnackBar.make(getView(), SendInviteActivity.this, getString(R.string.network_unavailable), -1).show();
            } else {
                // Validation runs before from and till are dereferenced; passing it guarantees
                // both are non-null here.
                if (!checkFields()) return;
                // Times are sent as strings in the NETWORKING_INVITE_SEND format, the invitee goes
                // in a one-element array, and locationId may still be -1.
                new SendInviteTask(SendInviteActivity.this, null, description.getText().toString(),
                        DateUtils.NETWORKING_INVITE_SEND.format(from.getTime()),
                        DateUtils.NETWORKING_INVITE_SEND.format(till.getTime()),
                        new int[] {invitedId}, locationId, authorId){
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        if (success) {
                            CancelableSnackBar.make(SendInviteActivity.this.getView(), getContext(), getContext().getString(R.string.send_invite_success),
                                                    -1).show();
                            // The handler is bound to the thread running onPostExecute, so the
                            // delayed back press runs there once the success message has been
                            // visible for two seconds; that back press also clears
                            // getMeetingsNotAvailableTaskRun.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SendInviteActivity.this.onBackPressed();
                                }
                            }, 2000);

                        }
                    }
                }.execute();
            }
        }
    };
    private View.OnClickListener onSelectLocationsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog gets 0 instead of -1 for an unset location or floor; its choice comes
            // back through setSelectedLocationData.
            new SelectLocationDialog(SendInviteActivity.this, R.style.SelectFloorDialog, locationId != -1 ? locationId : 0, floorId != -1 ? floorId : 0);
        }
    };
    private View.OnClickListener onSelectFromClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first opening starts the picker at the current date and time; later openings
            // start at the previous choice.
            if (from == null)
                from = Calendar.getInstance();
            clickDoneFrom = true;
            DatePickerDialog dialog = new DatePickerDialog(SendInviteActivity.this, onFromDateSetListener, from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
            // On KitKat and later an explicit cancel button resets clickDoneFrom, so a date
            // reported after cancelling is ignored by onFromDateSetListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickDoneFrom = false;
                    }
                });
            }
            dialog.show();
        }
    };
    private View.OnClickListener onSelectTillClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The end is only a time of day on the start date, so it cannot be picked before a
            // start exists.
            if (!isFromSelected)
                return;
            if (till == null) {
                till = Calendar.getInstance();
                // The default end is ten minutes after the start, e.g. a start of 14:00 opens this
                // picker at 14:10.
                till.setTimeInMillis(from.getTimeInMillis() + TEN_MINUTE);
            }
            clickDoneTill = true;
            // Forces the end onto the start's day each time the picker opens, in case the start
            // date changed since the end was last set.
            till.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
            TimePickerDialog dialog = new TimePickerDialog(SendInviteActivity.this, onTillTimeSetListener, till.get(Calendar.HOUR_OF_DAY), till.get(Calendar.MINUTE), true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickDoneTill = false;
                    }
                });
            }
            dialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.send_invite_title));
        title = (TextView) findViewById(R.id.title);
        authorId = getIntent().getExtras().getString(ARG_AUTHOR_ID);
        invitedId = getIntent().getExtras().getInt(ARG_INVITED_ID);
        fromView = (TextView) findViewById(R.id.date_from);
        tillView = (TextView) findViewById(R.id.date_till);
        locationView = (TextView) findViewById(R.id.location);
        description = (EditText) findViewById(R.id.edit_text);
        notAvailableView = (TextView) findViewById(R.id.not_available);
        notAvailableTitle = (TextView) findViewById(R.id.not_available_title);
        fromView.setOnClickListener(onSelectFromClickListener);
        tillView.setOnClickListener(onSelectTillClickListener);
        locationView.setOnClickListener(onSelectLocationsClickListener);
        findViewById(R.id.send).setOnClickListener(onSendClickListener);

        // The helper obtained here is released in the finally block even if a query throws.
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            ((View)locationView.getParent()).setVisibility(!dataHelper.getPreparedQueries().haveLocationsForMeetings(Global.currentLanguage) ? View.GONE : View.VISIBLE);

            MMUserModel userModel = (MMUserModel) dataHelper.getMMUserDAO().queryForId(invitedId);
            if (userModel != null) {
                title.setText(userModel.getCurrentName(true));
            }

            String timeSlots = LabelsModel.getLabel(dataHelper, "Invitation_TimeSlots");
            if (!TextUtils.isEmpty(timeSlots)) {
                DetailsWebView webView = (DetailsWebView) findViewById(R.id.time_slots);
                webView.setinteractiveColor(LFUtils.getInteractiveColor(dataHelper));
                // The regular expression matches a backslash followed by n, so literal \n
                // sequences in the label become HTML line breaks; relative references in the HTML
                // resolve against external storage.
                webView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), timeSlots.replaceAll("\\\\n", "<br/>"), "text/html", "utf-8", null);
                webView.setVisibility(View.VISIBLE);
                findViewById(R.id.time_slots_title).setVisibility(View.VISIBLE);
            }
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }

        // Set before the task starts so its callback updates the views unless the user leaves
        // first.
        getMeetingsNotAvailableTaskRun = true;

        getMeetingsNotAvailableTask = new GetMeetingsNotAvailableTask(this, invitedId) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Acquires its own database helper, because the one from onCreate was already
                // released, and reads the invitee's unavailable times; the section stays hidden
                // when that text is empty.
                if (getMeetingsNotAvailableTaskRun) {
                    SQLiteDataHelper dataHelper = SendInviteActivity.this.getHelperInternal(SendInviteActivity.this);
                    try {
                        String text = dataHelper.getPreparedQueries().getNotAvailableMeetingTimeForUser(invitedId);
                        if (!TextUtils.isEmpty(text)) {
                            notAvailableView.setText(text);
                            notAvailableView.setVisibility(View.VISIBLE);
                            notAvailableTitle.setVisibility(View.VISIBLE);
                        }
                    } finally {
                        if (dataHelper != null) {
                            SendInviteActivity.this.releaseHelperInternal();
                        }
                    }
                }
            }
        };
        getMeetingsNotAvailableTask.execute();
    }

    @Override
    public void onBackPressed() {
        if (getMeetingsNotAvailableTask != null) {
            getMeetingsNotAvailableTaskRun = false;
        }
        super.onBackPressed();
    }

    /**
     * Base-class hooks: a plain form screen that keeps its action bar, has no top image to animate
     * and blocks cross navigation.
     */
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

    @Override
    public int getContentViewId() {
        return R.layout.create_invite_activity;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    /**
     * The checks run in this order because from and till are non-null only once selected. Example:
     * a start at 14:00 and an end at 14:05 differ by 300000 ms, below 600000, so the ten-minute
     * error shows; an end at 14:10 gives exactly 600000 and passes.
     */
    private boolean checkFields() {
        if (!isFromSelected) {
            showError(R.string.send_invite_date_from_not_selected);
            return false;
        }
        if (!isTillSelected) {
            showError(R.string.send_invite_date_till_not_selected);
            return false;
        }
        if (from.before(Calendar.getInstance())) {
            showError(R.string.send_invite_error_from_in_the_past);
            return false;
        }
        if (till.before(from)) {
            showError(R.string.send_invite_error_till_before_from);
            return false;
        }
        if (till.getTimeInMillis() - from.getTimeInMillis() < TEN_MINUTE) {
            showError(R.string.send_invite_error_more_than_10_minutes);
            return false;
        }
        return true;
    }

    private void showError(int id) {
        CancelableSnackBar.make(getView(), SendInviteActivity.this, getString(id), 0).show();
    }

    private DatePickerDialog.OnDateSetListener onFromDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Both conditions keep a date from being taken after a cancel or once the picker is
            // off screen; the chosen date is held in finals until a time is confirmed.
            if (clickDoneFrom && view.isShown()) {
                final int selectedYear = year;
                final int selectedMonth = monthOfYear;
                final int selectedDay = dayOfMonth;
                TimePickerDialog dialog = new TimePickerDialog(SendInviteActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        if (clickDoneFrom) {
                            // The date is written only here, so cancelling the time picker leaves
                            // from unchanged.
                            from.set(selectedYear, selectedMonth, selectedDay);
                        }
                        onFromTimeSetListener.onTimeSet(timePicker, hourOfDay, minute);
                    }
                }, from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clickDoneFrom = false;
                        }
                    });
                }
                dialog.show();
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener onFromTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (clickDoneFrom) {
                isFromSelected = true;
                // Setting these five fields leaves seconds and milliseconds as they were when from
                // was created.
                from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                fromView.setText(DateUtils.format(SendInviteActivity.this, DateUtils.Type.INVITE, from.getTime(), false, null, Global.currentLanguage));
                // A confirmed end keeps its time of day but moves onto the new start date, e.g.
                // moving the start to the next day at 09:00 turns a 10:30 end into 10:30 on that
                // day.
                if (isTillSelected) {
                    till.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), till.get(Calendar.HOUR_OF_DAY), till.get(Calendar.MINUTE));
                    tillView.setText(DateUtils.format(SendInviteActivity.this, DateUtils.Type.INVITE, till.getTime(), false, null, Global.currentLanguage));
                }
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener onTillTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (clickDoneTill) {
                isTillSelected = true;
                // The end always takes the start's date with the picked hour and minute.
                till.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                tillView.setText(DateUtils.format(SendInviteActivity.this, DateUtils.Type.INVITE, till.getTime(), false, null, Global.currentLanguage));
            }
        }
    };

    /**
     * Callback from SelectLocationDialog; stores the ids sent with the invite and shows the chosen
     * name.
     */
    @Override
    public void setSelectedLocationData(String locationName, int locationId, int floorId) {
        locationView.setText(locationName);
        this.locationId = locationId;
        this.floorId = floorId;
    }
}
