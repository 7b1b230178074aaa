/*
 * Stand-in for the device's Google Play services, as far as the app's credential asks them for an
 * OAuth token: a Robolectric shadow of GoogleAuthUtil, named in @Config(shadows = ...).
 * GoogleAccountCredential (google-api-client-android) calls getToken(Context, String, String) for
 * each request and clearToken(Context, String) after a 401. The token is "token:<account>", the
 * one stubs.calendar.CalendarServer reads from "Authorization: Bearer token:<account>". An
 * account a host marks as still needing the user's consent gets UserRecoverableAuthException,
 * whose Intent stands for the consent screen, until the host grants it.
 */
package stubs.device;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    /** Action of the Intent that stands for the consent screen; it carries the account and scope. */
    public static final String ACTION_CONSENT = "stubs.device.action.CONSENT";
    public static final String EXTRA_SCOPE = "scope";

    private static final Set<String> needingConsent = ConcurrentHashMap.newKeySet();

    /** From now on the account's token needs the user's consent first. */
    public static void requireConsent(String accountName) {
        needingConsent.add(accountName);
    }

    /** The user has consented: the account gets its token again. */
    public static void grantConsent(String accountName) {
        needingConsent.remove(accountName);
    }

    @Implementation
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            // The credential found no such account on the device.
            throw new GoogleAuthException("BadUsername");
        }
        if (needingConsent.contains(accountName)) {
            Intent consent = new Intent(ACTION_CONSENT)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                    .putExtra(EXTRA_SCOPE, scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return "token:" + accountName;
    }

    @Implementation
    public static void clearToken(Context context, String token) {
        // Tokens here never go stale: nothing to clear.
    }

    @Resetter
    public static void reset() {
        needingConsent.clear();
    }
}
