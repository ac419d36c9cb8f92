/*
 * One scanned tag row shown by DataScanAdapter and ScanDetailDialog, where selected picks the row
 * icon.
 */
package com.brabevia.kmeditor.rfid;

class ScanItem {
    public int id;
    public String epc;
    public String data;
    public String label;
    public boolean selected;
}
