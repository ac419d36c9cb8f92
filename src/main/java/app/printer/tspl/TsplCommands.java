/*
 * Builds a label print job as a list of text commands held in a static list that every instance
 * and static method shares. startLabel clears the list and queues the header line. The print
 * methods and setMagnification each append one encoded entry. buildPrintJob appends PRINT, joins
 * all entries into one byte array and clears the list again. Each adder returns 1 when an entry
 * was queued, and addCommand returns 0 when the text could not be encoded.
 */
package app.printer.tspl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TsplCommands
{

    /**
     * Encoding used for text commands; printQrCode alone encodes with UTF-8 instead.
     */
    public static String charset = "gb2312";
    /**
     * Static and unsynchronized, so commands added through different instances or threads all land
     * in this one list.
     */
    public static ArrayList<byte[]> commands = new ArrayList<>();
    public static String orientation0 = "T";
    public static String orientation90 = "T90";
    public static String orientation180 = "T180";
    public static String orientation270 = "T270";
    public static String barcodeKeyword = "BARCODE";
    public static String barcodeType128 = "128";


    /**
     * PRINT is queued before flattening, so the job ends with that line unless encoding it failed;
     * null comes back only when nothing at all was queued. Clearing afterwards makes the next job
     * start from an empty list.
     */
    public static byte[] buildPrintJob()
    {
        String cmdPrint = "PRINT\r\n";
        addCommand(cmdPrint);
        byte[] job = flattenBytes(commands);
        commands.clear();
        return job;
    }


    /**
     * Returns 1 once the encoded command is queued, or 0 with nothing queued when the runtime does
     * not support charset.
     */
    private static int addCommand(String command)
    {
        try
        {
            return addBytes(command.getBytes(charset));
        }
        catch (UnsupportedEncodingException e)
        {
        }
        return 0;
    }


    private static int addBytes(byte[] command)
    {
        commands.add(command);
        return 1;
    }


    /**
     * Each element is unboxed, so a null element throws NullPointerException.
     */
    public static byte[] toByteArray(List<Byte> value)
    {
        byte[] b = new byte[value.size()];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = value.get(i);
        }
        return b;
    }


    /**
     * Joins the arrays end to end in list order, e.g. {1,2} and {3} become {1,2,3}; null or empty
     * input yields null rather than an empty array.
     */
    public static byte[] flattenBytes(List<byte[]> bytes)
    {
        if (bytes != null && bytes.size() != 0)
        {
            List<Byte> newBytes = new ArrayList<Byte>();
            for (int j = 0; j < bytes.size(); j++)
            {
                for (int i = 0; i < bytes.get(j).length; i++)
                {
                    newBytes.add(bytes.get(j)[i]);
                }
            }
            return toByteArray(newBytes);
        }
        else
        {
            return null;
        }


    }


    /**
     * Joins x, y, codeType, height, humanReadable, rotation, narrow and code with single spaces
     * into one CRLF-terminated line. With showCode, that line is wrapped between a BARCODE-TEXT
     * line carrying txtX, txtY and font and a BARCODE-TEXT OFF line, and all three lines are
     * queued as a single entry.
     */
    public int printBarcode(String x, String y, String codeType,
                            String height, String humanReadable,
                            String rotation, String narrow,
                            boolean showCode, String txtX,
                            String txtY, String font,
                            String code)
    {
        String command = new StringBuilder()
                .append(x).append(" ")
                .append(y).append(" ")
                .append(codeType).append(" ")
                .append(height).append(" ")
                .append(humanReadable).append(" ")
                .append(rotation).append(" ")
                .append(narrow).append(" ")
                .append(code).append("\r\n")
                .toString();


        if (showCode)
        {
            return addCommand("BARCODE-TEXT " + txtX + " " + txtY + " " + font + "\r\n" + command + "BARCODE-TEXT OFF\r\n");
        }
        else
        {
            return addCommand(command);
        }
    }

    public int printLine(String x, String y, String width, String height, String color)
    {
        String command = "LINE " + x + " " + y + " " + width + " " + height + " " + color + "\r\n";
        return addCommand(command);
    }

    public int printQrCode(String x, String y, String model, String mode, String size, String data)
            throws UnsupportedEncodingException
    {

        // Three CRLF lines: the QR header, the data prefixed by MA, and ENDQR; UTF-8 encoding
        // means the data is not limited to what charset can represent.
        String command = x + " QR " + y + " " + model + " M " + mode + " U " + size + "\r\n" + "MA," + data + "\r\n" + "ENDQR\r\n";
        return addBytes(command.getBytes("UTF-8"));

    }

    public int setMagnification(String xMultiplication, String yMultiplication)
    {

        String command = "SETMAG " + xMultiplication + " " + yMultiplication + "\r\n";

        return addCommand(command);
    }

    /**
     * Unlike addCommand, an unsupported charset propagates as UnsupportedEncodingException instead
     * of returning 0.
     */
    public int printText(String x, String y, String font, String direction, String xMag, String text) throws UnsupportedEncodingException
    {
        String command = x + " " + y + " " + font + " " + direction + " " + xMag + " " + text + "\r\n";
        return addBytes(command.getBytes(charset));
    }


    public int startLabel(String width, String height, String yRes, String contrast, String refAdj)
    {
        // Clearing first discards anything queued but not yet built, so a label must be started
        // before its other commands are added.
        commands.clear();
        String size = new StringBuilder()
                .append(width).append(" ")
                .append(height).append(" ")
                .append(yRes).append(" ")
                .append(contrast).append(" ")
                .append(refAdj).append("\r\n")
                .toString();
        // For example width 0, height 200, yRes 200, contrast 400, refAdj 1 gives "! 0 200 200 400
        // 1\r\n".
        String command = "! " + size;
        return addCommand(command);
    }


}
