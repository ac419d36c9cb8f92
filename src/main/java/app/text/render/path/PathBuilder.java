/*
 * Parses a subset of SVG path commands into an Android Path, then scales it to fit width×height.
 * buildPath stores the text and the read position in fields that number and skipSeparators
 * advance, and it resets both on every call. Numbers that follow without a command letter repeat
 * the previous command, and after a move they become line segments.
 */
package app.text.render.path;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 把SVG路径数据（M L H V C Q Z 及其小写相对形式）转为Path，并缩放到 width × height 内
 */
public class PathBuilder {
    private String data;
    private int pos;

    public Path buildPath(String pathData, int width, int height) {
        data = pathData;
        pos = 0;
        Path path = new Path();
        float x = 0, y = 0, sx = 0, sy = 0;
        char cmd = 'M';
        int last = -1;
        while (true) {
            skipSeparators();
            // Parsing stops at the end of the text, or when a pass consumed nothing, so a stray
            // character cannot loop forever.
            if (pos >= data.length() || pos == last) break;
            last = pos;
            char c = data.charAt(pos);
            if (Character.isLetter(c)) {
                cmd = c;
                pos++;
            }
            boolean rel = Character.isLowerCase(cmd);
            // For lowercase commands, every coordinate, control points included, is offset from
            // the current point as it was before the command.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + number();
                    y = oy + number();
                    path.moveTo(x, y);
                    sx = x;
                    sy = y;
                    // 后续的坐标对按画线处理
                    cmd = rel ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + number();
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + number(), y1 = oy + number(), x2 = ox + number(), y2 = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    break;
                }
                case 'Q': {
                    float x1 = ox + number(), y1 = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.quadTo(x1, y1, x, y);
                    break;
                }
                case 'Z':
                    path.close();
                    // Closing returns the current point to the subpath start set by the last move.
                    x = sx;
                    y = sy;
                    break;
                default:
                    // 不支持的命令：停止解析
                    pos = data.length();
                    break;
            }
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        if (bounds.width() > 0 && bounds.height() > 0) {
            Matrix m = new Matrix();
            // CENTER keeps the aspect ratio and centres the result. For example, bounds of 10×5
            // fitted into 100×100 scale by 10 to 100×50 and move 25 down. A path with zero width
            // or height is left unscaled.
            m.setRectToRect(bounds, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
            path.transform(m);
        }
        return path;
    }

    private void skipSeparators() {
        while (pos < data.length() && (data.charAt(pos) == ',' || Character.isWhitespace(data.charAt(pos)))) pos++;
    }

    private float number() {
        skipSeparators();
        int start = pos;
        if (pos < data.length() && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) pos++;
        boolean dot = false, digits = false;
        while (pos < data.length() && (Character.isDigit(data.charAt(pos)) || (data.charAt(pos) == '.' && !dot))) {
            if (data.charAt(pos) == '.') dot = true; else digits = true;
            pos++;
        }
        // Reads an optional sign, digits and at most one dot, with no exponent. "1.5.5" yields 1.5
        // and then .5, and text with no digits yields 0.
        return !digits ? 0 : Float.parseFloat(data.substring(start, pos));
    }
}
