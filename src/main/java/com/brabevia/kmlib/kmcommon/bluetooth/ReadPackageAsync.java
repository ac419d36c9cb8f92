/*
 * Turns the byte stream read by SocketReader into printer packages or text commands, and hands
 * each complete one to onReadPackage or onReadCommand. onReadData receives one byte at a time and
 * applies a timing guard based on uptime. It then passes the byte to appendAndProcessData, which
 * classifies the buffer by its first byte and parses once a package or line is complete. A partial
 * package that receives no new byte within 10 seconds is discarded. After any bad input, incoming
 * bytes are dropped until the stream has been quiet for 1 second, so parsing restarts at a fresh
 * leading byte.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.KMArrays;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmprintAsync.DataPackage;

import java.io.InputStream;
import java.io.InvalidObjectException;

public abstract class ReadPackageAsync extends SocketReader {

    protected static final long mReadTimeoutMillis = 10 * 1000;
    protected static final long mReadIgnoreMillis = 1 * 1000;

    /**
     * Holds 512 bytes; a package that grows past this is rejected and triggers the ignore period.
     */
    protected final byte[] mPackageBuffer = new byte[256 << 1];
    protected int mPackageBufLen = 0;

    public ReadPackageAsync(InputStream stream) {
        super(stream);
        start();
    }

    public ReadPackageAsync(InputStream stream, int bufferSize) {
        super(stream, bufferSize);
        start();
    }

    // > 0: deadline of the package being read; < 0: negated end of the ignore period
    protected long mReadUptimeMillis = 0;

    @Override
    protected void onReadData(byte value) {
        long uptimeMillis = SystemClock.uptimeMillis();
        // The deadline of the package in progress has passed: its partial bytes are logged and
        // dropped.
        if (mReadUptimeMillis > 0 && uptimeMillis >= mReadUptimeMillis) {
            if (mPackageBufLen != 0) {
                Log.e("忽略: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                mPackageBufLen = 0;
            }
            // A byte arriving within 1 s after the deadline is dropped and starts an ignore
            // period. For example, with a deadline at 10000 ms, a byte at 10500 is dropped and
            // bytes are ignored until 11500.
            if (uptimeMillis < mReadUptimeMillis + mReadIgnoreMillis) {
                Log.e("忽略: 0x" + KMInteger.toHexString(value));
                mReadUptimeMillis = -(uptimeMillis + mReadIgnoreMillis);
                return;
            }
        } else if (mReadUptimeMillis < 0 && uptimeMillis < -mReadUptimeMillis) {
            Log.e("忽略: 0x" + KMInteger.toHexString(value));
            mReadUptimeMillis = -(uptimeMillis + mReadIgnoreMillis);
            return;
        }
        if (!appendAndProcessData(value)) {
            // A rejected byte clears the buffer and starts a 1 s ignore period.
            mReadUptimeMillis = -(uptimeMillis + mReadIgnoreMillis);
            mPackageBufLen = 0;
        } else {
            if (mPackageBufLen > 0) {
                // A package still in progress gets a fresh 10 s deadline from this byte; an empty
                // buffer returns to the idle state, 0.
                mReadUptimeMillis = uptimeMillis + mReadTimeoutMillis;
            } else {
                mReadUptimeMillis = 0;
            }
        }
    }

    protected boolean appendAndProcessData(byte value) {
        if (mPackageBufLen >= mPackageBuffer.length) {
            Log.e("输入包长度溢出!");
            return false;
        }

        // Index 0 is always rewritten by the first byte after a reset, so the leading-byte checks
        // below never see stale data.
        mPackageBuffer[mPackageBufLen++] = value;

        if (mPackageBuffer[0] == 30) {
            try {
                // A null result means the package is not complete yet; the bytes stay buffered and
                // the next byte is tried again.
                DataPackage dataPackage2 = DataPackage.valueOfT20(mPackageBuffer, 0, mPackageBufLen);
                if (dataPackage2 != null) {
                    if (Log.vEnabled()) {
                        Log.v("onReadPackage: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                    }
                    onReadPackage(dataPackage2);
                    mPackageBufLen = 0;
                }
            } catch (InvalidObjectException e) {
                Log.e("Invalid package: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                return false;
            }
        } else if (mPackageBuffer[0] == -69) {
            try {
                DataPackage dataPackage = DataPackage.valueOf(mPackageBuffer, 0, mPackageBufLen);
                if (dataPackage != null) {
                    if (Log.vEnabled()) {
                        Log.v("onReadPackage: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                    }
                    onReadPackage(dataPackage);
                    mPackageBufLen = 0;
                }
            } catch (InvalidObjectException e) {
                Log.e("Invalid package: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                return false;
            }
        } else if (mPackageBuffer[0] >= 0 && mPackageBuffer[0] < 127) {
            if (value == '\0' || value == '\r' || value == '\n') {
                // A terminator on its own is skipped; for example, the LF of a CRLF pair arrives
                // in an empty buffer and is simply cleared.
                if (mPackageBufLen > 1) {
                    String commandText = KMString.createStringWithTailZero(mPackageBuffer, 0, mPackageBufLen);
                    if (commandText == null) {
                        Log.e("Invalid command: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                        return false;
                    }
                    commandText = commandText.trim();
                    // Lines that are empty after trimming are dropped without a callback.
                    if (!TextUtils.isEmpty(commandText)) {
                        if (Log.vEnabled()) {
                            Log.v("onReadCommand: " + commandText);
                        }
                        ReadPackageAsync.this.onReadCommand(commandText);
                    }
                }
                mPackageBufLen = 0;
            }
        } else {
            // Rejects a leading byte of 127 or any negative value other than -69.
            Log.e("Invalid leading byte: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
            return false;
        }
        return true;
    }

    protected abstract void onReadPackage(DataPackage readPackage);
    protected abstract void onReadCommand(String command);
}
