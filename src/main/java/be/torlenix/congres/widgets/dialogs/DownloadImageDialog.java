/*
 * Shows a small full-width panel anchored at the bottom of the screen with a single download
 * button, built on ProgressDialog. Constructing it shows it immediately. Tapping the button hands
 * the stored url and id to ViewUtils.downloadImage and closes the panel.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import be.torlenix.congres.R;
import be.torlenix.congres.utils.ViewUtils;

public class DownloadImageDialog extends ProgressDialog {

    private String url;
    private int id;

    /**
     * Only the download view's id is matched; a click from any other view falls through the switch
     * and does nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.download:
                    ViewUtils.downloadImage(getContext(), url, id);
                    dismiss();
                    break;
            }
        }
    };

    public DownloadImageDialog(Context context, int theme, String url, int id) {
        super(context, theme);
        this.url = url;
        this.id = id;

        init(context);
    }

    /**
     * show() runs first, which triggers onCreate and inflates the layout. The window attributes
     * are then changed so the panel spans the full width, sits at the bottom centre, and is as
     * tall as its content.
     */
    private void init(Context context) {
        show();

        Window window = getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_image_dialog);
        View tmp = findViewById(R.id.download);
        tmp.setOnClickListener(onClickListener);
    }
}
