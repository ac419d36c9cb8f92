/*
 * Holds settings for one title. The constructor sets alias to the title, mode to "S" and size to
 * 140.
 */
package app.table;

public class Settings2 {
    public String title;
    public String alias;
    public String mode; // 对齐方式
    public int size;

    //类构造函数
    public Settings2(String title) {
        this.title = title;
        this.alias = title;  //别名默认与名称一致
        this.mode = "S";  //默认对齐方式
        this.size = 140;  //默认140
    }
}
