package unnamed;

/**
 * An installed app in the app lists: count is its number of components of the listed type, rank
 * its place in the chosen sort (0 for none).
 */
public class AppInfo {
    public String packageName;
    public String label;
    public int versionCode;
    public int count;
    public int rank;
}
