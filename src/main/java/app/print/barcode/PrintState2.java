/*
 * Three print-job phases whose toString returns a display label, not the name.
 */
package app.print.barcode;

public enum PrintState2 {
    Preparing("正在准备数据"),
    Printing("正在打印"),
    NoPrinting("未在打印")
    ;

    private String label;

    PrintState2(String label){
        this.label=label;
    }

    @Override
    public String toString(){
        return label;
    }
}
