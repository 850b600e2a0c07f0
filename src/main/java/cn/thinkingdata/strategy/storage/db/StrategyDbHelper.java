/*
 * Singleton SQLiteOpenHelper over the file "td_strategy.db", whose three tables share the app,
 * user and task key. Task rows are read, inserted, updated and deleted by that key. State rows
 * hold one value per key and name, upserted by saveState. Record rows are bare key rows that are
 * counted, added and cleared. Cleanup works in two stages: cleanUpTasks drops task rows not
 * written for 30 days, then cleanUpStates and cleanUpRecords drop rows whose task has no row.
 * Running those two after cleanUpTasks also catches the rows of tasks it has just removed.
 */
package cn.thinkingdata.strategy.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.strategy.TDStrategy;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The module's SQLite tables, each keyed by app, user and task: "tasks" (version and JSON of each
 * synced task), "states" (named values a task keeps per version, such as its push count) and
 * "records" (the matching events a task has counted towards its next trigger).
 */
public final class StrategyDbHelper extends SQLiteOpenHelper {

    /** Set by each TaskManager; the helper makes no calls on it. */
    public interface DbListener {
    }

    /**
     * Shared where clause whose three placeholders are bound in app, user, task order by keys(),
     * so callers must pass their arguments in that order.
     */
    private static final String KEYS = "app_id = ? AND user_id = ? AND task_id = ?";

    /** Task rows that no sync has written for this long are cleaned up. */
    private static final long KEEP_TIME = TimeUnit.DAYS.toMillis(30);

    private static StrategyDbHelper instance;
    public static DbListener listener;

    private StrategyDbHelper() {
        // Reads TDStrategy.mContext, so that context must be set before the first getInstance
        // call; with version 1, onCreate runs only when the database does not exist yet.
        super(TDStrategy.mContext, "td_strategy.db", null, 1);
    }

    /**
     * Synchronized so that concurrent first calls share one helper instead of each opening its
     * own.
     */
    public static synchronized StrategyDbHelper getInstance() {
        if (instance == null) {
            instance = new StrategyDbHelper();
        }
        return instance;
    }

    public static void setListener(DbListener dbListener) {
        listener = dbListener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows one row per app, user and task; a second insertTask for the same
        // key fails inside SQLiteDatabase.insert, which returns -1 rather than replacing the row.
        db.execSQL("CREATE TABLE tasks (app_id TEXT, user_id TEXT, task_id TEXT, version INTEGER, content TEXT,"
                + " update_time INTEGER, PRIMARY KEY (app_id, user_id, task_id))");
        // The key includes name, which is what lets saveState's CONFLICT_REPLACE overwrite a
        // single named value.
        db.execSQL("CREATE TABLE states (app_id TEXT, user_id TEXT, task_id TEXT, name TEXT, value INTEGER,"
                + " PRIMARY KEY (app_id, user_id, task_id, name))");
        // Records has no key, so every insertRecord adds a row, even for a duplicate key, and
        // countRecords counts them all.
        db.execSQL("CREATE TABLE records (app_id TEXT, user_id TEXT, task_id TEXT)");
    }

    /**
     * The empty body leaves existing tables unchanged if the version passed to the constructor is
     * ever raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The user's stored tasks by task id.
     */
    public HashMap queryTasks(String appId, String userId) {
        // Raw map from task_id to StrategyRecord; it is empty when the user has no rows.
        HashMap tasks = new HashMap();
        try (Cursor cursor = getReadableDatabase().query("tasks", new String[]{"task_id", "version", "content"},
                "app_id = ? AND user_id = ?", new String[]{appId, userId}, null, null, null)) {
            while (cursor.moveToNext()) {
                StrategyRecord record = new StrategyRecord();
                record.appId = appId;
                record.userId = userId;
                // The column indexes follow the order of the projection passed to query.
                record.taskId = cursor.getString(0);
                record.version = cursor.getLong(1);
                record.content = cursor.getString(2);
                tasks.put(record.taskId, record);
            }
        }
        return tasks;
    }

    public void insertTask(StrategyRecord record) {
        // taskValues holds only version, content and update_time, so the key columns are added
        // here; updateTask leaves them unchanged.
        ContentValues values = taskValues(record);
        values.put("app_id", record.appId);
        values.put("user_id", record.userId);
        values.put("task_id", record.taskId);
        getWritableDatabase().insert("tasks", null, values);
    }

    /**
     * Rewrites the row of the record's task; a task with no row stays without one.
     */
    public void updateTask(StrategyRecord record) {
        // Also refreshes update_time, which keeps the row out of cleanUpTasks for another 30 days.
        getWritableDatabase().update("tasks", taskValues(record), KEYS, keys(record.appId, record.userId, record.taskId));
    }

    public void deleteTask(String appId, String userId, String taskId) {
        getWritableDatabase().delete("tasks", KEYS, keys(appId, userId, taskId));
    }

    public void deleteStates(String appId, String userId, String taskId) {
        getWritableDatabase().delete("states", KEYS, keys(appId, userId, taskId));
    }

    public void deleteRecords(String appId, String userId, String taskId) {
        getWritableDatabase().delete("records", KEYS, keys(appId, userId, taskId));
    }

    public void cleanUpTasks() {
        // Example: the cutoff is now minus 2,592,000,000 ms, so a row last written 31 days ago has
        // an update_time below it and is deleted.
        getWritableDatabase().delete("tasks", "update_time < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - KEEP_TIME)});
    }

    public void cleanUpStates() {
        deleteOrphans("states");
    }

    public void cleanUpRecords() {
        deleteOrphans("records");
    }

    /**
     * Deletes the table's rows of tasks that have no row in "tasks".
     */
    private void deleteOrphans(String table) {
        // The table name is concatenated and receives only the two literals from cleanUpStates and
        // cleanUpRecords; a row survives only when all three key columns match a task row.
        getWritableDatabase().execSQL("DELETE FROM " + table + " WHERE NOT EXISTS (SELECT 1 FROM tasks t WHERE"
                + " t.app_id = " + table + ".app_id AND t.user_id = " + table + ".user_id AND t.task_id = " + table + ".task_id)");
    }

    /**
     * A named state value of the task; 0 when none is stored.
     */
    public long getState(String appId, String userId, String taskId, String name) {
        try (Cursor cursor = getReadableDatabase().query("states", new String[]{"value"}, KEYS + " AND name = ?",
                new String[]{appId, userId, taskId, name}, null, null, null)) {
            // The 0 default means Counter starts at no pushes, and Timer sees a last time of 0, so
            // now minus 0 is at least any interval and Timer is not limited.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public void saveState(String appId, String userId, String taskId, String name, long value) {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("user_id", userId);
        values.put("task_id", taskId);
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("states", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long countRecords(String appId, String userId, String taskId) {
        // queryNumEntries runs a COUNT(*) over the rows that match the key clause.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "records", KEYS, keys(appId, userId, taskId));
    }

    public void insertRecord(String appId, String userId, String taskId) {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("user_id", userId);
        values.put("task_id", taskId);
        getWritableDatabase().insert("records", null, values);
    }

    private static ContentValues taskValues(StrategyRecord record) {
        ContentValues values = new ContentValues();
        values.put("version", record.version);
        values.put("content", record.content);
        // Uses the same clock as cleanUpTasks, so the two values can be compared directly.
        values.put("update_time", System.currentTimeMillis());
        return values;
    }

    private static String[] keys(String appId, String userId, String taskId) {
        return new String[]{appId, userId, taskId};
    }
}
