/*
 * Plain holder for the global default font settings; it has no behavior of its own.
 */
package com.brabevia.kmeditor.font;

/**
 * 全局默认字体设置:字号序号与粗体、斜体、下划线(1 为开)
 */
public class font {
    public int FontIndex;
    public int Bold;
    public int Italic;
    public int UnderLine;
}
