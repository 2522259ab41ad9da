/*
 * Lets the user type an optional message and send a vCard to the recipient whose int id arrives in
 * the RECIPIENT_ID extra. Pressing send starts SendVCardTask with the message text. On an OK
 * status a success snackbar shows and the screen closes itself two seconds later.
 */
package be.torlenix.congres.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import be.torlenix.congres.R;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.tasks.SendVCardTask;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

public class SendVCardActivity extends BaseActivity {

    public static final String RECIPIENT_ID = "recipientId";
    private int recipientId;
    private EditText message;
    private InputMethodManager inputMethodManager;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // checkFields always returns true, so every click starts a send, including one with an
            // empty message.
            if (!checkFields()) {
                return;
            }
            new SendVCardTask(SendVCardActivity.this, message.getText().toString(), recipientId) {
                @Override
                protected void onPostExecute(RequestResult requestResult) {
                    super.onPostExecute(requestResult);
                    // Only an OK status gives feedback here; the delayed back press returns to the
                    // previous screen after the snackbar has been seen.
                    if (requestResult.getStatus() == RequestResult.Status.OK) {
                        CancelableSnackBar.make(SendVCardActivity.this.getView(), getContext(), getContext().getString(R.string.send_email_success), -1).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SendVCardActivity.this.onBackPressed();
                            }
                        }, 2000);

                    }
                }

            }.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.send_button));
        recipientId = getIntent().getExtras().getInt(RECIPIENT_ID);
        message = (EditText) findViewById(R.id.send_dialog_message);
        // Kept for showError, which needs it to raise the soft keyboard on the field it flags.
        inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        findViewById(R.id.send).setOnClickListener(onClickListener);
    }

    private boolean checkFields() {
        return true;
    }

    /**
     * Marks the field with the error text, focuses it and opens the keyboard on it so the user can
     * correct it at once.
     */
    private void showError(EditText editText, int errorResId) {
        editText.setError(getString(errorResId));
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText, 0);
    }

    /**
     * Base-class hooks: keeps the action bar, has no top image animation and blocks cross
     * navigation.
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
        return R.layout.send_v_card_activity;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
