/*
 * Stand-in for the LitePal ORM, which no reachable registry serves: it keeps the application
 * context and opens one SQLite database through Android's own SQLite.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LitePal {
    private static Context context;
    private static SQLiteDatabase database;

    public static synchronized void initialize(Context appContext) {
        context = appContext;
        database = null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }
}
