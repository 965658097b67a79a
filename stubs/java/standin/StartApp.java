/*
 * The start: runs the app in Robolectric on the stand-in device, as Android would. The
 * application is created, the service is created and hands out its binder, the launcher screen
 * opens and binds it, and this prints the screen's version line and the MX version that the
 * service reports. Run by README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanrilor.admin.motorolamx.IMotorolaMXAdminService;
import com.lanrilor.admin.motorolamx.MotorolaMXLauncherActivity;
import com.lanrilor.admin.motorolamx.MotorolaMXService;
import com.lanrilor.admin.motorolamx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new StandInDevice(app, System.getProperty("mx.version", "9.1.2.0"), false);
        Intent bindIntent = new Intent(app, MotorolaMXService.class);
        MotorolaMXService service = Robolectric.buildService(MotorolaMXService.class, bindIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, new ComponentName(app, MotorolaMXService.class), service.onBind(bindIntent));
        MotorolaMXLauncherActivity launcher = Robolectric.buildActivity(MotorolaMXLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(((TextView) launcher.findViewById(R.id.versionText)).getText());
        System.out.println("MX version: "
                + IMotorolaMXAdminService.Stub.asInterface(service.onBind(bindIntent)).getEdmVersion());
    }
}
