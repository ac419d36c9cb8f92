/*
 * Source of printable pages that a caller pulls by index, each page a PrintBitmap.
 */
package app.print.progress;

import app.printer.tspl.PrintBitmap;

/**
 * 按序号提供要打印的页，返回null表示没有更多页
 */
public interface PageProvider {
    PrintBitmap getPage(int index);
}
