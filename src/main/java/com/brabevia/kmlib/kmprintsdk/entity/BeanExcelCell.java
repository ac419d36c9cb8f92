/*
 * Plain holder for one table cell's position, text and selection flag.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

/**
 * 表格中的一个单元格
 */
public class BeanExcelCell {
    public int row;
    public int col;
    public String value;
    public boolean selected;
}
