/*
 * Plays short sounds through a shared static SoundPool and hands out a fixed list of labels. init
 * must run before play: it creates the pool, loads two raw sounds under keys 1 and 2, and fetches
 * the AudioManager that play reads the volume from. After release, init must run again before
 * sounds can play.
 */
package com.brabevia.kmeditor.rfid;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.brabevia.kmeditor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BeepPlayer {
    private static float volume;
    private static SoundPool soundPool;
    private static AudioManager audioManager;
    private static HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();

    public static void release() {
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;
    }

    private static String[] labels = new String[] {"一体机", "充电宝", "手环"};

    /**
     * Returns a new list on each call, so callers may change it without touching labels.
     */
    public static List<String> getLabels()
    {
        List<String> list = new ArrayList<>();

        for (int i = 0; i < labels.length; i++)
        {
            list.add(labels[i]);
        }

        return list;
    }

    /**
     * 初始化声音池
     */
    public static void init(Context context) {
        // Allows at most 10 streams at once, on the music stream that play reads its volume from.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundIds.put(1, soundPool.load(context, R.raw.barcodebeep, 1));
        soundIds.put(2, soundPool.load(context, R.raw.serror, 1));
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void play(int beep) {
        float audioMaxVolumn = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume is the music stream's current level as a fraction of its maximum; for
        // example, level 5 of 15 gives 0.333 for both channels.
        volume = volume/audioMaxVolumn;
        try {
            // A key other than 1 or 2 gets null from the map, and unboxing it throws; the catch
            // below prints that instead of letting it escape.
            soundPool.play(soundIds.get(beep), volume, volume, 1, 0, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
