/*
 * Turns bitmaps into printer row data in two forms. bitmapParseByteArray emits every row raw,
 * framed by 0x16 and a byte count in front and 0x15 0x01 behind. bitmapParseByteNewArray
 * thresholds pixels to bits, packs 8 per byte, and compress then run-length encodes each row with
 * Repeat, merges runs of blank rows and splits long counts into chunks. Both recycle the input
 * bitmap, so the caller must not use it afterwards; integerListToBytes turns one Integer list of
 * the output into bytes.
 */
package com.brabevia.kmlib.kmwifi.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class CommonProtocolUtils {
    public static byte[] bitmapParseByteArray(Bitmap bitmap) {

        int width = bitmap.getWidth();// 计算宽度
        int height = bitmap.getHeight();//计算高度
        int[] p = new int[8];
        // width / 8 truncates, so pixels past the last multiple of 8 are never packed; e.g. width
        // 20 packs 16.
        int[] temp = new int[width / 8];//存放一行像素转换成的字节数据
        //存放整个bitmap对象转换成byte的数据,每一行数据前加0x16和行字节数,末尾加0x15和0x01,共多出4个字节
        byte[] result = new byte[height * (width / 8 + 4)];
        // index points at the last byte written; the first row writes at 0 and later rows
        // pre-increment, so rows sit back to back with no gap.
        int index = 0;
        for (int i = 0; i < height; i++) {
            //每8个像素合成一个字节,非白色像素为1
            for (int x = 0; x < (width / 8); x++) {
                for (int y = 0; y < 8; y++) {
                    // Only exactly opaque Color.WHITE maps to 0; any other pixel, even transparent
                    // white or near-white, prints as a dot.
                    p[y] = (bitmap.getPixel(x * 8 + y, i) == Color.WHITE) ? 0 : 1;
                }
                // p[0] is the most significant bit, so the leftmost of each 8 pixels lands in bit
                // 7.
                temp[x] = (p[0] * 128 + p[1] * 64 + p[2] * 32 + p[3] * 16 +
                        p[4] * 8 + p[5] * 4 + p[6] * 2 + p[7]);
            }
            //行开头字节0x16
            if (i != 0) {
                index++;
                result[index] = 0x16;
            } else {
                result[index] = 0x16;
            }
            //行字节数
            index++;
            result[index] = (byte) (0x00 + width / 8);
            //将数组中的数据转换成字节放入byte数组
            for (int tt = 0; tt < temp.length; tt++) {
                index++;
                result[index] = (byte) temp[tt];
            }
            index++;
            result[index] = 0x15;
            index++;
            result[index] = 0x01;
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 将Integer类型集合转换为byte数组
     *
     * @param list Integer类型集合
     * @return byte数组
     */
    public static byte[] integerListToBytes(List<Integer> list) {
        // A null list returns null rather than an empty array.
        if (list == null) {
            return null;
        }
        byte[] result = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // byteValue keeps the low 8 bits, e.g. 200 becomes -56, the same bit pattern 0xC8.
            result[i] = list.get(i).byteValue();
        }
        return result;
    }

    public static List<List<Integer>> bitmapParseByteNewArray(Bitmap bitmap) {
        List<List<Integer>> result = new ArrayList<>();
        int imgWidth = bitmap.getWidth();// 计算宽度
        int imgHeight = bitmap.getHeight();//计算高度
        // 获得该行数据位图数据
        for (int i = 0; i < imgHeight; i++) {
            int x = 0;
            int currByte = 0;
            List<Integer> tempList = new ArrayList<>();
            while (x < imgWidth) {
                //获得每个像素的rgb
                int pointColor = bitmap.getPixel(x, i);
                //计算灰度值
                int rgb = (int) (Color.red(pointColor) * 0.3 + Color.green(pointColor) * 0.59 + Color.blue(pointColor) * 0.11);
                //大于192的为0(白色)
                if (rgb <= 192) {
                    //将每个点的0或1保存到位图数据字节中  (从左到右，从高位到低位 1左移7-x%8位实现，其中黑色保存1 白色保存0)
                    //例如字节第一位左移7位   第二位需要左移6位。。。以此类推
                    currByte |= 1 << (7 - x % 8);
                }
                x++;
                //每8个点保存一个字节
                if (x % 8 == 0) {
                    // A byte is added only once 8 pixels have filled it, so a partial last byte is
                    // dropped when the width is not a multiple of 8.
                    tempList.add(currByte);
                    currByte = 0;
                }
            }
            result.add(tempList);
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // The result's first element is the header from createStartTag; each later one holds one
        // row's command or one merged run of blank rows.
        return compress(result, imgHeight);
    }

    private static List<List<Integer>> compress(List<List<Integer>> result, int height) {
        List<List<Repeat>> compressResult = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            compressResult.add(new ArrayList<>());
            List<Integer> line = result.get(i);
            int lineSize = line.size();
            //末尾加入哨兵值,保证最后一段也被统计
            line.add(65535);
            int start = 0;
            // A run [start, j) closes whenever line[j] differs from line[start]; e.g. [0, 0, 5]
            // gives Repeat(2, 0) and Repeat(1, 5). The sentinel 65535 never equals a packed byte
            // (0..255), which closes the last run.
            for (int j = 1; j <= lineSize; j++) {
                if (!line.get(start).equals(line.get(j))) {
                    compressResult.get(i).add(new Repeat(j - start, line.get(start)));
                    start = j;
                }
            }
            // The sentinel is removed so the caller's row list is left as it was.
            line.remove(lineSize);
        }
        List<List<Integer>> rsp = new ArrayList<>();
        rsp.add(createStartTag(height));
        for (int i = 0; i < compressResult.size(); i++) {
            List<Repeat> line = compressResult.get(i);
            // A row with several runs, or with none when the bitmap is under 8 pixels wide, takes
            // the mixed tag; a single-run row is one repeated byte.
            if (line.size() != 1) {
                rsp.add(createOtherCommTag(line));
            } else {
                if (line.get(0).value != 0) {
                    rsp.add(createCommonTag(line.get(0).value, line.get(0).count));
                } else {
                    //连续空行压缩
                    int offset = 0;
                    int cnt = 1;
                    // Only directly following rows that are also a single run of 0 join; e.g.
                    // three blank rows give cnt 3 and offset 2, and i += offset skips the two
                    // merged rows.
                    for (int j = i + 1; j < compressResult.size(); j++) {
                        if (compressResult.get(j).size() != 1) {
                            break;
                        }
                        if (compressResult.get(j).get(0).value == 0) {
                            offset++;
                            cnt += 1;
                        } else {
                            break;
                        }
                    }
                    rsp.add(createSpaceLineTag(cnt));
                    i += offset;
                }
            }
        }
        return rsp;
    }

    /**
     * 头命令标签
     **/
    private static List<Integer> createStartTag(int height) {
        // The remainder byte comes before the quotient byte; e.g. a height of 300 gives 44 then 1.
        int high = height % 256;
        int low = height / 256;
        List<Integer> result = new ArrayList<>();
        result.add(0x17);
        result.add(0x00);
        result.add(high);
        result.add(low);
        result.add(0x00);
        result.add(0x00);
        return result;
    }

    /**
     * 空行指令标签
     **/
    private static List<Integer> createSpaceLineTag(int count) {
        int offset = count;
        ArrayList<Integer> tagLines = new ArrayList<>();
        while (offset > 0) {
            // Counts over 255 split into several 0x15 pairs; 600 blank rows give 255, 255, 90.
            int c = offset > 255 ? 255 : offset;
            tagLines.add(0x15);
            tagLines.add(c);
            offset = offset - c;
        }
        return tagLines;
    }

    /***
     * 单一像素命令标签 (全0,全1)
     **/
    private static List<Integer> createCommonTag(int value, int count) {
        List<Integer> tagLines = new ArrayList<>();
        tagLines.add(0x18);
        tagLines.addAll(createCommon(value, count));
        // 0x00 closes each 0x18 row tag, here and in createOtherCommTag.
        tagLines.add(0x00);
        return tagLines;
    }

    /**
     * 连续命令标签 (0,1混合)
     **/
    private static List<Integer> createOtherCommTag(List<Repeat> line) {
        List<Integer> tagLines = new ArrayList<>();
        tagLines.add(0x18);
        int startIdx = 0;
        int length = line.size();
        for (int i = 0; i < line.size(); i++) {
            // Runs of length 1 collect into a literal block, flushed by createOther when a longer
            // run or the row's end is reached; e.g. runs (1,A), (1,B), (3,C), (1,D) give 2,A,B
            // then 0x83,C then 1,D.
            if (line.get(i).count != 1) {
                if (startIdx <= i - 1) {
                    tagLines.addAll(createOther(line, startIdx, i - 1));
                }
                tagLines.addAll(createCommon(line.get(i).value, line.get(i).count));
                startIdx = i + 1;
            } else {
                if (i == length - 1) {
                    tagLines.addAll(createOther(line, startIdx, i));
                }
            }
        }
        tagLines.add(0x00);
        return tagLines;
    }

    /**
     * One run in a packed row: count consecutive equal bytes, all holding value.
     */
    static class Repeat {
        int count;
        int value;

        public Repeat(int count, int value) {
            this.count = count;
            this.value = value;
        }

    }

    private static List<Integer> createCommon(int value, int count) {
        ArrayList<Integer> result = new ArrayList<>();
        int offset = count;
        while (offset > 0) {
            // A repeat pair sets the top bit of its count byte, which caps each chunk at 127; e.g.
            // 130 repeats give 0xFF,v then 0x83,v.
            int c = offset > 127 ? 127 : offset;
            result.add(c | (0x80));
            result.add(value);
            offset = offset - c;
        }
        return result;
    }

    private static List<Integer> createOther(List<Repeat> lineRepeat, int start, int end) {
        List<Integer> res = new ArrayList<>();
        int offset = end - start + 1;
        while (offset > 0) {
            // Literal blocks keep the top bit of the count clear, which tells them apart from
            // repeat pairs; each holds up to 127 values, one per length-1 run.
            int c = offset > 127 ? 127 : offset;
            res.add(c);
            for (int i = 0; i < c; i++) {
                res.add(lineRepeat.get(start + i).value);
            }
            start = start + c;
            offset = offset - c;
        }
        return res;
    }
}
