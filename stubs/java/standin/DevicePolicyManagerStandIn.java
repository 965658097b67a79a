/*
 * Stand-in for the device's DevicePolicyManager where the app has the device's privileges: its
 * hidden setActiveAdmin(ComponentName, boolean) makes the component of an installed package an
 * active admin, and refuses an unknown one, as it does for a privileged app on the device.
 * Everything else is Robolectric's DevicePolicyManager.
 */
package standin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class DevicePolicyManagerStandIn extends ShadowDevicePolicyManager {
    @Implementation
    protected void setActiveAdmin(ComponentName policyReceiver, boolean refreshing) {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(policyReceiver.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Unknown admin: " + policyReceiver);
        }
        setActiveAdmin(policyReceiver);
    }
}
