/*
 * Plain data holder for one printer list entry: name, address, and icon and type as ints.
 */
package app.print.progress;

/**
 * 打印机列表中的一项
 */
public class PrinterItem {
    public String name;
    public String address;
    public int icon;
    public int type;
}
