/*
 * Uses Robolectric to supply the application Context and checks how LicenseAuth reports failures.
 * A licence check with placeholder strings must come back refused, with empty expiry and voice
 * fields. A key login with null parameters must come back as a parameter error with an empty
 * device id. errorFromCode must turn codes 1 to 10 into -12 to -21, and any other code into 0.
 */
package tts.auth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseAuthTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void licenceIsRefusedAndMappedThroughErrorFromCode() {
        AuthResult result = LicenseAuth.authWithLicense(context, "licence", "signature", "public key");
        // -21 is what errorFromCode gives for code 10 (-11 - 10), the last code of its mapped
        // range.
        assertEquals(-21, result.getError().getCode());
        assertEquals(AuthStatus.OFFLINE_AUTH_UNKNOWN_ERROR.message, result.getError().getMessage());
        assertEquals("", result.getExpireTime());
        assertEquals("", result.getVoiceAuthList());
    }

    @Test
    public void keyWithAMissingParameterIsAParameterError() {
        AuthResult result = LicenseAuth.authWithKey(context, false, "id", null, null, "key", "pk");
        assertEquals(-12, result.getError().getCode());
        assertEquals("", result.getDeviceId());
    }

    @Test
    public void errorFromCodeMapsOneToTenInOrderAndElseSuccess() {
        for (int code = 1; code <= 10; code++) {
            // For example, code 1 gives -12, the same value the key test expects for a parameter
            // error, and code 10 gives -21.
            assertEquals(-11 - code, LicenseAuth.errorFromCode(code).getCode());
        }
        assertEquals(0, LicenseAuth.errorFromCode(0).getCode());
        assertEquals(0, LicenseAuth.errorFromCode(11).getCode());
        assertEquals(0, LicenseAuth.errorFromCode(-1).getCode());
    }
}
