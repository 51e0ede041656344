package com.brineto.gossip.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.Sprinkles;

/**
 * Reads and writes the stored models (tables and columns as their @Table/@Column annotations).
 */
public class Dao {

    /**
     * Rows whose columns equal the given values, passed as pairs: column, value, column, value...
     * A null value matches NULL.
     */
    public static <T extends BaseData> List<T> findAll(Class<T> type, String... columnValuePairs) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(Sprinkles.table(type));
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i + 1 < columnValuePairs.length; i += 2) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(columnValuePairs[i]).append(" IS ?");
            args.add(columnValuePairs[i + 1]);
        }
        return Query.many(type, sql.toString(), args.toArray());
    }

    /**
     * Rows saved after the given time (ms), i.e. whose timestamp column is later.
     */
    public static <T extends BaseData> List<T> findAllByTimeStamp(Class<T> type, long since) {
        return Query.many(type, "SELECT * FROM " + Sprinkles.table(type) + " WHERE timestamp > ?", since);
    }

    /**
     * One row per value of groupBy among the rows whose column equals value (never null).
     */
    public static <T extends BaseData> List<T> findByGroup(Class<T> type, String column, String value, String groupBy) {
        return Query.many(type, "SELECT * FROM " + Sprinkles.table(type) + " WHERE " + column + " IS ? GROUP BY "
                + groupBy, value);
    }

    /**
     * Deletes every row of the table.
     */
    public static <T extends BaseData> void clear(Class<T> type) {
        Sprinkles.exec("DELETE FROM " + Sprinkles.table(type));
    }

    /**
     * Saves every model of the list in one transaction; a null list saves nothing.
     */
    public static <T extends BaseData> void save(List<T> list) {
        if (list == null) {
            return;
        }
        SQLiteDatabase db = Sprinkles.getDatabase();
        db.beginTransaction();
        try {
            for (T t : list) {
                save(t);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves the model; null is ignored.
     */
    public static <T extends BaseData> void save(T t) {
        if (t != null) {
            t.save();
        }
    }
}
