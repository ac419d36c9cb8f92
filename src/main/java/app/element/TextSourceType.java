/*
 * Lists where an element's text comes from; each constant carries a numeric code that fromCode
 * maps back to the constant.
 */
package app.element;

/**
 * 内容来源类型枚举，按编号查找
 */
public enum TextSourceType {
    /** 固定文本 */
    CONSTANT(0),

    /** 流水号 */
    SERIAL(1),

    /** 数据源 */
    DATASOURCE(2),

    /** 日期时间 */
     DATETIME(3),

    /** 用户信息 */
     USERINFO(4),

    /** 设备信息 */
     DEVICEINFO(5),

    /** 云端数据 */
     CLOUD(6),

    /** 提示输入 */
    PROMPT(98);
    

    
    /**
     * Codes run from 0 to 6 and then jump to 98 for PROMPT, so they cannot be used as array
     * indexes.
     */
    private int code;

    TextSourceType(int lotCode) {
        this.code = lotCode;
    }

    /**
     * Scans every constant in turn. An unknown code returns null, so 7 gives null while 98 gives
     * PROMPT, and callers must handle null.
     */
    public static TextSourceType fromCode(int code){
        TextSourceType[] codens = TextSourceType.values();
        for (int i = 0; i < codens.length; i++) {
            if (code == codens[i].getCode()){
                return codens[i];
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
