package app.table;

//存放项目信息的实例

public class Item {
    public String label; //项目名称
    public int left; //项目左边距
    /**
     * Items stay hidden until visible is set to true.
     */
    public boolean visible = false; // 是否显示
    public int top; //项目顶边距
}
