/*
 * Presents a lost-password form where the user enters an email and asks the server for a recovery
 * message. The overridden show methods add the fragment into the activity's content view on the
 * back stack, so its root view consumes touches to block the screen below. Send starts
 * SendEmailTask, which POSTs the address as JSON and maps the response to one of three outcomes.
 * Success swaps the form for a confirmation and a Back button, a network failure shows a snackbar,
 * and other server errors are reported by Network.handleAndShowError. Skip and Back both dismiss
 * the fragment.
 */
package be.torlenix.congres.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.network.Network;
import be.torlenix.congres.network.NetworkRequest;
import be.torlenix.congres.network.NetworkResponse;
import be.torlenix.congres.utils.ApiUrls;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;
import be.torlenix.congres.widgets.CustomProgressDialog;
import be.torlenix.congres.widgets.dialogs.CancelableSnackBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class LostPasswordDialogFragment extends DialogFragment {
    private int interactiveColor;

    private AppCompatEditText email;
    private Button skip;
    private Button send;
    private Button back;

    private TextView message;
    private View content;
    private View emailContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            View view = inflater.inflate(R.layout.dialog_lost_password, container, false);
            // Consuming every touch keeps taps from reaching the views behind the form, since the
            // form sits on top of the activity content.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            email = (AppCompatEditText) view.findViewById(R.id.email);
            send = (Button) view.findViewById(R.id.send);
            send.setOnClickListener(onClickListener);
            // Clearing the transformation method keeps the theme from upper-casing the button
            // label. The default typeface is set alongside it; the same is done for the other two
            // buttons.
            send.setTransformationMethod(null);
            send.setTypeface(Typeface.DEFAULT);
            skip = (Button) view.findViewById(R.id.skip);
            skip.setOnClickListener(onClickListener);
            skip.setTransformationMethod(null);
            skip.setTypeface(Typeface.DEFAULT);
            back = (Button) view.findViewById(R.id.back);
            back.setOnClickListener(onClickListener);
            back.setTransformationMethod(null);
            back.setTypeface(Typeface.DEFAULT);

            message = (TextView) view.findViewById(R.id.message);
            content = view.findViewById(R.id.container);
            emailContent = view.findViewById(R.id.email_content);

            return view;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the soft keyboard hidden when the form appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (savedInstanceState != null) {
            email.setText(savedInstanceState.getString("email"));
        }

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            // The interactive colour from the database themes the email field and all three
            // buttons.
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            ViewUtils.initEditText(email, interactiveColor);
            skip.setTextColor(interactiveColor);
            send.setBackgroundColor(interactiveColor);
            back.setBackgroundColor(interactiveColor);
            content.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.login_text));
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the email text is kept; onActivityCreated restores it.
        outState.putString("email", email.getText().toString());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Routes the FragmentManager variant through the transaction variant below, so both ways
        // of showing the form behave the same.
        FragmentTransaction ft = manager.beginTransaction();
        show(ft, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Adding into android.R.id.content places the form over the activity's views, and
        // addToBackStack lets the Back key remove it. commitAllowingStateLoss lets the commit go
        // through even after the activity has saved its state.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        return transaction.add(android.R.id.content, this, tag)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send:
                    // An empty field is ignored: nothing is sent and no message is shown.
                    if (!TextUtils.isEmpty(email.getText().toString())) {
                        new SendEmailTask(getActivity()).execute(email.getText().toString());
                    }
                    break;
                case R.id.skip:
                // Skip and Back are handled the same way.
                case R.id.back:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * The result has three states. It is true for a 2xx response, and false for other codes once
     * the server error has been shown. It is null for a 503 or any exception, which onPostExecute
     * treats as a network failure.
     */
    private class SendEmailTask extends AsyncTask<String, Void, Boolean> {
        private CustomProgressDialog progress;
        private Context context;

        public SendEmailTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Created in onPreExecute on the UI thread, so that onPostExecute can dismiss it.
            progress = new CustomProgressDialog(context);
            progress.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Acquired on the worker thread and released in finally on every path, including the
            // early returns.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                httpHeaders.put("EO-Event-Code", String.valueOf("394"));
                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

                // ApiUrls builds the full endpoint from this relative path, using configuration
                // read through the helper.
                String url = ApiUrls.get(dbHelper, "meetandmatch.svc/users/password/recover");

                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                // The body is a JSON object with a single "email" field holding params[0].
                String data = new JSONObject().put("email", params[0]).toString();
                request.setData(data);

                NetworkResponse response = Network.doRequest(request);

                int code = response.getResponseCode();
                // A 503 is checked first and returns null, so it gets the same snackbar as a
                // failed connection rather than going to the server error handler. For example,
                // 201 returns true, while 404 goes to the error handler and returns false.
                if (code == 503) {
                    return null;
                }
                if (code >= 200 && code < 300) {
                    return true;
                }
                // If the body is not valid JSON or the handler throws, the catch below leads to
                // null, and the snackbar is shown instead.
                Network.handleAndShowError(getActivity(), new JSONObject(response.readResponse()));
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            // A false result needs no further UI here, because the error was already shown in
            // doInBackground.
            if (result == null) {
                CancelableSnackBar.make(getView(), context, R.string.networking_login_error, Snackbar.LENGTH_LONG).show();
            } else if (result) {
                // On success the email form is hidden, Back appears as the way out, and the
                // message switches to the success text.
                back.setVisibility(View.VISIBLE);
                emailContent.setVisibility(View.GONE);
                message.setText(getString(R.string.lost_password_success));
            }
        }
    }
}
