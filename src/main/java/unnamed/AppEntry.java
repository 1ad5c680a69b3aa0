package unnamed;

/**
 * One component of an app: its package, class, label, enabled state and whether an Intent
 * Firewall rule flags it.
 */
public class AppEntry {
    public String packageName;
    public String className;
    public String label;
    public boolean enabled;
    public boolean flagged;
}
