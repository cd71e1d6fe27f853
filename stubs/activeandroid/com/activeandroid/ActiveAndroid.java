// Stand-in for ActiveAndroid (not served by the registry): opens the app's SQLite database for the Models.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    static final String DB_NAME = "Application.db";
    private static SQLiteDatabase database;
    private static final Set<Class<?>> created = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context, boolean loggingEnabled) {
        File file = context.getDatabasePath(DB_NAME);
        if (database != null && database.isOpen() && file.getPath().equals(database.getPath())) {
            return;
        }
        file.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        created.clear();
    }

    /** The open database, with the table of the given model created on first use. */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize() was not called");
        }
        // Tables are made lazily, one model class at a time on first use; the real ActiveAndroid
        // creates every model's table when it first creates the database.
        if (created.add(type)) {
            TableInfo info = TableInfo.of(type);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.name)
                    .append(" (").append(info.idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (TableInfo.ColumnInfo column : info.columns) {
                sql.append(", ").append(column.name).append(' ').append(column.sqlType());
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }
}
