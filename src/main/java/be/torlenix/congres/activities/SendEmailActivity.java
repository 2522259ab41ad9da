/*
 * Collects a name, an email address and a message, checks them, and sends them through
 * SendEmailTask with the id and action type from the launch extras. Clicking send runs checkFields
 * first, which stops at the first bad field and shows its error; only a full pass starts the task.
 * On an OK result a snackbar confirms, and the screen closes two seconds later.
 */
package be.torlenix.congres.activities;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import be.torlenix.congres.R;
import be.torlenix.congres.models.RequestResult;
import be.torlenix.congres.tasks.SendEmailTask;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

public class SendEmailActivity extends BaseActivity {

  private InputMethodManager inputMethodManager;
  public static final String ARG_ACTION_TYPE = "action_type";

  private int id;
  private int actionType;

  private EditText name;
  private EditText email;
  private EditText message;
  private EditText[] allFields;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(getString(R.string.send_button));
    name = (EditText) findViewById(R.id.send_dialog_name);
    email = (EditText) findViewById(R.id.send_dialog_email);
    message = (EditText) findViewById(R.id.send_dialog_message);
    // The order matters: checkFields walks this array and reports only the first failing field,
    // checking name, then email, then message.
    allFields = new EditText[]{name, email, message};

    // Both values are read from the launch extras, so the activity must be started with a bundle.
    id = getIntent().getExtras().getInt("id");
    actionType = getIntent().getExtras().getInt(ARG_ACTION_TYPE);
      inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Service.INPUT_METHOD_SERVICE);
    findViewById(R.id.send).setOnClickListener(onClickListener);
  }

  private View.OnClickListener onClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (checkFields()) {
        new SendEmailTask(SendEmailActivity.this,
                          name.getText().toString(),
                          email.getText().toString(),
                          message.getText().toString(),
                          id,
                          actionType) {
          @Override
          protected void onPostExecute(RequestResult result) {
            super.onPostExecute(result);
            // Only an OK status is acted on here. The 2000 ms delay lets the snackbar show before
            // going back.
            if (result.getStatus() == RequestResult.Status.OK) {
              CancelableSnackBar.make(SendEmailActivity.this.getView(), getContext(), getContext().getString(R.string.send_email_success), -1).show();
              Handler handler = new Handler();
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  SendEmailActivity.this.onBackPressed();
                }
              }, 2000);
            }
          }
        }.execute();
      }
    }
  };

  private boolean checkFields() {
    // Every field must be non-empty. The email and message fields each get one extra check, found
    // by comparing view ids.
    for (EditText editText : allFields) {
      if (editText.getText().toString().isEmpty()) {
        showError(editText, R.string.send_email_error_empty_field);
        return false;
      }
      if (editText.getId() == email.getId() && !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
        showError(email, R.string.send_email_error_incorrect_email);
        return false;
      }
      if (editText.getId() == message.getId()) {  // a message made only of line breaks counts as empty
        String s = message.getText().toString();
        int countBefore = s.length();
        int countAfter = s.replace("\n", "").length();
        // Example: a message of two line breaks has length 2 and length 0 once they are removed,
        // so delta is 2, equal to the length, and it is rejected. The letter a followed by one
        // line break gives delta 1 against length 2 and passes.
        int delta = countBefore - countAfter;
        if (delta == s.length()) {
          showError(message, R.string.send_email_error_empty_field);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Marks the field with the error text, focuses it and opens the soft keyboard on it, using the
   * manager fetched in onCreate.
   */
  private void showError(EditText editText, int error) {
    editText.setError(getString(error));
    editText.requestFocus();
    inputMethodManager.showSoftInput(editText, 0);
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

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
  public int getContentViewId() {
    return R.layout.send_email_activity;
  }
}
