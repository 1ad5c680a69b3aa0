package unnamed;

/**
 * The app lists of the preference and database viewers: the project's app list, TypeTabFragment's
 * user and system tabs of AppManagerFragment, of list type 4 (preference files) or 5 (databases),
 * whose tap opens the app's files (DatabaseFilesFragment.newInstance(context, args, type)).
 */
public final class AppListFragments {
	/**
	 * The list type of the preference files' list; the databases' is the next.
	 */
	public static final int TYPE_PREFS = 4;

	/**
	 * type 0: preference files, 1: databases.
	 */
	public static HostFragment create(int type) {
		return TypeTabFragment.newInstance(TYPE_PREFS + type);
	}
}
