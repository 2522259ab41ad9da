/*
 * The start command's runner (see README): starts the backend replacement, starts the app on it through AppHost,
 * prints the module titles of the home screen and writes a PNG of it to target/home.png.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import backend.BackendServer;
import be.torlenix.congres.activities.MainActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            System.out.println("backend replacement at " + server.baseUrl());
            MainActivity home = AppHost.startToHome(server.baseUrl());
            System.out.println("home screen modules: " + AppHost.moduleTitles(home));
            File png = new File("target/home.png");
            AppHost.writePng(home, png);
            System.out.println("home screen drawn to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
