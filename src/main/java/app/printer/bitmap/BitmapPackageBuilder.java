/*
 * Abstract base that gathers printer command packets into a singly linked chain of CommandBuffer
 * nodes and holds per-job layout settings and statistics for subclasses. A subclass's build fills
 * the chain through appendCommand. Callers then walk the chain from getFirstBuffer, calling
 * nextBuffer until it returns null. The constructor leaves firstBuffer and currentBuffer null, so
 * a subclass must create the first node before any appendCommand call.
 */
package app.printer.bitmap;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.util.Logger;

import printer.bluetooth.PrinterParam;

public abstract class BitmapPackageBuilder {
    public static final Logger LOG = Logger.getLogger("Bluetooth.BitmapPackage");

    protected int printerDpi;
    protected int printerWidth;
    protected int byteWidth = 48;
    protected BufferNode firstBuffer;
    protected BufferNode currentBuffer;
    protected int bufferCount;
    protected int totalBytes;
    protected Rotation rotation = Rotation.Normal;
    protected int threshold = 192;

    protected LineMode mode;
    protected int lineStart;
    protected int[] dotCounts;
    protected int lineLength;
    protected int lineCount;
    protected int maxSfDots = 0;
    protected int maxLeDots = 0;
    protected int minSfDots = 0;
    protected int totalDots = 0;
    protected int leftMargin = 0;
    protected int rightMargin = 0;
    protected int topMargin = 0;
    protected int bottomMargin = 0;
    protected int maxLine = 0;
    protected int sumLines = 0;
    protected int maxPrint = 0;
    protected int sumPrints = 0;
    protected byte[] pendingBytes;
    protected int savedIndex;

    public BitmapPackageBuilder(PrinterParam printerParam) {
        this.printerDpi = printerParam.printerDPI;
        this.printerWidth = printerParam.printerWidth;
        // Rounds the dot width up to whole bytes, replacing the field's default of 48: a 384-dot
        // width gives 48, and a 385-dot width gives 49.
        this.byteWidth = (printerWidth + 7) / 8;
        this.mode = LineMode.None;
    }

    public CommandBuffer getFirstBuffer() {
        return this.firstBuffer;
    }

    public CommandBuffer nextBuffer(CommandBuffer current) {
        // Returns null both at the end of the chain and for a buffer that is not a BufferNode.
        return current instanceof BitmapPackageBuilder.BufferNode ? ((BitmapPackageBuilder.BufferNode) current).next : null;
    }

    public abstract boolean build(Bitmap bitmap, Bundle options, int copies, int density);

    protected void appendCommand(ResponsePacket p) {
        // start a new buffer when the current one is full
        if (!this.currentBuffer.append(p)) {
            // The new node becomes the tail, and totalBytes below counts the packet once,
            // whichever node took it.
            this.currentBuffer.next = new BufferNode();
            this.currentBuffer = this.currentBuffer.next;
            ++this.bufferCount;
            this.currentBuffer.append(p);
        }

        this.totalBytes += p.getLength();
    }

    @Override
    public String toString() {
        return "Buffer Count : " + this.bufferCount + ", Total Bytes : " + this.totalBytes;
    }

    public static enum Rotation {
        Normal,
        Right90,
        Rotate180,
        Left90;

        public static BitmapPackageBuilder.Rotation fromDegrees(int d) {
            // Negative degrees are folded into 0..360: -90 gives 270 and Left90, while -360 gives
            // 360, then 0 and Normal. Values 1, 2 and 3 are also read as quarter-turn counts, and
            // any other angle, such as 45, falls to Normal.
            int r = d;
            if (d < 0) {
                d = -d;
                r = 360 - d % 360;
            }

            int a = r % 360;
            switch (a) {
                case 1:
                case 90:
                    return Right90;
                case 2:
                case 180:
                    return Rotate180;
                case 3:
                case 270:
                    return Left90;
                default:
                    return Normal;
            }
        }
    }

    protected static enum LineMode {
        None,
        Line,
        Print
    }

    /**
     * Adds the forward link that nextBuffer follows; a new node's link is null until appendCommand
     * grows the chain.
     */
    protected class BufferNode extends CommandBuffer {
        BitmapPackageBuilder.BufferNode next = null;
    }
}
