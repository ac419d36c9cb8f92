/*
 * Lists the four states shown on the printing screen, each with a Chinese label that toString
 * returns instead of the constant name.
 */
package com.brabevia.kmlib.kmcommon.helper;

/**
 * 打印机界面显示的状态，
 * 非实时，但可以通过打印过程对其进行判断
 */
public enum PrintUserInterfaceStatus {
    PAUSE("暂停"),
    READY("就绪"),
    PRINTING("正打印"),
    COMPLETE("打印完");
    private String desp;
    @Override
    public String toString() {
        return desp;
    }

    PrintUserInterfaceStatus(String desp) {
        this.desp=desp;
    }
}
