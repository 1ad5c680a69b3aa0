/*
 * Holds the app's SQLite schema in one helper per process, opened as "app.db" at version 1.
 * getInstance builds that single instance on the application context, so every screen shares the
 * same connection. onCreate makes five tables, and updateState writes a receiver's switch state,
 * matched by package and class name.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database: the apps listed with receivers, their receivers, the receivers' actions
 * and the links between them, and the app manager's list.
 */
public final class AppDatabase extends SQLiteOpenHelper {
    /**
     * Each array lists its table's columns in the order of the create statements below.
     */
    public static final String[] APPS_COLUMNS = {"_id", "app_name", "package_name", "is_system"};
    public static final String[] RECEIVER_COLUMNS = {"_id", "label", "package_name", "class_name", "actions", "enabled"};
    public static final String[] A_R_COLUMNS = {"_id", "action_id", "receiver_id"};
    private static AppDatabase instance;

    private AppDatabase(Context context) {
        super(context, "app.db", null, 1);
    }

    /**
     * Synchronized so that two threads calling at once cannot build two helpers. Using the
     * application context keeps the static field from holding an activity.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table apps (_id integer primary key autoincrement, app_name text, package_name text, is_system integer)");
        db.execSQL("create table receiver (_id integer primary key autoincrement, label text, package_name text, class_name text, actions text, enabled integer)");
        // action_name is unique, so each action name has exactly one row; a_r links action rows
        // and receiver rows by their _id.
        db.execSQL("create table action (_id integer primary key autoincrement, action_name text unique)");
        db.execSQL("create table a_r (_id integer primary key autoincrement, action_id integer, receiver_id integer)");
        db.execSQL("create table app_manage (_id integer primary key autoincrement, packageName text, appName text, sourcePath text, time integer, enabled integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Saves the receiver's switch state.
     */
    public static void updateState(ReceiverInfo receiver, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("enabled", receiver.selected);
        // Updates every receiver row with that package and class, and writes nothing when there is
        // none.
        db.update("receiver", values, "package_name=? and class_name=?", new String[]{receiver.packageName, receiver.className});
    }
}
