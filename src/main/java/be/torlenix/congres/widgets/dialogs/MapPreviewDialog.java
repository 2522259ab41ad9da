/*
 * Shows a full-width preview card with a title, a description and an optional image, its
 * background tinted with the action bar colour from the local database. The constructor reads that
 * colour and then shows the dialog, which runs onCreate to inflate the layout and wire the clicks.
 * Tapping the card starts the supplied intent and closes the dialog; tapping cancel only closes
 * it.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import be.torlenix.congres.R;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.utils.AsyncImageLoader;
import be.torlenix.congres.utils.ImageUtils;
import be.torlenix.congres.utils.LFUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class MapPreviewDialog extends ProgressDialog {

    private int imageId;
    private String title;
    private String description;
    private Intent intent;
    private int actionBarColor;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.parent:
                    getContext().startActivity(intent);
                    dismiss();
                    break;
                case R.id.cancel:
                    dismiss();
                    break;
            }
        }
    };

    public MapPreviewDialog(Context context, int theme, int imageId, String title, String description, Intent intent) {
        super(context, theme);
        this.imageId = imageId;
        this.title = title;
        this.description = description;
        this.intent = intent;

        // The colour must be read before init, because show() runs onCreate, which paints the
        // background with actionBarColor. The helper is released in finally, even when the read
        // throws.
        SQLiteDataHelper localDataBaseHelper;
        localDataBaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try{
            actionBarColor = LFUtils.getActionBarColor(localDataBaseHelper);
        } finally {
            if (localDataBaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        init(context);
    }

    private void init(Context context) {
        this.show();

        Window window = this.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        // The context is cast to Activity, so passing any other Context throws ClassCastException.
        wmlp.width = (int) ImageUtils.getXWindowSize((Activity) context);
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.map_preview_dialog);

        View parent = findViewById(R.id.parent);
        parent.setOnClickListener(onClickListener);

        // The layout background must be a LayerDrawable holding a GradientDrawable layer with id
        // background; only that layer is recoloured.
        LayerDrawable background = (LayerDrawable) parent.getBackground();
        GradientDrawable backgroundShape =
                (GradientDrawable) background.findDrawableByLayerId(R.id.background);
        backgroundShape.setColor(actionBarColor);

        View cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(onClickListener);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);

        TextView descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setText(description);

        ImageView image = (ImageView) findViewById(R.id.image);
        // An imageId of -1 means no image. GONE removes the view from the layout so it takes no
        // space.
        if (imageId != -1) {
            AsyncImageLoader.displayImage(image, imageId);
        } else {
            image.setVisibility(View.GONE);
        }
    }
}
