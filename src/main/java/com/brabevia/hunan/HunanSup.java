/*
 * Holds the Handler message codes shared by the scan screens and reader classes, plus static sound
 * playback and the list of selectable device types. initSound must run before playSound, since it
 * creates the pool, loads the two clips and fetches the AudioManager; freeSound releases the pool.
 * The sound state is static, so one pool serves the whole process.
 */
package com.brabevia.hunan;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmapi.KMConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HunanSup {
    public static final int MSG_READDATA = 991;
    public static final int MSG_SHOWDATAINFO = 995;
    public static final int MSG_SHOWSCANINFO = 996;
    public static final int MSG_SELECTSCAN = 997;
    public static final int MSG_PLAYSOUND = 998;

    public static final int MSG_FLAG_UHFINFO = 961;
    public static final int MSG_FLAG_UHFINFO_LIST = 960;
    public static final int MSG_FLAG_UPDATE_TIME = 987;
    public static final int MSG_FLAG_START = 988;
    public static final int MSG_FLAG_STOP = 990;
    public static final int MSG_ADDEPC = 999;

    public static final int MSG_RUNNING_DISCONNECT_TIMER = 940;
    public static final int MSG_UPDATEBTNCONNECT = 950;

    public static final int MSG_CONNECTON = 111;
    public static final int MSG_CONNECTOFF = 112;
    public static final int MSG_CONNECTING = 113;
    public static final int MSG_SHOWMSG = 117;

    private static SoundPool soundPool;
    /**
     * Key 1 is the barcode beep and key 2 the error sound; the values are SoundPool sample ids.
     */
    private static HashMap<Integer, Integer> soundMap = new HashMap<>();
    private static AudioManager am;
    private static float volumnRatio;

    //声音模块
    public static void initSound(Context context) {
        // Allows up to 10 overlapping streams, played on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundMap.put(1, soundPool.load(context, R.raw.barcodebeep, 1));
        soundMap.put(2, soundPool.load(context, R.raw.serror, 1));
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void freeSound() {
        if (soundPool != null) //释放声音资源
            soundPool.release();
        soundPool = null;
    }

    public static void playSound(int index) {
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//返回当前AudioManager对象的最大音量值
        // Follows the music stream's volume: at 7 of a maximum of 15 the ratio is about 0.47,
        // applied to both channels.
        volumnRatio = am.getStreamVolume(AudioManager.STREAM_MUSIC) / audioMaxVolumn; //返回当前AudioManager对象的音量值
        try {
            // An index other than 1 or 2 gives a null id whose unboxing throws, and a released
            // pool throws as well; both are caught here and only logged.
            soundPool.play(soundMap.get(index), volumnRatio, volumnRatio, 1, 0, 1f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static List<String> getDeviceList() {
        List<String> deviceList = new ArrayList<>();
        for (int i = 0; i < mmdevices.length; i++) {
            deviceList.add(mmdevices[i]);
        }
        return deviceList;
    }

    public static String getDeviceSelect() {
        // KMConfig.rfidType must be 0, 1 or 2; any other value throws
        // ArrayIndexOutOfBoundsException.
        return mmdevices[KMConfig.rfidType];
    }

    private static String[] mmdevices = {"一体机", "充电器", "手环"};
}
