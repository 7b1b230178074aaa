/*
 * Stand-in for the device's Google Play services, as far as the app asks whether they are there:
 * a Robolectric shadow of GoogleApiAvailability, named in @Config(shadows = ...). It answers
 * ConnectionResult.SUCCESS unless a host sets another result (e.g. SERVICE_MISSING).
 */
package stubs.device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    private static volatile int result = ConnectionResult.SUCCESS;

    /** What isGooglePlayServicesAvailable answers from now on, a ConnectionResult code. */
    public static void setResult(int connectionResult) {
        result = connectionResult;
    }

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return result;
    }

    @Resetter
    public static void reset() {
        result = ConnectionResult.SUCCESS;
    }
}
