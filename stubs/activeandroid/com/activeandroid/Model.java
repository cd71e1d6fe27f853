// Stand-in for ActiveAndroid (not served by the registry): a row of a SQLite table; the fields marked @Column are
// its columns, the id is the table's primary key.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        ContentValues values = new ContentValues();
        try {
            for (TableInfo.ColumnInfo column : info.columns) {
                column.write(this, values);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = db.insert(info.name, null, values);
        } else {
            db.update(info.name, values, info.idName + " = ?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    public final void delete() {
        TableInfo info = TableInfo.of(getClass());
        ActiveAndroid.getDatabase(getClass()).delete(info.name, info.idName + " = ?", new String[]{String.valueOf(mId)});
    }

    /** Fills this model from the current row of a cursor over its table. */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = TableInfo.of(getClass());
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(info.idName));
        try {
            for (TableInfo.ColumnInfo column : info.columns) {
                column.read(this, cursor);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
