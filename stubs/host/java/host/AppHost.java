/*
 * Host stand-in: does the phone's part for the start command and the start test, and no more. It points the app's
 * configuration host, its beacon service host and its sign-in services' hosts at the backend replacement, switches
 * the device's Bluetooth on, launches the real SplashActivity under Robolectric, runs the main looper (with its clock)
 * and the app's background tasks until the app starts MainActivity, then launches that and runs it until its home grid
 * shows module buttons and the first diff update has told the user it is complete.
 * It creates no app classes itself.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import be.torlenix.congres.R;
import be.torlenix.congres.activities.MainActivity;
import be.torlenix.congres.activities.SplashActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class AppHost {

    private static final long TIMEOUT_MS = 120_000;

    /** Every screen the app started while startToHome ran, in order. */
    public static final List<Intent> STARTED = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the app as its launcher would, against the configuration served at configHost; returns the home screen. */
    public static MainActivity startToHome(String configHost) {
        Application app = RuntimeEnvironment.getApplication();
        STARTED.clear();
        // the hosts of the services the app calls: the backend replacement's stand-ins of them
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("configHost", configHost)
                .putString("inBeaconHost", configHost + "inbeacon/")
                .putString("linkedinHost", configHost + "linkedin/")
                .putString("linkedinApiHost", configHost + "linkedin-api/")
                .putString("facebookGraphHost", configHost + "facebook-graph/").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent main = null;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (main == null && System.currentTimeMillis() < end) {
            runFor(200);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                STARTED.add(next);
                if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                    main = next;
                }
            }
        }
        if (main == null) {
            throw new IllegalStateException("the app did not reach MainActivity from " + splash);
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        boolean updated = false;
        end = System.currentTimeMillis() + TIMEOUT_MS;
        while ((!updated || moduleTitles(home).isEmpty()) && System.currentTimeMillis() < end) {
            runFor(200);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                STARTED.add(next);
                updated |= next.getComponent() != null && "be.torlenix.congres.activities.ToastActivity".equals(
                        next.getComponent().getClassName());
            }
        }
        if (!updated) {
            throw new IllegalStateException("the first diff update did not complete");
        }
        runFor(1000);
        return home;
    }

    /** Lets the main looper's clock move on while the app's background threads work. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(Math.min(millis, 50));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the module buttons the home screen shows on its current page. */
    public static List<String> moduleTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        if (view.getId() == R.id.button && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            View title = view.findViewById(R.id.title);
            if (title instanceof TextView) {
                titles.add(((TextView) title).getText().toString());
            }
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /** Draws what the activity shows into a PNG file. */
    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
