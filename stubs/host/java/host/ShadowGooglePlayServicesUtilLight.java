/*
 * Device stand-in: the Google Play services app that a phone has installed. Robolectric's device has none, so
 * play-services-base would answer SERVICE_MISSING; this shadow of GooglePlayServicesUtilLight answers that the
 * services are there and up to date. Registered for the start command and every test in robolectric.properties.
 */
package host;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
