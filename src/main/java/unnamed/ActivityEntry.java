package unnamed;

/**
 * A component as PackageManager declares it; enabled is the manifest's default.
 */
public class ActivityEntry extends AppEntry {
}
