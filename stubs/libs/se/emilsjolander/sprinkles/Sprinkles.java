/*
 * Stand-in for the Sprinkles ORM entry point (the library is not served by any registry): one SQLite
 * database, "sprinkles.db", whose tables are created from the @Table/@Column annotations the first
 * time a model class is used, so no migrations are needed.
 */
package se.emilsjolander.sprinkles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.sprinkles.annotations.AutoIncrementPrimaryKey;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

public final class Sprinkles {

    private static Sprinkles instance;
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<Class<?>, List<Field>>();

    private final SQLiteDatabase db;
    private final Set<Class<?>> created = new HashSet<Class<?>>();

    private Sprinkles(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Opens (or creates) the database; a later call replaces the previous one.
     */
    public static synchronized Sprinkles init(Context context) {
        if (instance != null) {
            instance.db.close();
        }
        instance = new Sprinkles(context.openOrCreateDatabase("sprinkles.db", Context.MODE_PRIVATE, null));
        return instance;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (instance == null) {
            throw new IllegalStateException("Sprinkles.init(Context) has not been called");
        }
        return instance.db;
    }

    /**
     * Name of the table of a model class (from @Table, looked up the class chain); the table is
     * created on the first call.
     */
    public static synchronized String table(Class<? extends Model> type) {
        SQLiteDatabase db = getDatabase();
        Class<?> c = type;
        while (c != null && !c.isAnnotationPresent(Table.class)) {
            c = c.getSuperclass();
        }
        if (c == null) {
            throw new IllegalArgumentException(type + " has no @Table");
        }
        String name = c.getAnnotation(Table.class).value();
        if (instance.created.add(c)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            for (Field f : columns(c)) {
                Class<?> t = f.getType();
                sql.append(f.getAnnotation(Column.class).value()).append(t == String.class ? " TEXT"
                        : t == double.class || t == float.class ? " REAL" : " INTEGER");
                if (f.isAnnotationPresent(AutoIncrementPrimaryKey.class)) {
                    sql.append(" PRIMARY KEY AUTOINCREMENT");
                } else if (f.isAnnotationPresent(PrimaryKey.class)) {
                    sql.append(" PRIMARY KEY");
                }
                sql.append(", ");
            }
            sql.setLength(sql.length() - 2);
            db.execSQL(sql.append(")").toString());
        }
        return name;
    }

    /**
     * Runs a statement that returns no rows, with the values bound as parameters.
     */
    public static void exec(String sql, Object... args) {
        SQLiteStatement st = getDatabase().compileStatement(sql);
        try {
            bind(st, args);
            st.execute();
        } finally {
            st.close();
        }
    }

    static void bind(SQLiteProgram p, Object[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            Object a = args[i];
            if (a == null) {
                p.bindNull(i + 1);
            } else if (a instanceof Boolean) {
                p.bindLong(i + 1, (Boolean) a ? 1 : 0);
            } else if (a instanceof Double || a instanceof Float) {
                p.bindDouble(i + 1, ((Number) a).doubleValue());
            } else if (a instanceof Number) {
                p.bindLong(i + 1, ((Number) a).longValue());
            } else {
                p.bindString(i + 1, a.toString());
            }
        }
    }

    /**
     * The @Column fields of a class and its superclasses (superclass first), made accessible.
     */
    static synchronized List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = type.getSuperclass() == null ? new ArrayList<Field>()
                    : new ArrayList<Field>(columns(type.getSuperclass()));
            for (Field f : type.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            COLUMNS.put(type, fields);
        }
        return fields;
    }
}
