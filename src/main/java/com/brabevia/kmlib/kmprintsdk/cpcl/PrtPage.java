/*
 * One page to print: its image and a list of raw command byte arrays, both filled in by callers.
 */
package com.brabevia.kmlib.kmprintsdk.cpcl;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页打印数据：页面图像和随页发送的指令
 */
public class PrtPage {
    public Bitmap m_bmp = null;
    public List<byte[]> m_cmds = new ArrayList<byte[]>();
}
