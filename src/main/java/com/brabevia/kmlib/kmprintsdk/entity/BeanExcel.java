/*
 * Plain table holder: every cell in one flat list, plus the row and column counts.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 读入的表格：按行排列的单元格和行列数
 */
public class BeanExcel {
    public List<BeanExcelCell> list = new ArrayList<>();
    public int numrow;
    public int numcol;
}
