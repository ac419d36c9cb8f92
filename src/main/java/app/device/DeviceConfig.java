/*
 * Works out, once when the class is first initialized, a device model name and the serial port
 * paths used for the fingerprint, UHF, RFID and general UART peripherals. The static block first
 * asks readConfigFile for a model value from PDAConfig.txt on external storage. If that gives
 * nothing, it reads the system properties ro.cw.model2 and then ro.cw.model. It splits the result
 * on dots and maps the first, second and third parts to a combined model name and port paths. With
 * fewer than three parts, it falls back to matching substrings of Build.DISPLAY instead. The
 * results stay in private static fields and are logged at the end.
 */
package app.device;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import app.core.common.Constants;

public class DeviceConfig {
    public static boolean enabled = true;
    private static final String LOG_TAG = Constants.TAG_PREFIX + "DeviceCon";
    /**
     * Holds the upper-cased Build.DISPLAY until the static block overwrites it, and the fallback
     * branch at the bottom of the block tests this original value.
     */
    private static String model = Build.DISPLAY.toUpperCase();
    /**
     * These are defaults that a branch keeps when it does not set its own path; uartPathUhf and
     * uartPathRfid stay empty unless a branch assigns them.
     */
    private static String uartPath = "/dev/ttyMT3";
    private static String uartPathUhf = "";
    private static String uartPathRfid = "";
    private static String uartPath_Fingerprint = "/dev/ttyMT0";
    /**
     * Static initializers run in textual order, so these non-final constants are already set when
     * the static block copies them into model; declared below the block, they would still be null
     * at that point.
     */
    public static String modelC70 = "C70_6763";
    public static String modelC71 = "C71_6763";
    public static String modelC72 = "C72_6763";
    public static String modelA8_8909 = "A8_8909";
    public static String modelA8_8953_90 = "A8_8953_90";
    public static String modelA4_RK3568 = "A4_RK_3568_110";
    public static class VendorHelper {

    }
    static {
        //读取本地文件的model
        ConfigInfo configInfo = readConfigFile();
        // Starts empty so that, when no config file supplies a model, the property lookups below
        // run.
        String modelTemp = "";
        // A config file that exists but has no non-empty model key gives a ConfigInfo with a null
        // model, which is handled the same as a missing file.
        if (configInfo != null && configInfo.getModel() != null && configInfo.getModel().length() > 0) {
            modelTemp = configInfo.getModel();
        }
        //查询cw.model2属性
        if (modelTemp == null || modelTemp.isEmpty()) {
            try {
                // SystemProperties is not part of the public SDK, so it is reached through
                // reflection. Any exception is swallowed and leaves modelTemp empty, so the
                // ro.cw.model lookup below still runs.
                modelTemp = (String) Class.forName("android.os.SystemProperties")
                        .getDeclaredMethod("get", String.class)
                        .invoke(null, "ro.cw.model2");
                Log.d(LOG_TAG, "cw.model2:" + modelTemp);
            } catch (Exception e) {

            }
        }
        //查询cw.model属性
        if (modelTemp == null || modelTemp.isEmpty()) {
            try {
                modelTemp = (String) Class.forName("android.os.SystemProperties")
                        .getDeclaredMethod("get", String.class)
                        .invoke(null, "ro.cw.model");
                Log.d(LOG_TAG, "cw.model:" + modelTemp);
            } catch (Exception e) {

            }
        }
        Log.d(LOG_TAG, "最终cw.model:" + modelTemp);

        // split takes a regex, so the dot is escaped. "mtk.6582.C4000" gives {"mtk", "6582",
        // "C4000"}, so model becomes "C4000", cpuType becomes "6582", and the result below is
        // "C4000_6582". The value needs at least three dot-separated parts, because index 2 is
        // read; a shorter value, an empty one included, falls back to the Build.DISPLAY branch
        // below.
        String[] res = modelTemp == null ? new String[0] : modelTemp.split("\\.");//ro.cw.model=mtk.6582.C4000
        if (res.length >= 3) {
            // From here Build.DISPLAY is no longer consulted. If no inner branch matches, model
            // stays as this upper-cased third part with the default ports; for example,
            // "mtk.6582.C5000" ends as model "C5000" with uartPath /dev/ttyMT3.
            model = res[2].toUpperCase();
            // Comparisons on cpuType accept any letter case, while the branches that test res[1]
            // directly need the exact text.
            String cpuType = res[1].toLowerCase();
            Log.d(LOG_TAG, "cpuType:" + cpuType);
            if (res[0].equals("mtk")) {
                // C60 is matched exactly here, not by contains, and is handled by the else branch
                // below.
                if (!model.equals("C60")) {
                    if (res[1].equals("6582")) {
                        if (model.contains("C4000")) {
                            uartPath_Fingerprint = "/dev/ttyMT0";
                            uartPath = "/dev/ttyMT3";
                            model = "C4000_6582";
                        } else if (model.contains("C4050")) {
                            uartPath_Fingerprint = "/dev/ttyMT0";
                            uartPath = "/dev/ttyMT3";
                            model = "C4050_6582";
                        }
                    } else if (res[1].equals("6577")) {
                        uartPath_Fingerprint = "/dev/ttyMT0";
                        uartPath = "/dev/ttyMT3";
                        model = "C4000_6577";
                    } else if (res[1].equals("6735") || res[1].contains("6737")) {
                        // The checks are tried in order and the first contains match wins, so a
                        // model containing both "C6000" and "C70" becomes C6000_6735.
                        if (model.contains("C6000")) {
                            uartPath_Fingerprint = "/dev/ttyMT0";
                            uartPath = "/dev/ttyMT2";
                            model = "C6000_6735";
                        } else if (model.contains("C70")) {
                            uartPath_Fingerprint = "/dev/ttyMT3";
                            uartPath = "/dev/ttyMT3";
                            model = "C70_6735";
                        } else if (model.contains("H100")) {
                            // Only the name changes, so both ports keep their defaults,
                            // /dev/ttyMT3 and /dev/ttyMT0.
                            model = "H100_6735";
                        } else if (model.contains("C72")) {
                            uartPath_Fingerprint = "/dev/ttyMT3";
                            uartPath = "/dev/ttyMT3";
                            // This is the only branch that sets an RFID port.
                            uartPathRfid = "/dev/ttyMT0";
                            model = "C72_6735";
                        } else if (model.contains("C75")) {
                            uartPath = "/dev/ttyMT3";
                            model = "C75_6735";
                        } else if (model.contains("C76")) {
                            uartPath_Fingerprint = "/dev/ttyMT3";
                            uartPath = "/dev/ttyMT3";
                            model = "C76_6735";
                        }
                    } else if (res[1].contains("6763")) {
                        if (model.contains("C70")) {
                            uartPath_Fingerprint = "/dev/ttyMT1";
                            uartPath = "/dev/ttyMT1";
                            // Uses the shared constant, so model ends up equal to the public
                            // modelC70 value.
                            model = modelC70;
                        } else if (model.contains("C71")) {
                            uartPath_Fingerprint = "/dev/ttyMT1";
                            uartPath = "/dev/ttyMT1";
                            model = modelC71;
                        } else if (model.contains("C72")) {
                            uartPath_Fingerprint = "/dev/ttyMT1";
                            uartPath = "/dev/ttyMT1";
                            model = modelC72;
                        }
                    }
                } else {
                    // An mtk C60 with any other cpuType keeps the name "C60" and the default
                    // ports.
                    if (cpuType.equals("6765")) {
                        model = "C60_6765_110";
                        uartPathUhf = "/dev/ttyS0";
                    }
                }
            } else if (res[0].equals("qualcomm")) {
                // For C60 only the name changes; the ports keep their MT defaults.
                if (model.equals("C60")) {
                    if (cpuType.equals("qcm2150")) {
                        model = "C60_QCM2150_100";
                    } else if (cpuType.equals("smd450")) {
                        model = "C60_SMD450_100";
                    }
                } else if (model.contains("C66")) {
                    if (cpuType.equals("8953")) {
                        uartPath_Fingerprint = "/dev/ttyHS0";
                        uartPath = "/dev/ttyHS0";
                        model = "C66_8953";
                    } else if (cpuType.equals("smd450")) {
                        uartPath_Fingerprint = "/dev/ttyHS0";
                        uartPath = "/dev/ttyHS0";
                        uartPathUhf = "/dev/ttyHS0";
                        model = "C66_SMD450_90";
                    } else if (cpuType.equals("sm6115")) {
                        uartPath_Fingerprint = "/dev/ttyHS1";
                        uartPath = "/dev/ttyHS1";
                        uartPathUhf = "/dev/ttyHS1";
                        model = "C66P_SM6115_110";
                    }
                } else if (model.contains("C61")) {
                    if (cpuType.equals("smd450")) {
                        uartPath_Fingerprint = "/dev/ttyHS0";
                        uartPath = "/dev/ttyHS0";
                        uartPathUhf = "/dev/ttyHS0";
                        model = "C61_SMD450_90";
                    } else if (cpuType.equals("sm6115")) {
                        uartPath_Fingerprint = "/dev/ttyHS1";
                        uartPath = "/dev/ttyHS1";
                        uartPathUhf = "/dev/ttyHS1";
                        model = "C61P_SM6115_110";
                    }
                } else if (res[1].equals("8909")) {
                    if (model.contains("C6000")) {
                        uartPath_Fingerprint = "/dev/ttyHSL1";
                        uartPath = "/dev/ttyHSL1";
                        model = "C6000_8909";
                    } else if (model.contains("C4050")) {
                        uartPath_Fingerprint = "/dev/ttyHSL1";
                        uartPath = "/dev/ttyHSL1";
                        model = "C4050_8909";
                    } else if (model.contains("A8")) {
                        model = modelA8_8909;
                        uartPath = "/dev/ttyHSL1";
                    }
                } else if (res[1].equals("8953")) {
                    if (model.contains("P80")) {
                        // The check is for exactly API 28, so a P80 on API 29 takes the else
                        // branch and becomes P80_8953 on /dev/ttyHSL0.
                        if (isSdk28()) {
                            Log.d(LOG_TAG, " cw.model3: P80_8953_90");
                            model = "P80_8953_90";
                            uartPath = "/dev/ttyMSM2";
                            uartPath_Fingerprint = "/dev/ttyMSM1";
                            uartPathUhf = "/dev/ttyMSM2";
                        } else {
                            uartPath_Fingerprint = "/dev/ttyHSL0";
                            uartPath = "/dev/ttyHSL0";
                            model = "P80_8953";
                        }
                    } else if (model.contains("H100Q")) {
                        uartPath_Fingerprint = "/dev/ttyHSL0";
                        uartPath = "/dev/ttyHSL0";
                        model = "H100_8953";
                    } else if ((model.contains("A8") || model.contains("A4")) && isSdk28()) {
                        // A8 and A4 on 8953 with SDK 28 both use the A8_8953_90 model
                        model = modelA8_8953_90;
                        uartPath = "/dev/ttyMSM2";
                        uartPath_Fingerprint = "/dev/ttyMSM1";
                        uartPathUhf = "/dev/ttyMSM2";
                    }
                } else if (res[1].equals("smd450")) {
                    if (model.contains("P80")) {
                        uartPath_Fingerprint = "/dev/ttyHSL0";
                        uartPath = "/dev/ttyHSL0";
                        model = "P80_SMD450";
                    }
                }
            } else if (res[0].equals("rockchip")) {
                if (model.contains("A4")) {
                    if (cpuType.equals("3568")) {
                        model = modelA4_RK3568;
                        // Only the UHF port is set, so uartPath keeps the /dev/ttyMT3 default.
                        uartPathUhf = "/dev/ttyS9";
                    }
                }
            }
        } else if (!model.contains("C4000") && !model.contains("40006577")) {
            if (model.contains("40006582")) {
                uartPath_Fingerprint = "/dev/ttyMT0";
                uartPath = "/dev/ttyMT3";
                model = "C4000_6582";
            } else if (model.contains("40506582")) {
                uartPath_Fingerprint = "/dev/ttyMT0";
                uartPath = "/dev/ttyMT3";
                model = "C4050_6582";
            } else if (model.contains("40508909")) {
                uartPath_Fingerprint = "/dev/ttyHSL1";
                uartPath = "/dev/ttyHSL1";
                model = "C4050_8909";
            } else if (model.contains("60008909")) {
                uartPath_Fingerprint = "/dev/ttyHSL1";
                uartPath = "/dev/ttyHSL1";
                model = "C6000_8909";
            } else if (model.contains("6735")) {
                if (model.contains("6000")) {
                    uartPath_Fingerprint = "/dev/ttyMT0";
                    uartPath = "/dev/ttyMT2";
                    model = "C6000_6735";
                } else if (model.contains("100")) {
                    model = "H100_6735";
                } else if (model.contains("72")) {
                    uartPath_Fingerprint = "/dev/ttyMT3";
                    uartPath = "/dev/ttyMT3";
                    model = "C72_6735";
                } else if (model.contains("70S") || model.contains("70E") || model.contains("70F")) {
                    uartPath_Fingerprint = "/dev/ttyMT3";
                    uartPath = "/dev/ttyMT3";
                    model = "C70_6735";
                }
            } else if (model.contains("20151118")) {
                uartPath_Fingerprint = "/dev/ttyHSL1";
                uartPath = "/dev/ttyHSL1";
                model = "C4050_8909";
            } else {
                // Any DISPLAY that matches none of the patterns above is treated as C4000_6735.
                uartPath_Fingerprint = "/dev/ttyMT0";
                uartPath = "/dev/ttyMT3";
                model = "C4000_6735";
            }
        } else {
            uartPath_Fingerprint = "/dev/ttyMT0";
            uartPath = "/dev/ttyMT3";
            model = "C4000_6577";
        }

        // Logged once per process, since the static block runs only once.
        Log.i(LOG_TAG, String.format("model=%s,uartPath=%s,uartPath_Fingerprint=%s,uartPath_RFID=%s,uartPath_UHF=%s", model, uartPath, uartPath_Fingerprint, uartPathRfid, uartPathUhf));
    }

    private static boolean isSdk28() {
        // The result is false for every SDK level other than 28, both below and above it.
        return Build.VERSION.SDK_INT == 28;
    }
    //设备型号配置文件信息
    static class ConfigInfo {
        /**
         * Stays null unless the file has a non-empty model key.
         */
        private String model;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setUart(String uart) {
        }
    }

    //读取本地文件的信息，获取构建信息与串口
    public static ConfigInfo readConfigFile() {
        // Reads the file from the root of external storage each time it is called; the static
        // block calls it only once.
        String configPath = Environment.getExternalStorageDirectory() + File.separator + "PDAConfig.txt";
        Log.i(LOG_TAG, "getDeviceInfoFromFile configPath=" + configPath);
        File configFile = new File(configPath);
        // A missing file returns null, the same result as a read failure below, so callers cannot
        // tell the two apart.
        if (!configFile.exists())
            return null;

        Properties properties = new Properties();
        FileInputStream fis = null;
        try {
            ConfigInfo configInfo = new ConfigInfo();
            fis = new FileInputStream(configPath);
            // Properties.load parses key=value lines; keys missing from the file come back null
            // from getProperty.
            properties.load(fis);

            String model = properties.getProperty("model");
            if (model != null && !model.isEmpty()) {
                configInfo.setModel(model);
            }
            Log.i(LOG_TAG, "getDeviceInfoFromFile====> model=" + model);

            String uart = properties.getProperty("uart");
            if (model != null && !model.isEmpty()) {
                configInfo.setUart(uart);
            }
            Log.i(LOG_TAG, "getDeviceInfoFromFile====> uart=" + uart);

            // The finally block still runs after this return and closes the stream.
            return configInfo;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // fis is null when opening the file threw, so there is nothing to close in that case.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after one of the exceptions above was caught and printed.
        return null;
    }

}
