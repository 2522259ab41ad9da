/*
 * Shows a non-cancelable alert for an incoming notification. On "show", it opens the
 * notification's content in a way chosen by mode: an image dialog, the video screen, a web view,
 * or a content page. The constructor builds and shows the alert at once and keeps no reference to
 * it. The cancel listener acts as the "finished" callback and is called by either button.
 */
package be.torlenix.congres.widgets.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import be.torlenix.congres.R;
import be.torlenix.congres.activities.BaseActivity;
import be.torlenix.congres.activities.VideoActivity;
import be.torlenix.congres.activities.WebViewActivity;
import be.torlenix.congres.utils.ActivityUnits;

public class NotificationDialog {

    public static final String MODE = "mode";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String URL = "url";
    public static final String CONTENT_PAGE_ID = "contentPageId";

    public static final int MODE_IMAGE = 1001;
    public static final int MODE_VIDEO = 1002;
    public static final int MODE_WEB = 1003;
    public static final int MODE_CONTENT_PAGE = 1004;

    public NotificationDialog(final Context context,
                              final int mode,
                              final String title,
                              final String message,
                              final String url,
                              final int contentPageId,
                              final DialogInterface.OnCancelListener cancelListener) {

        this.init(context, mode, title, message, url, contentPageId, cancelListener);
    }

    private void init(final Context context,
                      final int mode,
                      final String title,
                      final String message,
                      final String url,
                      final int contentPageId,
                      final DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back and outside taps cannot cancel the alert, so the listener registered below would
        // not fire from them; the buttons therefore call it themselves.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.notification_dialog_show, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The content is opened before the listener is told. In image mode the listener is
                // also handed to ImageDialog, so it can be called again when that dialog is
                // cancelled.
                showInfo(context, mode, title, url, contentPageId, cancelListener);

                if(cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });

        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        builder.show();
    }

    /**
     * Static, so content can be opened without the alert. A mode that is not one of the four
     * constants does nothing.
     */
    public static void showInfo(final Context context,
                                final int mode,
                                final String title,
                                final String url,
                                final int contentPageId,
                                final DialogInterface.OnCancelListener cancelListener) {

        switch (mode) {
            case MODE_IMAGE:
                // imageId 0 and a null uri make ImageDialog use its url branch, provided the url
                // is non-empty.
                new ImageDialog(context, url, 0, cancelListener, false, false, false, null, 0);
                break;

            case MODE_VIDEO:
                Uri video = Uri.parse(url);

                String youtubeID = getYouTubeId(video);

                int idx = youtubeID.indexOf('?');

                Intent intent = new Intent(context, VideoActivity.class);

                if(idx >= 0) {
                    youtubeID = youtubeID.substring(0, idx);
                }

                ((BaseActivity)context).startActivityForResult(intent.putExtra("identifier", youtubeID), 0);
                break;

            case MODE_WEB:
                intent = new Intent(context, WebViewActivity.class);
                context.startActivity(intent.putExtra("url", url).putExtra("title", title));
                break;

            case MODE_CONTENT_PAGE:
                ActivityUnits.showContentPageById(context, contentPageId, null);
                break;
        }
    }

    /**
     * The fallback splits the whole URL string on "/" and takes the last piece. String.split drops
     * trailing empty pieces, so a URL ending in "/" yields the segment before it.
     */
    private static String getYouTubeId(Uri video) {
        String youTubeId = video.getQueryParameter("v");
        if (youTubeId == null) {
            String[] tmp = video.toString().split("/");
            youTubeId = tmp[tmp.length - 1];
        }

        return youTubeId;
    }
}
