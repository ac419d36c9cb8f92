/*
 * Builds the outgoing command sequences for T10-protocol printers from one-byte command codes
 * pushed into a PackageBuffer. sendSetPrinterParamPackage pushes a code plus value for each
 * parameter present in a Bundle, then a commit and a buffer-size query.
 * sendRequestPrinterParamPackage pushes bare codes asking for device information, current
 * parameters, capability lists and buffer size. Both stop at the first push the buffer refuses and
 * report false. DataPackage.valueOfT20 reuses CMD_IS_PRINTABLE and CMD_BUFFER_SIZE as the command
 * bytes of translated T20 replies.
 */
package com.brabevia.kmlib.kmprintAsync;

import android.os.Bundle;

/********************************************************************************
 *                             CommandT10                                     *
 ********************************************************************************/
public final class CommandT10 extends Command {

    //打印机参数
    public static final byte CMD_LANGUAGE = 0x49;
    /**
     * Parameter codes: the same code is pushed with a value to set the parameter and pushed alone
     * to ask for it.
     */
    public static final byte CMD_AUTOPOWEROFF = 0x48;
    public static final byte CMD_MOTORMODE = 0x47;
    public static final byte CMD_GAPLEN = 0x45;
    public static final byte CMD_GAPTYPE = 0x42;
    public static final byte CMD_SPEED = 0x44;
    public static final byte CMD_DENSITY = 0x43;
    public static final byte CMD_QUALITY = 0x46;
    public static final byte CMD_PRINTER_WIDTH = 0x72;
    public static final byte CMD_PRINTER_DPI = 0x71;
    public static final byte CMD_DEVICE_BTINFO = 0x7D;
    public static final byte CMD_SOFTWARE_VERSION = 0x7C;
    public static final byte CMD_DEVICE_VERSION = 0x7A;
    public static final byte CMD_DEVICE_NAME = 0x79;
    public static final byte CMD_DEVICE_TYPE = 0x78;
    public static final byte CMD_BUFFER_STATE = 0x76;
    /**
     * Pushed last by both methods below, so every set or request sequence ends with a buffer-size
     * query. valueOfT20 also labels T20 buffer-size replies with this code.
     */
    public static final byte CMD_BUFFER_SIZE = 0x77;
    /**
     * valueOfT20 labels T20 status replies with this code, carrying the status byte as data.
     */
    public static final byte CMD_IS_PRINTABLE = 0x70;
    /**
     * Capability queries, pushed without a value near the end of the request sequence.
     */
    public static final byte CMD_CAP_MOTORMODE = 0x57;
    public static final byte CMD_CAP_LANGUAGE = 0x59;
    public static final byte CMD_CAP_GAPTYPE = 0x52;

    /**
     * Pushed after the individual settings even when the Bundle held none of them, so a successful
     * call always contains at least the commit and the buffer-size query.
     */
    public static final byte CMD_COMMIT_PARAM = 0x4F;

    //打印控制参数
    public static final byte CMD_PAGE_START = 0x20;
    public static final byte CMD_PAGE_PRINT = 0x21;
    public static final byte CMD_PAGE_LINE = 0x22;
    public static final byte CMD_PAGE_CONTROL = 0x23;
    public static final byte CMD_PAGE_PARAM = 0x25;
    public static final byte CMD_PAGE_HEIGHT = 0x26;
    public static final byte CMD_PAGE_WIDTH = 0x27;
    public static final byte CMD_PAGE_END = 0x28;


    /**
     * Reads eight optional int keys. A missing key returns the -1 default, and any negative value
     * is skipped. Byte-sized settings keep only the low 8 bits of the int, e.g. a density of 300
     * goes out as 44. GAP_LENGTH and AUTO_POWEROFF are pushed as shorts with the flag argument
     * true. Returns false at the first refused push; commands already pushed are not removed.
     */
    public static boolean sendSetPrinterParamPackage(final Bundle params, final PackageBuffer packageBuffer) {

        //打印机参数

        int quality = params.getInt("PRINT_QUALITY", -1);
        if (quality >= 0) {
            if (!packageBuffer.push(CMD_QUALITY, (byte) quality)) {
                return false;
            }
        }

        int density = params.getInt("PRINT_DENSITY", -1);
        if (density >= 0) {
            if (!packageBuffer.push(CMD_DENSITY, (byte) density)) {
                return false;
            }
        }

        int speed = params.getInt("PRINT_SPEED", -1);
        if (speed >= 0) {
            if (!packageBuffer.push(CMD_SPEED, (byte) speed)) {
                return false;
            }
        }

        int gapType = params.getInt("GAP_TYPE", -1);
        if (gapType >= 0) {
            if (!packageBuffer.push(CMD_GAPTYPE, (byte) gapType)) {
                return false;
            }
        }

        int gapLen = params.getInt("GAP_LENGTH", -1);
        if (gapLen >= 0) {
            if (!packageBuffer.push(CMD_GAPLEN, (short) gapLen, true)) {
                return false;
            }
        }

        int motorMode = params.getInt("MOTOR_MODE", -1);
        if (motorMode >= 0) {
            if (!packageBuffer.push(CMD_MOTORMODE, (byte) motorMode)) {
                return false;
            }
        }

        int autoPowerOff = params.getInt("AUTO_POWEROFF", -1);
        if (autoPowerOff >= 0) {
            if (!packageBuffer.push(CMD_AUTOPOWEROFF, (short) autoPowerOff, true)) {
                return false;
            }
        }

        int language = params.getInt("LANGUAGE", -1);
        if (language >= 0) {
            if (!packageBuffer.push(CMD_LANGUAGE, (byte) language)) {
                return false;
            }
        }

        if (!packageBuffer.push(CMD_COMMIT_PARAM)) {
            return false;
        }

        if (!packageBuffer.push(CMD_BUFFER_SIZE)) {
            return false;
        }

        return true;
    }

    //打印机指令
    protected static boolean sendRequestPrinterParamPackage(final PackageBuffer packageBuffer) {

        //设备信息
        if (!packageBuffer.push(CMD_DEVICE_TYPE)) {
            // A refused push returns at once, so none of the later queries are queued.
            return false;
        }

        // Fixed order: seven device-information codes, then the eight parameter codes, three
        // capability codes and the buffer-size code, nineteen pushes in all.
        if (!packageBuffer.push(CMD_DEVICE_NAME)) {
            return false;
        }

        if (!packageBuffer.push(CMD_DEVICE_VERSION)) {
            return false;
        }

        if (!packageBuffer.push(CMD_SOFTWARE_VERSION)) {
            return false;
        }

        if (!packageBuffer.push(CMD_DEVICE_BTINFO)) {
            return false;
        }

        if (!packageBuffer.push(CMD_PRINTER_DPI)) {
            return false;
        }

        if (!packageBuffer.push(CMD_PRINTER_WIDTH)) {
            return false;
        }

        //打印机参数
        if (!packageBuffer.push(CMD_QUALITY)) {
            // The parameter queries mirror the settings of sendSetPrinterParamPackage but carry no
            // value.
            return false;
        }
        if (!packageBuffer.push(CMD_DENSITY)) {
            return false;
        }
        if (!packageBuffer.push(CMD_SPEED)) {
            return false;
        }
        if (!packageBuffer.push(CMD_GAPTYPE)) {
            return false;
        }
        if (!packageBuffer.push(CMD_GAPLEN)) {
            return false;
        }
        if (!packageBuffer.push(CMD_MOTORMODE)) {
            return false;
        }
        if (!packageBuffer.push(CMD_AUTOPOWEROFF)) {
            return false;
        }
        if (!packageBuffer.push(CMD_LANGUAGE)) {
            return false;
        }
        if (!packageBuffer.push(CMD_CAP_GAPTYPE)) {
            return false;
        }
        if (!packageBuffer.push(CMD_CAP_MOTORMODE)) {
            return false;
        }
        if (!packageBuffer.push(CMD_CAP_LANGUAGE)) {
            return false;
        }
        if (!packageBuffer.push(CMD_BUFFER_SIZE)) {
            return false;
        }

        return true;
    }
}
