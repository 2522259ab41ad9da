/*
 * Opens the programme module (type 1) and a session's details, taps the document entry once to
 * download it and, after three seconds, again to open PdfViewerActivity, whose file must exist.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertTrue;

import be.torlenix.congres.activities.ProgramActivity;
import be.torlenix.congres.activities.ProgramDetailsActivity;
import com.artifex.mupdflib.PdfViewerActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** A document of a detail screen is downloaded, then opened in the PDF viewer. */
public class DocumentsTest extends ProgramScreens {

    @Test
    public void pdfOfASessionIsDownloadedThenOpened() throws Exception {
        ProgramActivity program = openModule(1, ProgramActivity.class);
        ProgramDetailsActivity details = openDetails(program, "Opening and welcome");
        tapText(details, "Programmaboekje");
        run(3000);
        tapText(details, "Programmaboekje");
        PdfViewerActivity viewer = next(PdfViewerActivity.class);
        File file = viewer.getFile();
        assertTrue(file + " missing", file.isFile());
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare exactly with the
        // %PDF signature.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}
