// Device side (stand-in): other apps installed on the device, in Robolectric's package manager, each with an
// activity that answers the given intent filter (a launcher entry, an app store, the system's pickers).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

public final class Apps {
    private Apps() {
    }

    public static void install(Context context, String packageName, IntentFilter filter) {
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }
}
