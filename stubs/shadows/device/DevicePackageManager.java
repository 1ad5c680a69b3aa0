package device;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the device's package manager state, the host's part of stubs/bin/pm: Robolectric's
 * package manager, registered for every run in robolectric.properties, that first takes up the
 * state that `pm enable`/`pm disable` recorded in the device-state folder ($DEVICE_STATE, or
 * target/device under the working directory) for the app or component it is asked about, so that
 * the device keeps what pm changes.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int getComponentEnabledSetting(ComponentName component) {
        String state = recorded("components/" + component.getPackageName() + "/" + component.getClassName());
        if (state != null) {
            super.setComponentEnabledSetting(component, setting(state), 0);
        }
        return super.getComponentEnabledSetting(component);
    }

    @Implementation
    @Override
    protected int getApplicationEnabledSetting(String packageName) {
        String state = recorded("packages/" + packageName);
        if (state != null) {
            super.setApplicationEnabledSetting(packageName, setting(state), 0);
        }
        return super.getApplicationEnabledSetting(packageName);
    }

    private static int setting(String state) {
        return state.equals("disabled") ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * The state that pm recorded in this file of the device-state folder; null when there is none.
     */
    private static String recorded(String path) {
        String dir = System.getenv("DEVICE_STATE");
        File file = new File(dir != null ? dir : "target/device", path);
        try {
            String state = new String(Files.readAllBytes(file.toPath())).trim();
            return state.isEmpty() ? null : state;
        } catch (IOException e) {
            return null;
        }
    }
}
