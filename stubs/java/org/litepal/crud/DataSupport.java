/*
 * Stand-in for LitePal's model base class, which no reachable registry serves. Each model class
 * gets a table named after it with a column per field; save() inserts a row, and where(...).find
 * and findAll query with the values bound as parameters and rebuild the objects.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DataSupport {

    /**
     * Every call here inserts a new row, unlike LitePal, which updates the row of a model that was
     * already saved.
     */
    public boolean save() {
        ContentValues values = new ContentValues();
        List<Field> fields = columns(getClass());
        try {
            for (Field field : fields) {
                Object value = field.get(this);
                if (value instanceof Boolean) {
                    value = (Boolean) value ? 1 : 0;
                }
                values.put(field.getName(), value == null ? null : value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return table(getClass(), fields).insert(getClass().getSimpleName(), null, values) != -1;
    }

    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new Query(new String[] {null}).find(modelClass);
    }

    /** The conditions of a where(...) call: a selection, then the values for its ? marks. */
    public static class Query {
        private final String[] conditions;

        Query(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            String[] args = Arrays.copyOfRange(conditions, 1, conditions.length);
            List<T> models = new ArrayList<>();
            List<Field> fields = columns(modelClass);
            try (Cursor cursor = table(modelClass, fields).query(modelClass.getSimpleName(), null,
                    conditions[0], args, null, null, "id")) {
                while (cursor.moveToNext()) {
                    T model = newInstance(modelClass);
                    for (Field field : fields) {
                        field.set(model, read(cursor, cursor.getColumnIndexOrThrow(field.getName()), field.getType()));
                    }
                    models.add(model);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return models;
        }
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** Creates the model's table with a column per field, if it isn't there yet. */
    private static SQLiteDatabase table(Class<?> modelClass, List<Field> fields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(modelClass.getSimpleName()).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " TEXT"
                    : field.getType() == float.class || field.getType() == double.class ? " REAL" : " INTEGER");
        }
        SQLiteDatabase database = LitePal.getDatabase();
        database.execSQL(sql.append(")").toString());
        return database;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == int.class) {
            return cursor.getInt(index);
        } else if (type == long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getDouble(index);
    }

    /** Models need no empty constructor: the first one that accepts default arguments is used. */
    private static <T> T newInstance(Class<T> modelClass) {
        Constructor<?>[] constructors = modelClass.getDeclaredConstructors();
        Arrays.sort(constructors, Comparator.comparingInt(Constructor::getParameterCount));
        for (Constructor<?> constructor : constructors) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // null for objects, the zero value for primitives
                args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
            }
            try {
                constructor.setAccessible(true);
                return modelClass.cast(constructor.newInstance(args));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // this constructor does not take default arguments; try the next one
            }
        }
        throw new IllegalStateException("no usable constructor in " + modelClass.getName());
    }
}
