/*
 * Holds a printer entry's values as public mutable fields, with no logic of its own.
 */
package com.brabevia.kmlib.dialog;

/**
 * 蓝牙打印机的属性类
 **/
public class BeanPrinter {
    public int cls;
    public String id;
    public int img;
    public String name;
    public String address;

}
