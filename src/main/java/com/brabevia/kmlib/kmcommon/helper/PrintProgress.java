/*
 * Lists the stages a print job can report, each constant carrying a Chinese label in a private
 * field that this enum never reads back.
 */
package com.brabevia.kmlib.kmcommon.helper;

/**
 * 打印时的进度
 */
public enum PrintProgress {
    RequestPrint("申请打印"),
    Prepare("准备打印"),
    StartCopy("开始页"),
    Success("打印成功"),
    StartPrint("开始打印"),
    EndPrint("结束打印"),
    RefreshProgress("刷新"),
    Failed("打印失败");
    private String desp;

    PrintProgress(String desp)
    {
        this.desp=desp;
    }
}
