/*
 * Mutable record for one distinct EPC in the scan list, keyed by epc.
 */
package com.brabevia.hunan;

class HunanScanData {
	public String epc;
	public String rssi;
	public String tid;
	public String data;
	public int count;
	public boolean selected;
	public boolean bregisted;
}
