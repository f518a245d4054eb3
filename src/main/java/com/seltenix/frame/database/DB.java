/*
 * Stores objects by reflection in one SQLite file. open creates the class's table from its
 * instance fields if it is missing; save writes those fields as one row; findOneByWhere fills a
 * new instance from one row. Every call opens the file and closes it before returning, so no
 * connection lives between calls. The field list from fields decides the columns, the values
 * written and the values read back alike.
 */
package com.seltenix.frame.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A SQLite file that keeps objects: a class has a table of its simple name with a column for each of
 * its fields (String, int, long or byte[]). A field called "name" is the key, so a later save with the
 * same name replaces the row.
 */
public class DB {
    private final File file;

    private DB(File file) {
        this.file = file;
    }

    /**
     * Only the path is kept here; the database file is created on the first open.
     */
    public static DB create(Context context, String directory, String dbName) {
        File dir = new File(directory);
        dir.mkdirs();
        return new DB(new File(dir, dbName));
    }

    public void save(Object object) {
        SQLiteDatabase db = open(object.getClass());
        try {
            ContentValues values = new ContentValues();
            // Values go in by runtime type: byte arrays as blobs, any Number widened to long,
            // anything else cast to String, so a null field is stored as a null String.
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                if (value instanceof byte[])
                    values.put(field.getName(), (byte[]) value);
                else if (value instanceof Number)
                    values.put(field.getName(), ((Number) value).longValue());
                else
                    values.put(field.getName(), (String) value);
            }
            // A row with the same name key is deleted before the insert, so saving an existing
            // name overwrites it.
            db.replaceOrThrow(object.getClass().getSimpleName(), null, values);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /** The first row that the SQL condition where selects, or null. */
    public <T> T findOneByWhere(Class<T> clazz, String where) {
        SQLiteDatabase db = open(clazz);
        // The limit "1" returns at most one row; a null where selects every row, so then any one
        // of them comes back.
        try (Cursor cursor = db.query(clazz.getSimpleName(), null, where, null, null, null, null, "1")) {
            if (!cursor.moveToFirst())
                return null;
            T object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                // Each field needs a column, and CREATE TABLE IF NOT EXISTS never adds columns, so
                // a field added after the table exists throws IllegalArgumentException here.
                int column = cursor.getColumnIndexOrThrow(field.getName());
                Class<?> type = field.getType();
                // Types are matched as open mapped them: long and int as integers, byte[] as a
                // blob, every other type set from a String.
                if (type == long.class)
                    field.setLong(object, cursor.getLong(column));
                else if (type == int.class)
                    field.setInt(object, cursor.getInt(column));
                else if (type == byte[].class)
                    field.set(object, cursor.getBlob(column));
                else
                    field.set(object, cursor.getString(column));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }

    /**
     * Callers must close the returned database; the table exists by the time it is returned.
     */
    private SQLiteDatabase open(Class<?> clazz) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        StringBuilder columns = new StringBuilder();
        for (Field field : fields(clazz)) {
            Class<?> type = field.getType();
            // For AdpushData this builds columns such as "name TEXT PRIMARY KEY, url TEXT, bitmap
            // BLOB, lastModifyTime INTEGER", in the order getDeclaredFields gives.
            columns.append(columns.length() == 0 ? "" : ", ").append(field.getName())
                    .append(type == long.class || type == int.class ? " INTEGER" : type == byte[].class ? " BLOB" : " TEXT")
                    .append(field.getName().equals("name") ? " PRIMARY KEY" : "");
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + clazz.getSimpleName() + " (" + columns + ")");
        return db;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            // Static and synthetic fields are skipped; setAccessible lets private fields be read
            // and written.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
