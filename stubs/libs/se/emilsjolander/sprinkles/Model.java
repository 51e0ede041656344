/*
 * Stand-in for the Sprinkles ORM Model: one row of the table named by @Table, whose columns are the
 * @Column fields of the class and its superclasses. It holds no instance state of its own, so
 * subclasses stay plain Gson/Serializable objects.
 */
package se.emilsjolander.sprinkles;

import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.annotations.AutoIncrementPrimaryKey;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;

public abstract class Model {

    /**
     * Runs at the start of every save(), before the values are read.
     */
    protected void beforeSave() {
    }

    /**
     * Runs after a successful save().
     */
    protected void afterSave() {
    }

    /**
     * Runs after delete().
     */
    protected void afterDelete() {
    }

    /**
     * A model that is not valid is not saved.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Inserts the row, or replaces the row with the same primary key. An auto-increment key that
     * is 0 is left to the database and written back into the field after the insert.
     *
     * @return false when the model is not valid or the insert failed
     */
    public final boolean save() {
        beforeSave();
        if (!isValid()) {
            return false;
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        Field auto = null;
        try {
            for (Field f : Sprinkles.columns(getClass())) {
                Object v = f.get(this);
                if (f.isAnnotationPresent(AutoIncrementPrimaryKey.class) && ((Number) v).longValue() == 0) {
                    auto = f;
                } else {
                    cols.append(args.isEmpty() ? "" : ", ").append(f.getAnnotation(Column.class).value());
                    marks.append(args.isEmpty() ? "?" : ", ?");
                    args.add(v);
                }
            }
            SQLiteStatement st = Sprinkles.getDatabase().compileStatement("INSERT OR REPLACE INTO "
                    + Sprinkles.table(getClass()) + " (" + cols + ") VALUES (" + marks + ")");
            long rowId;
            try {
                Sprinkles.bind(st, args.toArray());
                rowId = st.executeInsert();
            } finally {
                st.close();
            }
            if (rowId == -1) {
                return false;
            }
            if (auto != null) {
                auto.set(this, auto.getType() == int.class ? (Object) (int) rowId : (Object) rowId);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        afterSave();
        return true;
    }

    /**
     * Deletes the row with this model's primary key.
     */
    public final void delete() {
        Field key = null;
        for (Field f : Sprinkles.columns(getClass())) {
            if (f.isAnnotationPresent(PrimaryKey.class) || f.isAnnotationPresent(AutoIncrementPrimaryKey.class)) {
                key = f;
                break;
            }
        }
        try {
            Sprinkles.exec("DELETE FROM " + Sprinkles.table(getClass()) + " WHERE "
                    + key.getAnnotation(Column.class).value() + " = ?", key.get(this));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        afterDelete();
    }
}
