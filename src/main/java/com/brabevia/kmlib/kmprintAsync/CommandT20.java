/*
 * Defines the byte strings of the T20 printer protocol and builds its setting and query sequences.
 * Every push here uses CMD_T20 as the command, with a ready-made byte array as data.
 * sendSetPrinterParamPackage pushes up to three parameter strings and then always runs
 * sendRequestPrinterParamPackage, which asks for status and buffer state. Replies are decoded by
 * DataPackage.valueOfT20 using the RESPOND_ codes and DEVICE_TO_HOST_DATA_START.
 */
package com.brabevia.kmlib.kmprintAsync;

import android.os.Bundle;

/********************************************************************************
 *                             CommandT20                                     *
 ********************************************************************************/
public final class CommandT20 extends Command {

    /**
     * Zero is the command value for which DataPackage.getPackageLen and toBytes add no frame, so a
     * DataPackage built with it serializes to exactly the array given.
     */
    public static final byte CMD_T20 = 0x00;

    //数据包开始
    public static final byte DEVICE_TO_HOST_DATA_START = 0x1E;
    protected static final byte HOST_TO_DEVICE_DATA_START = (byte) 0xAA;

    //命令
    public static final byte CMD_ASK_STATUS[] = {0x10, 0x04, 0x01};
    public static final byte CMD_DEVICE_ONSTATUS[] = {0x10, 0x04, 0x02};
    public static final byte CMD_DEVICE_ERRSTATUS[] = {0x10, 0x04, 0x03};
    public static final byte CMD_DEVICE_PAPERSTATUS[] = {0x10, 0x04, 0x04};
    public static final byte CMD_CANCEL_PRINT[] = {0x10, 0x05, 0x01};
    public static final byte CMD_DEVICE_NAME[] = {0x10, 0x07, 0x01};
    public static final byte CMD_DEVICE_VERSION[] = {0x10, 0x07, 0x03};
    public static final byte CMD_DEVICE_STYLE[] = {0x10, 0x07, 0x04};

    /**
     * Every array from here to CMD_CAP_GETUPGRADECODE shares the first ten bytes and differs only
     * in the last one. CMD_CAP_SETUPGRADECODE also changes the ninth byte.
     */
    public static final byte CMD_CAP_CTRL[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x50};
    public static final byte CMD_ASK_BUFFER[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x50};//与CMD_CAP_CTRL格式相同
    public static final byte CMD_CAP_BATTERY[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x52};//电量
    public static final byte CMD_CAP_DENSITY[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x53};//浓度
    public static final byte CMD_CAP_SPEED[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x54};//速度
    public static final byte CMD_CAP_GAPTYPE[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x55};
    public static final byte CMD_CAP_COMPOSITE[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x56};
    public static final byte CMD_CAP_DATASIZE[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x57};
    public static final byte CMD_CAP_GETUPGRADECODE[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, 0x58};
    public static final byte CMD_CAP_SETUPGRADECODE[] = new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x06, 0x10, 0x59};

    //应答
    public static final byte RESPOND_BUFFERSIZE = 0x03;
    public static final byte RESPOND_PROGRESS = 0x01;
    public static final byte RESPOND_USBCTRL = 0x04;
    public static final byte RESPOND_CANCEL = 0x05;
    public static final byte RESPOND_STATUS = 0x02;
    public static final byte RESPOND_PRINTERNAME = 0x06;
    public static final byte RESPOND_VERSION = 0x0A;
    public static final byte RESPOND_STYLE = 0x08;
    public static final byte RESPOND_BATTERY = 0x09;
    public static final byte RESPOND_DENSITY = 0x0E;
    public static final byte RESPOND_SPEED = 0x0B;
    public static final byte RESPOND_GAPTYPE = 0x0C;
    public static final byte RESPOND_ACK = 0x20;
    public static final byte RESPOND_COMPOSITE = 0x0D;
    public static final byte RESPOND_DATASIZE = (byte) 0x79;
    public static final byte RESPOND_RANDOM = 0x07;

    //打印
    public static final byte CMD_SET_PARMS = 0x1D;
    public static final byte CMD_RESP_STATUS = 0x1E;
    /**
     * These four codes are not sent from this class. valueOfT20 uses them as the command bytes of
     * the packages it builds from progress, flow-control and cancel replies.
     */
    public static final byte CMD_PRINT_STEP = 0x5B;
    public static final byte CMD_FLOW_OFF = 0x5C;
    public static final byte CMD_FLOW_ON = 0x5D;
    public static final byte CMD_PRINT_CANCEL = 0x5E;

    /**
     * Equals the smallest size valueOfT20 accepts: a start byte, a reply code and one value byte.
     */
    public static final int MIN_PACKAGE_LENGTH = 3;// T20的最小包大小为3

    /**
     * Only PRINT_DENSITY, PRINT_SPEED and GAP_TYPE are read; other keys a T10 Bundle may carry are
     * ignored. Each setting is an eight-byte array that differs only in its sixth byte and in its
     * last byte, which is the value cast to byte. For example, a speed of 2 ends the array with
     * 0x02. The array is built even for the -1 default but pushed only for non-negative values.
     * The result is that of the trailing queries, so an empty Bundle still pushes them.
     */
    public static boolean sendSetPrinterParamPackage(final Bundle params, final PackageBuffer packageBuffer){
        //打印机参数
        int density = params.getInt("PRINT_DENSITY", -1);
        byte DENSITY[] = {CMD_SET_PARMS, 0x28, 0x4B, 0x00, 0x03, 0x48, 0x48, (byte) density};

        if (density >= 0) {
            if (!packageBuffer.push(CMD_T20, DENSITY)) {
                return false;
            }
        }

        int speed = params.getInt("PRINT_SPEED", -1);

        byte SPEED[] = {CMD_SET_PARMS, 0x28, 0x4B, 0x00, 0x03, 0x49, 0x48, (byte) speed};

        if (speed >= 0) {
            if (!packageBuffer.push(CMD_T20, SPEED)) {
                return false;
            }
        }

        int gapType = params.getInt("GAP_TYPE", -1);
        byte GAPTYPE[] = {CMD_SET_PARMS, 0x28, 0x4B, 0x00, 0x03, 0x51, 0x48, (byte) gapType};
        if (gapType >= 0) {
            if (!packageBuffer.push(CMD_T20, GAPTYPE)) {
                return false;
            }
        }

        return sendRequestPrinterParamPackage(packageBuffer);
    }

    //P.S.  不要直接使用这些函数, 而是交由 sendSetPrinterParamPackage 函数处理
    static boolean sendRequestPrinterParamPackage(final PackageBuffer packageBuffer) {
        // Status query first, then the buffer query; a refused first push skips the second.
        if (!packageBuffer.push(CMD_T20, CMD_ASK_STATUS)) {
            return false;
        }
        if (!packageBuffer.push(CMD_T20, CMD_ASK_BUFFER)) {
            return false;
        }
        return true;
    }
}
