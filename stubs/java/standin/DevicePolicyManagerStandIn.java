/*
 * Stand-in for the device's DevicePolicyManager where the app has the device's privileges: its
 * hidden setActiveAdmin(ComponentName, boolean) makes the component an active admin, as it does
 * for a privileged app on the device. Everything else is Robolectric's DevicePolicyManager.
 */
package standin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class DevicePolicyManagerStandIn extends ShadowDevicePolicyManager {
    @Implementation
    protected void setActiveAdmin(ComponentName policyReceiver, boolean refreshing) {
        setActiveAdmin(policyReceiver);
    }
}
