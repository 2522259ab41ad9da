/*
 * Covers the QR scanner flow and the scan action of the user's content list. CheckScannerActivity
 * handles the camera permission and then starts ScannerActivity. ScannerActivity either opens the
 * content page for a known code, shows a dialog for an unknown one, or returns its result to the
 * screen that started it. Scans are faked by scan, which calls the result handler the camera view
 * holds, so no camera is needed. Outcomes are read from Robolectric shadows and, for saved
 * content, from the test server through backend.
 */
package be.torlenix.congres.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import be.torlenix.congres.AppTestBase;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.ContentPageActivity;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.MyContentActivity;
import be.torlenix.congres.scanner.CheckScannerActivity;
import be.torlenix.congres.scanner.ScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The QR scanner asks for the camera, opens the content page of a scanned code; a scanned content code joins my content. */
public class MyContentTest extends AppTestBase {

    @Test
    public void theScannerModuleAsksForTheCameraThenOpensTheContentPageOfTheScannedCode() throws Exception {
        CheckScannerActivity check = openModule(75, CheckScannerActivity.class);
        // Without a granted camera the check screen must ask for it itself; 1001 is the request
        // code the test replies with below.
        ShadowActivity.PermissionsRequest asked = shadowOf(check).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        // Granting in the shadow application first makes any later permission check agree with the
        // granted result sent next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        check.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the camera is allowed, the check screen finishes and hands over to ScannerActivity.
        assertTrue(check.isFinishing());
        ScannerActivity scanner = next(ScannerActivity.class);
        scan(scanner, "CP-WELKOM");
        ContentPageActivity page = next(ContentPageActivity.class);
        // Code CP-WELKOM must open the page with id 1; getIntExtra falls back to 0, so a missing
        // extra fails this check.
        assertTrue(page.getIntent().getIntExtra("id", 0) == 1);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void refusingTheCameraClosesTheScannerModule() {
        CheckScannerActivity check = openModule(75, CheckScannerActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(check).getLastRequestedPermission();
        // No grant is recorded here, so the screen both receives a denial and still finds no
        // camera permission.
        check.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(check.isFinishing());
        // Drains every started intent, and each must have a null component, so no explicit screen
        // such as ScannerActivity was started after the refusal. An empty queue also passes.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertNull(started.toString(), started.getComponent());
    }

    @Test
    public void withTheCameraGrantedTheScannerOpensStraightOnAndSaysSoWhenTheCodeIsUnknown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CheckScannerActivity check = openModule(75, CheckScannerActivity.class);
        // Null means no permission request was made at all, because the camera was already granted
        // before the screen opened.
        assertNull(shadowOf(check).getLastRequestedPermission());
        ScannerActivity scanner = next(ScannerActivity.class);
        scan(scanner, "GEEN-CODE");
        // An unknown code must show a dialog while the scanner stays open and no other screen is
        // started.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertFalse(scanner.isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void scanningAContentCodeAddsItToMyContent() throws Exception {
        MainActivity home = home();
        logIn(home, "anna@example.org", "anna2025");
        MyContentActivity mine = openModule(home, 71, MyContentActivity.class);
        assertFalse(texts(mine).contains("MediTech brochure"));

        mine.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan));
        // The scan action starts the scanner for a result; the test takes the recorded intent and
        // builds the scanner itself.
        ShadowActivity.IntentForResult started = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class, started.intent);
        // Set before setup so the scanner runs as one started for a result, which lets its result
        // code and intent be read back.
        shadowOf(controller.get()).setCallingActivity(mine.getComponentName());
        ScannerActivity scanner = controller.setup().get();
        scan(scanner, "MC-MEDITECH");
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        // Delivers the scanner's result to the content screen the way onActivityResult would
        // receive it.
        shadowOf(mine).receiveResult(started.intent, Activity.RESULT_OK, result);
        run(2000);

        assertTrue(texts(mine).toString(), texts(mine).contains("MediTech brochure"));
        // The backend's content list for user 1 must now read as a list holding only id 2.
        assertTrue(backend("meetandmatch.svc/users/1/mycontent").contains("[2]"));
    }

    /** What the backend answers to a GET of the path. */
    private String backend(String path) throws Exception {
        // Adds a slash only when the base URL lacks one, so base and path are always joined by
        // exactly one separator.
        String base = server.baseUrl().endsWith("/") ? server.baseUrl() : server.baseUrl() + "/";
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(base + path).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Hands the scanner's result handler the text of a scanned QR code, as its camera view does. */
    private static void scan(ScannerActivity scanner, String text) throws Exception {
        ZXingScannerView view = scanner.findViewById(R.id.scanner_view);
        // mResultHandler is a private field of ZXingScannerView that holds the handler the scanner
        // screen registered; reading it by reflection lets the test call it directly.
        java.lang.reflect.Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(view)).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Gives the handler's follow-up work, such as starting a screen or showing a dialog, time
        // to run before the caller checks.
        run(500);
    }
}
