/*
 * Stand-in for the Sprinkles ORM Query: raw selects whose rows come back as model instances.
 * Values are bound as SQL parameters; use Sprinkles.table(Class) for the table name.
 */
package se.emilsjolander.sprinkles;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.annotations.Column;

public final class Query {

    private Query() {
    }

    /**
     * Every row of the select as an instance of type (never null; empty when nothing matches).
     * Columns the select does not return keep their field defaults.
     */
    public static <T extends Model> List<T> many(Class<T> type, String sql, final Object... args) {
        Sprinkles.table(type);
        List<T> result = new ArrayList<T>();
        Cursor c = Sprinkles.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                Sprinkles.bind(query, args);
                return new SQLiteCursor(driver, table, query);
            }
        }, sql, null, null);
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T row = ctor.newInstance();
                for (Field f : Sprinkles.columns(type)) {
                    int i = c.getColumnIndex(f.getAnnotation(Column.class).value());
                    if (i < 0 || c.isNull(i)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    f.set(row, t == long.class ? (Object) c.getLong(i) : t == int.class ? (Object) c.getInt(i)
                            : t == boolean.class ? (Object) (c.getInt(i) != 0) : t == double.class ? (Object) c.getDouble(i)
                            : t == float.class ? (Object) c.getFloat(i) : c.getString(i));
                }
                result.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * The first row of the select, or null.
     */
    public static <T extends Model> T one(Class<T> type, String sql, Object... args) {
        List<T> rows = many(type, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
