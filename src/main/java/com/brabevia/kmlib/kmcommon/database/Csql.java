/*
 * Collects a table name, a uuid key and field/value pairs, then renders them as literal SQL text
 * for insert, replace or update. String values are single-quoted, and uuid is the key column.
 */
package com.brabevia.kmlib.kmcommon.database;

import java.util.ArrayList;

public class Csql {
    private String tbl;
    private String uuid;
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<String> vals = new ArrayList<String>();

    public void settbl(String tbl) {
        this.tbl = tbl;
    }

    public void setuuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * A field named uuid only sets the key, so it never appears twice; other pairs keep their
     * order, and duplicates are kept.
     */
    public void addfv(String f, String v) {
        if (f.equals("uuid")) {
            uuid = v;
        } else {
            names.add(f);
            vals.add(v);
        }
    }

    /**
     * Embedded quotes are doubled, so O'Neil becomes 'O''Neil'; a null value becomes the quoted
     * text 'null', not SQL NULL.
     */
    private static String quote(String v) {
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /**
     * Empty when only uuid is set; e.g. table t, uuid u1 and name=a give insert into t(uuid,name)
     * values('u1','a'). Table and field names go in unquoted.
     */
    public String getAddSql() {
        String result = "";
        String flds = "uuid", s_value = quote(uuid);
        if (names.size() > 0) {
            String sep = ",";
            for (int i = 0; i < names.size(); i++) {
                flds += sep + names.get(i);
                s_value += sep + quote(vals.get(i));
            }
            result = "insert into " + tbl + "(" + flds + ")" + " values(" + s_value + ")";
        }
        return (result);
    }

    public String getReplaceSql() {
        String result = "";
        String flds = "uuid", s_value = quote(uuid);
        if (names.size() > 0) {
            String sep = ",";
            for (int i = 0; i < names.size(); i++) {
                flds += sep + names.get(i);
                s_value += sep + quote(vals.get(i));
            }
            result = "replace into " + tbl + "(" + flds + ")" + " values(" + s_value + ")";
        }

        return (result);
    }

    /**
     * Leaves uuid out of the set list, e.g. update t set name='a' where uuid='u1'; empty when no
     * field was added.
     */
    public String getUpdSql() {
        String result = "";
        if (names.size() > 0) {
            result = "update " + tbl + " set " + names.get(0) + "=" + quote(vals.get(0));
            for (int i = 1; i < names.size(); i++) {
                result += "," + names.get(i) + "=" + quote(vals.get(i));
            }
            result += " where uuid=" + quote(uuid);
        }
        return (result);
    }
}
