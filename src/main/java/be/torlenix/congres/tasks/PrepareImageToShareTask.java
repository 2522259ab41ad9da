package be.torlenix.congres.tasks;

import android.content.Context;
import android.net.Uri;

import be.torlenix.congres.utils.FilesUtils;
import be.torlenix.congres.utils.ImageUtils;

import java.io.File;

public class PrepareImageToShareTask extends BaseAsyncTask<Void> {
    public PrepareListener result = null;
    private int imageId;
    private File file;

    public PrepareImageToShareTask(Context context, int imageId) {
        super(context, true);
        this.imageId = imageId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache folder is used instead.
        File cacheFolder = getContext().getExternalCacheDir();
        if (cacheFolder == null)
            cacheFolder = getContext().getCacheDir();
        // Every run writes the same file name, so each share replaces the previous copy.
        file = new File(cacheFolder, "image_to_share.png");
        try {
            FilesUtils.saveBitmap(file, Uri.parse("file:///" + ImageUtils.getImageFile(imageId).getAbsolutePath()));
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        this.result.processFinish(file != null ? Uri.parse("file:///" + file.getAbsolutePath()) : null);
    }

    public interface PrepareListener {
        void processFinish(Uri shareUri);
    }
}
