/*
 * Mutable holder for one parsed tag. It holds the EPC as both hex text and bytes, the TID, user
 * memory, the PC value and an RSSI string that is already formatted for display.
 */
package model;

public class TagData {
    private String epc;
    private String tid;
    private String user;
    private byte[] epcBytes;
    /**
     * -1 means no PC was set; TagParser's list parsers store the combined first two frame bytes
     * here.
     */
    private int pc = -1;
    private String rssi;

    public String getEpc() {
        return epc;
    }

    public byte[] getEpcBytes() {
        return epcBytes;
    }

    public int getPc() {
        return pc;
    }

    public String getRssi() {
        return rssi;
    }

    public String getTid() {
        return tid;
    }

    public String getUser() {
        return user;
    }

    public void setAntenna(String s) {
    }

    public void setEpc( String s) {
        epc = s;
    }

    public void setEpcBytes(byte[] s) {
        epcBytes = s;
    }

    public void setPc(int p) {pc = p;}

    public void setHeader(String s) {
    }

    public void setAntennaId(int rssiAntennaid) {
    }

    public void setRssi(String s) {
        rssi = s;
    }

    public void setTid(String s) {
        tid = s;
    }

    public void setUser(String s) {
        user = s;
    }
}
