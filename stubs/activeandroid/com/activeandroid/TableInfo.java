// Stand-in for ActiveAndroid (not served by the registry): the table, id and columns of a Model class, and the
// conversion of field values to and from SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TableInfo {
    final String name;
    final String idName;
    final List<ColumnInfo> columns = new ArrayList<>();

    private TableInfo(Class<?> type) {
        // A class without @Table fails here with a NullPointerException; the real ActiveAndroid
        // then takes the class's simple name as the table name.
        Table table = type.getAnnotation(Table.class);
        name = table.name();
        idName = table.id();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.add(new ColumnInfo(column.name(), field));
                }
            }
        }
    }

    public static TableInfo of(Class<?> type) {
        return new TableInfo(type);
    }

    public String getName() {
        return name;
    }

    /** A query argument as SQLite compares it with the stored column values. */
    public static String toArgument(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        } else if (value instanceof Model) {
            return String.valueOf(((Model) value).getId());
        } else if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return String.valueOf(value);
    }

    static final class ColumnInfo {
        final String name;
        final Field field;

        ColumnInfo(String name, Field field) {
            this.name = name;
            this.field = field;
        }

        String sqlType() {
            Class<?> t = field.getType();
            if (t == String.class || t.isEnum()) {
                return "TEXT";
            } else if (t == Float.class || t == float.class || t == Double.class || t == double.class) {
                return "REAL";
            }
            return "INTEGER";
        }

        void write(Object model, ContentValues values) throws IllegalAccessException {
            Object value = field.get(model);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Number || value instanceof Boolean) {
                if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    values.put(name, ((Boolean) value) ? 1L : 0L);
                } else {
                    values.put(name, ((Number) value).longValue());
                }
            } else if (value instanceof Model) {
                values.put(name, ((Model) value).getId());
            } else {
                values.put(name, toArgument(value));
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void read(Object model, Cursor cursor) throws IllegalAccessException {
            int index = cursor.getColumnIndex(name);
            if (index < 0) {
                return;
            }
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(model, null);
                }
                return;
            }
            Object value;
            if (t == String.class) {
                value = cursor.getString(index);
            } else if (t == Long.class || t == long.class) {
                value = cursor.getLong(index);
            } else if (t == Integer.class || t == int.class) {
                value = cursor.getInt(index);
            } else if (t == Boolean.class || t == boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (t == Float.class || t == float.class) {
                value = cursor.getFloat(index);
            } else if (t == Double.class || t == double.class) {
                value = cursor.getDouble(index);
            } else if (t == Date.class) {
                value = new Date(cursor.getLong(index));
            } else if (t.isEnum()) {
                value = Enum.valueOf((Class<Enum>) t, cursor.getString(index));
            } else if (Model.class.isAssignableFrom(t)) {
                value = new Select().from((Class<? extends Model>) t)
                        .where(of(t).idName + " = ?", cursor.getLong(index)).executeSingle();
            } else {
                throw new IllegalStateException("Unsupported column type " + t);
            }
            field.set(model, value);
        }
    }
}
