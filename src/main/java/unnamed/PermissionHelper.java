package unnamed;

import android.Manifest;

/**
 * Permissions the app gets through the root shell.
 */
public final class PermissionHelper {

    public static final class Grant {
        /**
         * Asks the root shell to grant the app the permission to read the system's services;
         * false when it refuses.
         */
        public static boolean request() {
            boolean granted = AppUtils.runRootCommands("pm grant cn.wq.myandroidtoolspro " + Manifest.permission.DUMP);
            ServiceState.getInstance().setReady(granted);
            return granted;
        }
    }
}
