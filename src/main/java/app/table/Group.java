/*
 * Holds a list of items with start and end positions, both starting at zero.
 */
package app.table;

import java.util.ArrayList;
import java.util.List;

//记录分组信息的类
public class Group {
    public int start = 0; // 分组中项目列表的起点
    public int end = 0; // 分组中项目列表的终点
    public List<Item> items = new ArrayList<Item>();  //项目列表
}
