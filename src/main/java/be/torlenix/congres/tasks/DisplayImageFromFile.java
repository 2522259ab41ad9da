package be.torlenix.congres.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import be.torlenix.congres.utils.ImageUtils;

import java.io.File;

/**
 * DisplayImageFromFile async Task used to display an image fetched from the device's storage
 */
public class DisplayImageFromFile extends AsyncTask<Void, Void, Boolean> {

    private Uri uri;
    private int maxWidth;
    private Context context;

    private ProgressBar dialog;
    private ImageView image;
    private Bitmap bt = null;

    /**
     * Default constructor
     * @param ctx The application's context
     * @param maxWidth max Dimension of image in pixels
     * @param uri The Uri to fetch
     * @param dialog Progress dialog for indicating progress
     * @param imageView ImageView used to show the image
     */
    public DisplayImageFromFile(Context ctx, int maxWidth, Uri uri, ProgressBar dialog, ImageView imageView) {
        this.context = ctx;
        this.maxWidth = maxWidth;
        this.uri = uri;
        this.dialog = dialog;
        this.image = imageView;

        if (dialog != null) {
            dialog.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        File picture = new File(uri.getPath());

        ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(picture, maxWidth, maxWidth);
        bt = ImageUtils.getBitmapInCorrectOrientation(context, scaledImage.getScaledBitmap(), uri);

        if (bt == null) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {

        if (isCancelled()) {
            cancel();
        } else if (success) {
            image.setImageBitmap(bt);
        }

        if (dialog != null) {
            dialog.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCancelled() {
        cancel();
    }

    /**
     * Cancel the image helper
     */
    protected void cancel() {
        super.onCancelled();
        bt = null;

        if (dialog != null) {
            dialog.setVisibility(View.GONE);
        }
    }
}
