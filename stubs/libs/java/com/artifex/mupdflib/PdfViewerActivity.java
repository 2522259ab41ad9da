// Stand-in for the MuPDF viewer library's PdfViewerActivity (not served here): opens the PDF file given as
// the intent's data (a file path) and shows its name and, where the platform can read it, its page count.
package com.artifex.mupdflib;

import android.app.Activity;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

public class PdfViewerActivity extends Activity {

    private File file;
    private int pageCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        file = new File(data.getPath());
        String title = getIntent().getStringExtra("title");
        setTitle(TextUtils.isEmpty(title) ? file.getName() : title);

        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                PdfRenderer renderer = new PdfRenderer(descriptor);
                pageCount = renderer.getPageCount();
                renderer.close();
            } finally {
                descriptor.close();
            }
        } catch (Exception | LinkageError e) {
            // unreadable here: only the name is shown
            e.printStackTrace();
        }

        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(pageCount >= 0 ? file.getName() + "\n" + pageCount + " p." : file.getName());
        setContentView(view);
    }

    public File getFile() {
        return file;
    }

    /** The number of pages of the open file, or -1 when it could not be read. */
    public int getPageCount() {
        return pageCount;
    }
}
