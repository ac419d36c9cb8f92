/*
 * Decodes reader response bytes into TagData. parseTag splits one tag record into a PC, an EPC
 * sized by the PC, an optional 12-byte TID, optional user memory, a two-byte RSSI and one antenna
 * byte. parseEpcTidUser walks a multi-tag frame and passes each length-prefixed record to
 * parseTag. parseEpc walks a similar frame but keeps only the raw EPC bytes.
 */
package reader;

import android.text.TextUtils;
import android.util.Log;

import model.TagData;
import app.util.HexUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class TagParser {
    private static boolean debug = false;
    private static String TAG = "UHFProtocolParseBase";


    /**
     * hasEpcOnly moves the RSSI to 3 bytes from the end instead of 2; it matters only when user
     * memory is present.
     */
    public static TagData parseTag(byte[] tag, boolean hasEpcOnly) {

        // Null or empty input throws, while one or two bytes just return null.
        if (tag == null || tag.length == 0) {
            throw new IllegalArgumentException();
        }
        if (tag.length < 3) {
            return null;
        }

        TagData data = new TagData();

        int length = tag.length;


        byte[] bufPC = null;
        byte[] bufEPC = null;
        byte[] bufTid = null;
        byte[] bufUser = null;
        byte[] bufRssi = null;
        byte[] bufAntenna = null;

        bufPC = Arrays.copyOfRange(tag, 0, 2);
        byte header0 = bufPC[0];
        byte header1 = bufPC[1];
        data.setHeader(HexUtils.bytesToHex(bufPC, bufPC.length));
        int epcStart = 2;
        // The top five bits of the first PC byte give the EPC length in words. For 0x30, 0x30 >> 3
        // is 6 words, so the EPC is bytes 2 to 13 and epcEnd is 14. A shorter record gets its EPC
        // padded with zeros by copyOfRange.
        int epcEnd = epcStart + ((bufPC[0] & 0xff) >> 3) * 2;
        bufEPC = Arrays.copyOfRange(tag, epcStart, epcEnd);
        String epc = HexUtils.bytesToHex(bufEPC, bufEPC.length);
        data.setEpcBytes(bufEPC);
        data.setEpc(epc);
        if (epc == null || epc.isEmpty()) {
            return null;
        }

        // If at least 12 bytes follow the EPC, they are the TID; otherwise only the RSSI and
        // antenna may follow.
        if (length >= epcEnd + 12) {
            bufTid = Arrays.copyOfRange(tag, epcEnd, epcEnd + 12);
            data.setTid(HexUtils.bytesToHex(bufTid, bufTid.length));
            // User memory exists only if more than three bytes remain after the TID. Example:
            // length 40, epcEnd 14 and hasEpcOnly false give user bytes 26 to 37 and RSSI bytes 38
            // to 39.
            if (length - 3 > (epcEnd + 12)) {
                bufUser = Arrays.copyOfRange(tag, epcEnd + 12, length - (hasEpcOnly ? 3 : 2));
                data.setUser(HexUtils.bytesToHex(bufUser, bufUser.length));
                if (length >= (hasEpcOnly ? 3 : 2) + (length - (hasEpcOnly ? 3 : 2))) {
                    bufRssi = Arrays.copyOfRange(tag, length - (hasEpcOnly ? 3 : 2), length - (hasEpcOnly ? 3 : 2) + 2);

                    if (tag.length >= (length - (hasEpcOnly ? 3 : 2) + 3)) {
                        bufAntenna = Arrays.copyOfRange(tag, (length - (hasEpcOnly ? 3 : 2) + 2), length - (hasEpcOnly ? 3 : 2) + 3);// get antenna
                    }
                }
            } else {
                // With no user memory, the RSSI needs two bytes right after the TID and the
                // antenna one more; a shorter tail leaves both unset.
                if (length < (epcEnd + 12 + 2)) {
                } else {
                    bufRssi = Arrays.copyOfRange(tag, epcEnd + 12, (epcEnd + 12 + 2));

                    if (tag.length < (epcEnd + 12 + 3)) {
                    } else {
                        bufAntenna = Arrays.copyOfRange(tag, (epcEnd + 12 + 2), epcEnd + 12 + 3);// get antenna
                    }
                }
            }
        } else {
            // With no TID, the same RSSI and antenna layout starts right after the EPC.
            if (length < (epcEnd + 2)) {
            } else {
                bufRssi = Arrays.copyOfRange(tag, epcEnd, epcEnd + 2); // get rssi
                if (tag.length < (epcEnd + 3)) {
                } else {
                    bufAntenna = Arrays.copyOfRange(tag, (epcEnd + 2), epcEnd + 3);// get antenna
                }
            }
        }
        if (bufRssi != null) {
            String str_rssi = HexUtils.bytesToHex(bufRssi, bufRssi.length);
            // The RSSI is 65535 minus the unsigned 16-bit value, in tenths. 0xFE0C (65036) gives
            // 499, which becomes "-49.90". Results of 0 or less, or of 200.0 or more, become
            // "N/A".
            int rssiTenths = 65535 - Integer.parseInt(str_rssi, 16);
            float rssi = (rssiTenths / 10.0f);
            if (rssi >= 200.0f || rssi <= 0.0f) {
                data.setRssi("N/A");
            } else {
                data.setRssi("-" + new DecimalFormat("##0.00").format(rssi));
            }
        }

        if (bufAntenna != null) { // get antenna
            // The antenna is the unsigned byte value, so 0xFF gives "255".
            String str_antenna = "" + (bufAntenna[0] & 0xff);
            data.setAntenna(str_antenna);
        }

        if (!TextUtils.isEmpty(data.getEpc())) {
            return data;
        } else {
            return null;
        }

    }

    /**
     * The frame holds two bytes combined big-endian and stored as the PC on every tag, then a tag
     * count, then records that each start with a length byte. It returns null for null or one-byte
     * input, or when no tag parses.
     */
    public static ArrayList<TagData> parseEpcTidUser(byte[] params) {
        if (params == null) {
            return null;
        }
        if (params.length <= 1) {
            return null;
        }
        // A frame of 2 to 4 bytes yields one empty TagData; bytes 0x12 0x34 give PC 4660.
        if (params.length < 5) {
            int rssi_antennaid = (((params[0] & 0xff) << 8) | (params[1] & 0xff));
            ArrayList<TagData> lsTagList = new ArrayList<TagData>();

            TagData data = new TagData();
            data.setPc(rssi_antennaid);
            lsTagList.add(data);

            if (debug) {
                Log.d(TAG, "parseReadTagDataEPC_TID_USER==> " + HexUtils.toDisplayString(params));
            }
            return lsTagList;
        }

        ArrayList<TagData> lsTagList = new ArrayList<TagData>();
        int rssi_antennaid = (((params[0] & 0xff) << 8) | (params[1] & 0xff));
        int total = (params[2] & 0xff);

        byte[] tag = null;
        int start = 3;
        int end = 0;

        for (int i = 0; i < total; i++) {
            // A record is its length byte plus that many bytes, so a length of 0x10 at index 3
            // covers bytes 4 to 19 and the next record starts at 20. An overrun, or reaching the
            // frame end, stops the loop early.
            end = start + 1 + (params[start] & 0xFF);
            if (end > params.length) break;

            tag = Arrays.copyOfRange(params, start + 1, end);

            // Records that parseTag rejects are skipped, and the walk goes on with the next
            // record.
            TagData data = parseTag(tag, false);
            if (data != null) {
                data.setAntennaId(rssi_antennaid);
                data.setPc(rssi_antennaid);
                lsTagList.add(data);
            }
            if (end >= params.length) break;

            start = end;
        }

        if (lsTagList.size() > 0) return lsTagList;
        return null;
    }

    /**
     * The header is the same as in parseEpcTidUser, but each record is kept as raw EPC bytes, so
     * no TID, user data or RSSI is set.
     */
    public static ArrayList<TagData> parseEpc(byte[] params) {
        if (params == null) {
            return null;
        }
        if (params.length <= 1) {
            return null;
        }
        if (params.length < 5) {
            int rssi_antennaid = (((params[0] & 0xff) << 8) | (params[1] & 0xff));
            ArrayList<TagData> lsTagList = new ArrayList<TagData>();

            TagData data = new TagData();
            data.setPc(rssi_antennaid);
            lsTagList.add(data);

            if (debug) {
                Log.d(TAG, "parseReadTagData_EPC==> " + HexUtils.toDisplayString(params));
            }
            return lsTagList;
        }

        ArrayList<TagData> lsTagList = new ArrayList<TagData>();

        int rssi_antennaid = (((params[0] & 0xff) << 8) | (params[1] & 0xff));
        int total = (params[2] & 0xff);

        byte[] tag = null;
        // The first length byte is at index 3, so a length of 0x0C gives an EPC at bytes 4 to 15;
        // the next length byte is at 16 and its data starts at 17.
        int start = 4;
        int end = 0;

        for (int i = 0; i < total; i++) {
            TagData data = new TagData();
            data.setAntennaId(rssi_antennaid);
            data.setPc(rssi_antennaid);
            end = start + (params[start - 1] & 0xFF);
            if (end > params.length) break;

            tag = Arrays.copyOfRange(params, start, end);
            data.setEpcBytes(tag);
            if (data.getEpcBytes() != null) {
                String s = HexUtils.bytesToHex(data.getEpcBytes(), data.getEpcBytes().length);
                data.setEpc(s);
            }
            lsTagList.add(data);
            if (end >= params.length) break;
            start = end + 1;
        }

        if (lsTagList.size() > 0) {
            return lsTagList;
        }
        return null;
    }
}
