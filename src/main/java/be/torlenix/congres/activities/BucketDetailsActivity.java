/*
 * Form for one of the user's own bucket list goals: a new goal, or the one named by the "id"
 * extra. The goal (title, description, status in percent, priority of 0-5 stars, private flag,
 * due date and image) is sent with SendBucketGoalTask, which also stores the server's answer;
 * the screen closes once the goal is saved.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.BucketModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.SendBucketGoalTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.DateUtils;
import be.torlenix.congres.utils.NetworkingUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import java.util.Calendar;
import java.util.TimeZone;

public class BucketDetailsActivity extends BaseActivity {

    private static final int REQUEST_PICK_IMAGE = 1;

    private int goalId;
    private BucketModel model;
    private String timeZone;
    private Uri logoUri;
    private boolean imageChanged;

    private EditText titleEdit, descriptionEdit;
    private SeekBar statusBar;
    private TextView statusText, dueDateText;
    private RatingBar priorityBar;
    private CheckBox privateBox;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        titleEdit = (EditText) findViewById(R.id.title);
        descriptionEdit = (EditText) findViewById(R.id.description);
        statusBar = (SeekBar) findViewById(R.id.status);
        statusText = (TextView) findViewById(R.id.status_text);
        priorityBar = (RatingBar) findViewById(R.id.priority);
        privateBox = (CheckBox) findViewById(R.id.is_private);
        dueDateText = (TextView) findViewById(R.id.due_date);
        image = (ImageView) findViewById(R.id.image);

        goalId = getIntent().getIntExtra("id", -1);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
            model = goalId != -1 ? dbHelper.getBucketsDAO().queryForId(goalId) : null;
            if (model == null) {
                goalId = -1;
                model = new BucketModel();
                int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                model.setUserId(userId == -1 ? 0 : userId);
            }
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        titleEdit.setText(model.getTitle());
        descriptionEdit.setText(model.getDescription());
        statusBar.setProgress(model.getStatus());
        statusText.setText(String.format("%s%%", model.getStatus()));
        priorityBar.setRating(model.getPriority());
        privateBox.setChecked(model.isPrivate());
        showDueDate();
        if (model.getImageId() != 0)
            AsyncImageLoader.displayImage(image, model.getImageId());

        statusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                statusText.setText(String.format("%s%%", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dueDateText.setOnClickListener(onClickListener);
        image.setOnClickListener(onClickListener);
        findViewById(R.id.save).setOnClickListener(onClickListener);
    }

    private void showDueDate() {
        dueDateText.setText(model.getDueDate() == null ? getString(R.string.screens_bucket_due_date)
                : DateUtils.getBucketWithTimeZone(timeZone).format(model.getDueDate()));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.due_date) {
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
                if (model.getDueDate() != null)
                    calendar.setTime(model.getDueDate());
                new DatePickerDialog(BucketDetailsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth);
                        model.setDueDate(calendar.getTime());
                        showDueDate();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            } else if (v.getId() == R.id.image) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
            } else if (v.getId() == R.id.save) {
                save();
            }
        }
    };

    private void save() {
        String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            titleEdit.setError(getString(R.string.send_email_error_empty_field));
            return;
        }
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, 0).show();
            return;
        }
        model.setTitle(title);
        model.setDescription(descriptionEdit.getText().toString().trim());
        model.setStatus(statusBar.getProgress());
        model.setPriority((int) priorityBar.getRating());
        model.setIsPrivate(privateBox.isChecked());

        new SendBucketGoalTask(this, model, goalId, logoUri, imageChanged) {
            @Override
            protected void onPostExecute(Boolean saved) {
                super.onPostExecute(saved);
                if (saved)
                    finish();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            logoUri = data.getData();
            imageChanged = true;
            image.setImageURI(logoUri);
        }
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.bucket_details;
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
