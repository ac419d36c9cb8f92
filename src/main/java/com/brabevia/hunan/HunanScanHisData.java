/*
 * Row of code, index and two texts; getData joins them, for example "a/b".
 */
package com.brabevia.hunan;

class HunanScanHisData {
	public String m_code;
	public int m_index;
	public String m_text1;
	public String m_text2;

	public boolean selected;

	public int getIndex() {
		return m_index;
	}

	public String getData() {
		return m_text1 +"/" + m_text2;
	}
}
