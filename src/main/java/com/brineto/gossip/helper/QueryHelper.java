/*
 * Keeps the current filter (scope, gender and time values) in a process-wide singleton and
 * converts it to and from a "key:value;" text form. init loads the stored values for the signed-in
 * user's phone number. It must therefore run before getQuery(type), match, getQueryParam or the
 * three-argument setQueryParam, which read qMap or queryHistory. A value of -1 means no filter on
 * that field: getQueryParam writes it as an empty value, and parseQueryCondition reads an empty
 * value back as -1.
 */
package com.brineto.gossip.helper;

import android.text.TextUtils;

import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.UserUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueryHelper {

    public static final String SCOPE = "scope";
    public static final String GENDER = "gender";
    public static final String TIME = "time";
    private static QueryHelper queryHelper = new QueryHelper();

    private Pref queryHistory;

    /**
     * Holds the three filter values; setQueryParam(String) replaces the whole map, so it can also
     * carry extra keys from the parsed string.
     */
    private Map<String, Integer> qMap = new ConcurrentHashMap<String, Integer>(3);

    public static QueryHelper getInstance() {

        return queryHelper;

    }

    private QueryHelper() { }

    public void init() {

        queryHistory = Pref.get("query_history" + UserUtil.getUserPhone());


        // Users in these three statuses start with scope 2 when nothing is stored; all others
        // start unfiltered.
        if (UserUtil.getUserStatus() == UserUtil.APPROVING || UserUtil.getUserStatus() == UserUtil.UNAPPROVED || UserUtil.getUserStatus() == UserUtil.NOT_DATA) {
            qMap.put(SCOPE, queryHistory.getInt(SCOPE, 2));
        } else {
            qMap.put(SCOPE, queryHistory.getInt(SCOPE, -1));
        }


        qMap.put(GENDER, queryHistory.getInt(GENDER, -1));
        qMap.put(TIME, queryHistory.getInt(TIME, -1));

    }

    public int getQuery(String type) {

        // Unboxes the stored Integer, so a key with no entry, including any key before init,
        // throws NullPointerException.
        return qMap.get(type);

    }

    public int getQuery(String queryParam, String type) {

        // An empty string gives 0 here, while a field left out of a non-empty string gives -1.
        if (TextUtils.isEmpty(queryParam)) {

            return 0;

        } else {

            return parseQueryCondition(queryParam).get(type);

        }

    }

    private Map<String, Integer> parseQueryCondition(String q) {

        String[] qArr = q.split(";");

        Map<String, Integer> map = new ConcurrentHashMap<String, Integer>();
        map.put(SCOPE, -1);
        map.put(TIME, -1);
        map.put(GENDER, -1);

        for (String s : qArr) {

            String[] arr = s.split(":");
            // Only two-part pairs are kept; "gender:" splits to one part because split drops
            // trailing empty strings, so gender stays -1. For "scope:2;gender:;time:1;" the map
            // holds scope 2, gender -1, time 1. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            if (arr.length == 2) {
                map.put(arr[0], Integer.valueOf(arr[1]));
            }

        }

        return map;

    }

    public boolean match(String q) {

        boolean flag = true;

        if (!TextUtils.isEmpty(q)) {

            Map<String, Integer> map = parseQueryCondition(q);
            // A field matches when it equals the current value or the current value is -1. With
            // current scope -1, gender 1 and time -1, "scope:2;gender:1;time:0;" matches but
            // "gender:0;" does not.
            flag = (map.get(SCOPE) == getInstance().getQuery(SCOPE) || getInstance().getQuery(SCOPE) == -1)
                    && (map.get(TIME) == getInstance().getQuery(TIME) || getInstance().getQuery(TIME) == -1)
                    && (map.get(GENDER) == getInstance().getQuery(GENDER) || getInstance().getQuery(GENDER) == -1);

        }

        return flag;

    }

    public String getQueryParam() {

        StringBuilder s = new StringBuilder();
        s.append(SCOPE).append(":").append(qMap.get(SCOPE) == -1 ? "" : qMap.get(SCOPE)).append(";");
        s.append(GENDER).append(":").append(qMap.get(GENDER) == -1 ? "" : qMap.get(GENDER)).append(";");
        s.append(TIME).append(":").append(qMap.get(TIME) == -1 ? "" : qMap.get(TIME)).append(";");

        return s.toString();

    }

    public String getQueryParam4Discover() {

        return "scope:2;gender:0;time:0;";

    }

    public void setQueryParam(String q) {

        if (!TextUtils.isEmpty(q)) {

            // Changes only the in-memory filter; nothing is written to queryHistory.
            qMap = parseQueryCondition(q);

        }

    }

    public void setQueryParam(String type, int value, boolean save) {

        if (save){
            // Any type is stored, but only the three known keys change qMap below.
            queryHistory.put(type, value);
        }

        if (type.equals(SCOPE)) {

            if (value != qMap.get(SCOPE)) {
                qMap.put(SCOPE, value);
            }

        }

        if (type.equals(GENDER)) {

            if (value != qMap.get(GENDER)) {
                qMap.put(GENDER, value);
            }

        }

        if (type.equals(TIME)) {

            if (value != qMap.get(TIME)) {
                qMap.put(TIME, value);
            }

        }

    }

}
