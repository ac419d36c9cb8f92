/*
 * Holds one tblHunanLog row; readCursor expects uuid, epc, rssi, rtime and loc in that order and
 * drops the first.
 */
package com.brabevia.kmeditor.rfid;

import android.database.Cursor;

class LogEntry {
    public String epc;
    public String rssi;
    public String time;
    public String location;

    public void readCursor(Cursor cursor)
    {
        cursor.getInt(0);  // uuid
        epc = cursor.getString(1);
        rssi = cursor.getString(2);
        time = cursor.getString(3);
        location = cursor.getString(4);
    }
}
