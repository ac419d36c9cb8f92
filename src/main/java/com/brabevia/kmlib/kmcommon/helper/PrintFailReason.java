/*
 * Print attempt outcomes: success, busy, voltage, print-head, cover, paper, cancellation, timeout
 * and other failures.
 */
package com.brabevia.kmlib.kmcommon.helper;

public enum PrintFailReason {
    OK,
    IsPrinting,
    IsRotating,
    VolTooLow,
    VolTooHigh,
    TphNotFound,  // 打印头没找到
    TphTooHot,
    TphOpened,  // 打印头被打开
    CoverOpened,  // 纸仓门被打开
    NoPaper,
    Cancelled,
    Timeout,  // 发送or接收打印命令超时
    Other,
}
