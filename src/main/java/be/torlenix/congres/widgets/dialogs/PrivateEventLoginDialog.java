/*
 * Shows a bottom-anchored dialog that asks for an event code and turns it into an event id handed
 * to a Listener. The constructor shows and sizes the window at once, and onCreate then binds the
 * views and click handler. A click either compares the input with a fixed code, or looks it up in
 * the local ORMLite database and, when nothing usable is found there, falls back to privateLogin,
 * which chains a diff download with an events-list refresh. Results leave only through
 * Listener.login, while cancelling reports through Listener.cancel.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.mainmodels.ContentPageModel;
import be.torlenix.congres.models.mainmodels.EventModel;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.tasks.DiffUpdateTask;
import be.torlenix.congres.tasks.UpdateEventsListTask;
import be.torlenix.congres.widgets.CustomProgressDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class PrivateEventLoginDialog extends ProgressDialog {


    private Listener listener;
    private Button logIn;
    private EditText editText;
    /**
     * Expected input when checkCodeOnly is true; unused otherwise.
     */
    private String code;
    /**
     * When true, the input is only compared with code, with no network or database access.
     */
    private boolean checkCodeOnly;


    public PrivateEventLoginDialog(Context context, int themeResId, Listener listener, String code, boolean checkCodeOnly) {
        super(context, themeResId);
        this.listener = listener;
        this.code = code;
        this.checkCodeOnly = checkCodeOnly;
        init();
    }

    private void init() {
        // show() runs onCreate, so the views exist once the constructor returns and the window can
        // be adjusted.
        show();
        Window window = getWindow();
        // Clearing these flags lets the EditText take focus so the soft keyboard requested on the
        // next line can appear.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Only cancellation, such as a back press, reaches the listener; the dismiss() calls from
        // the header views do not pass through here.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                listener.cancel();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_event_login_dialog);
        logIn = (Button) findViewById(R.id.log_in);
        logIn.setOnClickListener(onClickListener);
        findViewById(R.id.header).setOnClickListener(onClickListener);
        findViewById(R.id.header_icon).setOnClickListener(onClickListener);
        editText = (EditText) findViewById(R.id.code);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both header views just dismiss, without telling the listener.
            switch (v.getId()) {
                case R.id.header_icon: {
                    dismiss();
                }
                break;
                case R.id.log_in: {
                    // The match is exact and case-sensitive; success reports event id 0 and leaves
                    // this dialog open.
                    if (checkCodeOnly) {
                        String ansE = editText.getText().toString();
                        if (TextUtils.isEmpty(ansE) || !code.equals(ansE)) {
                            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.event_public_fail, Snackbar.LENGTH_SHORT).show();
                        } else listener.login(0);
                    } else {
                        if (Network.isNetworkAvailable(getContext())) {
                            String personalCode = editText.getText().toString();
                            // Codes shorter than three characters are rejected before the database
                            // is opened.
                            if (personalCode.length() < 3) {
                                CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.more_symbols, Snackbar.LENGTH_SHORT).show();
                            } else {
                                // The helper is acquired per click and released in finally, so the
                                // reference count stays balanced even if a query throws.
                                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                                try {
                                    List<EventModel> event = dbHelper.getEventsDAO().queryForEq("code", personalCode);
                                    // No locally stored event has this code, so the server is
                                    // asked instead.
                                    if (event == null || event.size() == 0) {
                                        privateLogin(personalCode);
                                    } else {
                                        // An event is usable only through its first content page:
                                        // a hidden page is refused, and a missing page falls back
                                        // to the server.
                                        List<ContentPageModel> page = dbHelper.getContentPagesDAO().queryForEq("eventId", event.get(0).getId());
                                        if (page != null && page.size() != 0) {
                                            if (!page.get(0).isVisible()) {
                                                CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.event_public_fail, Snackbar.LENGTH_SHORT).show();
                                            } else {
                                                listener.login(page.get(0).getEventId());
                                                dismiss();
                                            }
                                        } else privateLogin(personalCode);
                                    }
                                } finally {
                                    if (dbHelper != null) OpenHelperManager.releaseHelper();
                                }
                            }
                        } else
                            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), getContext().getString(R.string.network_unavailable), Snackbar.LENGTH_SHORT).show();
                        break;
                    }
                }
                break;
                case R.id.header: {
                    dismiss();
                }
                break;
            }
        }
    };

    /**
     * Verifies that personal congres exist and is logged in
     */
    private void privateLogin(final String personalCode) {
        // The progress dialog cannot be cancelled and is dismissed at the end of onPostExecute
        // whatever the result.
        final CustomProgressDialog dialog = new CustomProgressDialog(getContext());
        dialog.setCancelable(false);
        new DiffUpdateTask(getContext(), DiffUpdateTask.Mode.PRIVATE_EVENT, personalCode, null, false, false) {
            @Override
            protected void onPostExecute(UpdateResult result) {
                super.onPostExecute(result);
                if (result.isSuccess()) {
                    final int eventId = result.getEventId();
                    // The events list is refreshed before logging in; only a true result passes
                    // the id from the diff result to the listener and closes this dialog, and a
                    // false result shows nothing.
                    new UpdateEventsListTask(getContext(), true) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                listener.login(eventId);
                                dismiss();
                            }
                        }
                    }.execute();
                }
                else CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.key_fail, Snackbar.LENGTH_SHORT).show();
                // Runs right after the refresh task is started, not after it finishes.
                dialog.dismiss();
            }
        }.execute();
    }


    /**
     * Receives the chosen event id on success, or a notice that the dialog was cancelled.
     */
    public interface Listener {

        void login(int eventId);

        void cancel();
    }

}
