/*
 * Shows a password prompt that cannot be cancelled and reports the outcome to an OnLoginListener.
 * Building the dialog also settles the app language. It takes the saved setting, or else the
 * device language, and falls back to the configured default when that language is not available.
 * It stores the result in Global.currentLanguage, applies it to resources, and loads the prompt
 * message and error text for that language from the configuration table. OK compares the typed
 * text with the configured app password and calls onSuccess or onFailure; Cancel calls onCancel.
 */
package be.torlenix.congres.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;

import be.torlenix.congres.R;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.core.Settings;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.ConfigUnits;
import be.torlenix.congres.utils.LFUtils;
import be.torlenix.congres.utils.ViewUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Locale;

public class LocalLoginDialogFragment extends DialogFragment {
    private TextInputEditText editText;
    private TextInputLayout input;

    private OnLoginListener listener;

    /**
     * showError is kept in the arguments so it survives recreation. setCancelable(false) stops
     * Back and outside touches from dismissing the prompt.
     */
    public static LocalLoginDialogFragment newInstance(boolean showError) {
        LocalLoginDialogFragment f = new LocalLoginDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("showError", showError);
        f.setArguments(args);
        f.setCancelable(false);
        return f;
    }

    /**
     * The listener is a plain field and is not saved with state. After recreation it stays null
     * until it is set again, and until then the buttons report nothing.
     */
    public void setListener(OnLoginListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This helper is released in finally once the dialog is built, which is why the OK handler
        // acquires its own helper when clicked.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            input = new TextInputLayout(getActivity());
            int baseMargin = (int) getResources().getDimension(R.dimen.base_margin);
            input.setPadding(baseMargin, 0, baseMargin, 0);

            editText = new TextInputEditText(getActivity());
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // get current language
            String message = "";
            String error = "";
            String savedLanguage = Settings.get().getString("app_language");
            // Example: with no saved setting and a device language of "nl", "nl" is used if it is
            // in availableLanguages. A language not in that list falls back to the configured
            // defaultLanguage.
            String lang = TextUtils.isEmpty(savedLanguage) ? Locale.getDefault().getLanguage() : savedLanguage;
            Global.currentLanguage = Global.availableLanguages.contains(lang) ? lang : ConfigUnits.getString(dbHelper, "defaultLanguage");
            ViewUtils.setDefaultResourceLanguage(getActivity(), Global.currentLanguage);

            // get message and error depending on current language
            switch (Global.currentLanguage) {
                case "en":
                    message = ConfigUnits.getString(dbHelper, "loginMessageEN");
                    error = ConfigUnits.getString(dbHelper, "loginErrorEN");
                    break;
                case "nl":
                    message = ConfigUnits.getString(dbHelper, "loginMessageNL");
                    error = ConfigUnits.getString(dbHelper, "loginErrorNL");
                    break;
                case "fr":
                    message = ConfigUnits.getString(dbHelper, "loginMessageFR");
                    error = ConfigUnits.getString(dbHelper, "loginErrorFR");
                    break;
                case "de":
                    message = ConfigUnits.getString(dbHelper, "loginMessageDE");
                    error = ConfigUnits.getString(dbHelper, "loginErrorDE");
                    break;
            }

            // Set through newInstance(true); the error text then appears under the field as soon
            // as the dialog opens.
            if (getArguments().getBoolean("showError")) {
                input.setError(error);
            }
            // Puts back the text kept by onSaveInstanceState when the dialog is recreated.
            if (savedInstanceState != null) {
                editText.setText(savedInstanceState.getString("input"));
            }
            int interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            ViewUtils.initEditText(editText, interactiveColor);

            input.addView(editText);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login_dialog_title)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = editText.getText().toString();
                            // When no listener is set, the typed value is not checked at all.
                            if (listener != null) {
                                SQLiteDataHelper clickHelper = OpenHelperManager.getHelper(((Dialog) dialog).getContext(), SQLiteDataHelper.class);
                                boolean matches;
                                try {
                                    // Exact, case-sensitive string comparison with the configured
                                    // appPassword value.
                                    matches = value.equals(ConfigUnits.getString(clickHelper, "appPassword"));
                                } finally {
                                    if (clickHelper != null) {
                                        OpenHelperManager.releaseHelper();
                                    }
                                }
                                if (matches) {
                                    listener.onSuccess();
                                } else {
                                    listener.onFailure();
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                    })
                    .setCancelable(false)
                    .create();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Forwards any cancel of the dialog to the listener, the same callback the Cancel button uses.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the typed text so that onCreateDialog can restore it after recreation.
        outState.putString("input", editText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    public interface OnLoginListener {
        void onSuccess();

        void onFailure();

        void onCancel();
    }
}
