/*
 * Steps of a print task; the constructor discards its Chinese text, so toString gives the constant
 * name, such as PrintRequest.
 */
package app.print.barcode;

/**
 * 任务进度状态
 */
public enum PrintStep {
    PrintRequest("申请打印"),
    PrintProgressRefresh("刷新进度"),
    PrintPrepare("准备打印"),
    PrintPageStart("发送页打印"),
    PrintPageFinish("数据发送完毕"),
    PrintPageSuccess("打印成功"),
    PrintPageFail("打印失败"),
    PrintCopyStart("开始份号"),
    PrintStart("打印进行中"),
    PrintPause("打印暂停"),
    PrintFinish("打印完成"),
    PrintCancel("打印取消");

    private PrintStep(String e) {

    }
}
