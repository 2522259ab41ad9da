/*
 * Networking account form. Without extras it registers a new user with RegisterUserTask (name,
 * e-mail, password, company, position, photo...); with the "update" extra it edits the own
 * profile, filled from the extras NetworkingProfileFragment puts, and keeps the current photo
 * unless a new one is picked. Closes with RESULT_OK once the server accepted the data.
 */
package be.torlenix.congres.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import be.torlenix.congres.R;
import be.torlenix.congres.models.RegistrationData;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.RegisterUserTask;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import java.io.File;

/**
 * onCreate fills the form from the extras, onActivityResult records a photo picked from the
 * gallery, and send validates, copies every field into a RegistrationData and runs
 * RegisterUserTask. Photo state lives in three fields: imageId from the extras, logoUri for the
 * current or picked picture, and imageChanged, set only after a new pick. The task's update flag
 * chooses between creating and editing, and only an OK status sets the result and closes the
 * screen.
 */
public class NetworkingRegisterActivity extends BaseActivity {

    /**
     * Request code of the gallery pick handled in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private boolean update;
    private int imageId;
    private Uri logoUri;
    private boolean imageChanged;
    private ImageView image;
    private CheckBox hidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        update = intent.getBooleanExtra("update", false);

        initField(R.id.first_name, R.string.mb_rewrite_acc_first_name, intent.getStringExtra("first_name"));
        initField(R.id.insertion, R.string.screens_register_insertion, intent.getStringExtra("insertion"));
        initField(R.id.last_name, R.string.mb_rewrite_acc_last_name, intent.getStringExtra("last_name"));
        // E-mail and password are asked only on registration; in update mode they stay empty yet
        // are still copied into the data by send.
        initField(R.id.email, R.string.key_email, null).setVisibility(update ? View.GONE : View.VISIBLE);
        initField(R.id.password, R.string.screens_register_password, null).setVisibility(update ? View.GONE : View.VISIBLE);
        initField(R.id.company, R.string.mb_rewrite_acc_company, intent.getCharSequenceExtra("company"));
        initField(R.id.position, R.string.mb_rewrite_acc_position, intent.getCharSequenceExtra("position"));
        initField(R.id.address, R.string.key_address, intent.getStringExtra("address"));
        initField(R.id.phone, R.string.key_phone, intent.getStringExtra("phone"));
        initField(R.id.website, R.string.key_website, intent.getStringExtra("website"));
        initField(R.id.sector, R.string.filter_sector, intent.getStringExtra("sector"));
        initField(R.id.expertise, R.string.filter_expertise, intent.getStringExtra("expertise"));
        initField(R.id.about, R.string.screens_register_about, intent.getStringExtra("about"));
        hidden = (CheckBox) findViewById(R.id.hidden);
        hidden.setChecked(intent.getBooleanExtra("hidden", false));

        image = (ImageView) findViewById(R.id.image);
        // Prefers the imageId extra, then logo_id, else -1; only a positive id in update mode is
        // shown and kept.
        imageId = intent.getIntExtra("imageId", intent.getIntExtra("logo_id", -1));
        if (update && imageId > 0) {
            // the current photo is kept by sending its id, which RegisterUserTask does while
            // logoUri is set and imageChanged is not
            File file = ImageUtils.getImageFile(imageId);
            logoUri = Uri.fromFile(file);
            AsyncImageLoader.displayImage(image, imageId);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private EditText initField(int id, int hint, CharSequence value) {
        EditText field = (EditText) findViewById(id);
        field.setHint(hint);
        // A null value leaves the field empty.
        field.setText(value);
        return field;
    }

    private String text(int id) {
        // Trimmed, so a field holding only spaces counts as empty in the checks and is sent as an
        // empty string.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void send() {
        EditText firstName = (EditText) findViewById(R.id.first_name);
        EditText lastName = (EditText) findViewById(R.id.last_name);
        // Checks stop at the first failure, first name, then last name, then network, so at most
        // one error shows at a time.
        if (TextUtils.isEmpty(text(R.id.first_name))) {
            firstName.setError(getString(R.string.send_email_error_empty_field));
            return;
        }
        if (TextUtils.isEmpty(text(R.id.last_name))) {
            lastName.setError(getString(R.string.send_email_error_empty_field));
            return;
        }
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, 0).show();
            return;
        }

        RegistrationData data = new RegistrationData();
        data.setFirstName(text(R.id.first_name));
        data.setNameInsertion(text(R.id.insertion));
        data.setLastName(text(R.id.last_name));
        // Joins the parts with single spaces: "Ann", "de", "Wit" give "Ann de Wit"; with an empty
        // insertion, "Ann" and "Wit" give "Ann Wit" without a double space.
        data.setName(TextUtils.join(" ", TextUtils.isEmpty(data.getNameInsertion())
                ? new String[]{data.getFirstName(), data.getLastName()}
                : new String[]{data.getFirstName(), data.getNameInsertion(), data.getLastName()}));
        data.setEmail(text(R.id.email));
        data.setPassword(text(R.id.password));
        data.setCompany(text(R.id.company));
        data.setPosition(text(R.id.position));
        data.setAddress(text(R.id.address));
        data.setPhone(text(R.id.phone));
        data.setWebSite(text(R.id.website));
        data.setSector(text(R.id.sector));
        data.setExpertise(text(R.id.expertise));
        data.setAbout(text(R.id.about));
        data.setHidden(hidden.isChecked());
        // Null when no current photo exists and none was picked.
        data.setLogoUri(logoUri);
        data.setImageChanged(imageChanged);
        data.setImageId(imageId);

        RegisterUserTask task = new RegisterUserTask(this, data, true) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                if (result.getStatus() == RequestResult.Status.OK) {
                    // Any other status leaves the form open with its input so the user can retry.
                    setResult(Activity.RESULT_OK, getResultIntent());
                    finish();
                }
            }
        };
        task.setUpdate(update);
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without a URI keeps the previous photo and leaves imageChanged
        // as it was.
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
        return R.layout.networking_register;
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
