// Device side (stand-in): the system's permission prompt under Robolectric. answer() is the person's choice for the
// activity's last request: it grants the permissions (or not) and hands the result back to the activity as the system
// does, so that the activity can ask again later.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;

public final class PermissionPrompt {
    /** Activity's private prefix of the results of permission requests. */
    private static final String PERMISSIONS_WHO = "@android:requestPermissions:";

    private PermissionPrompt() {
    }

    /** Returns the grant results that the activity got. */
    public static int[] answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult(PERMISSIONS_WHO,
                request.requestCode, Activity.RESULT_OK, data);
        return results;
    }
}
