/*
 * Lazily creates one shared reader behind a class-level lock. It forwards each ReaderOps,
 * tag-listing and release call to a delegate obtained from a.F(), without adding logic, and the
 * connection calls inherited from BaseReader reach that delegate too. Callers get the object
 * through getInstance, since the constructor is private and rewrites the static delegates.
 */
package reader;

import android.content.Context;

import com.rscja.team.qcom.deviceapi.a;

import api.Callback;
import api.ExtendedReader;
import model.TagData;

import java.util.List;

/**
 * Process-wide reader. Its own calls go through extendedDelegate, and BaseReader's calls reach
 * the same object.
 */
public class SingletonReader extends BaseReader implements ExtendedReader {
    private static SingletonReader instance;
    /**
     * Set once, by the single constructor call, to the value returned by a.F().
     */
    private static ExtendedReader extendedDelegate;


    private SingletonReader() {
        // BaseReader's constructor has already set the delegate from f_2; this replaces it with
        // the same object stored in extendedDelegate.
        setDelegate(extendedDelegate = a.F());
    }

    /**
     * The outer synchronized block already serializes every call, so the inner lock and null check
     * never change the outcome; each call pays the cost of the lock.
     */
    public static SingletonReader getInstance() {
        synchronized (SingletonReader.class) {
            if (instance == null) {
                synchronized (SingletonReader.class) {
                    if (instance == null) {
                        instance = new SingletonReader();
                    }
                }
            }
            return instance;
        }
    }

    @Override
    public String writeTag(String password, int saveCount, int memBank, int startSaa, String content, int type, int writeSaa, int writeTo) {
        return extendedDelegate.writeTag(password, saveCount, memBank, startSaa, content, type, writeSaa, writeTo);
    }

    @Override
    public boolean isOpen() {
        return extendedDelegate.isOpen();
    }

    @Override
    public boolean isStarted() {
        return extendedDelegate.isStarted();
    }

    /**
     * Unlike the other forwarders, this is synchronized on the singleton, so it cannot overlap
     * getTagList or BaseReader's getCount.
     */
    @Override
    public synchronized boolean isReady() {
        return extendedDelegate.isReady();
    }

    @Override
    public String getVersion() {
        return extendedDelegate.getVersion();
    }

    /**
     * The arguments pass through in the same order; only the parameter names differ from those in
     * ReaderOps.
     */
    @Override
    public String readTag(String password, int saveCount, int memBank, int startSaa) {
        return extendedDelegate.readTag(password, saveCount, memBank, startSaa);
    }

    @Override
    public void registerCallback(String key, Callback<Object> callback) {
        extendedDelegate.registerCallback(key, callback);
    }

    @Override
    public TagData getLastTag() {
        return extendedDelegate.getLastTag();
    }

    @Override
    public synchronized List<TagData> getTagList() {
        return extendedDelegate.getTagList();
    }

    @Override
    public boolean init(Context context) {
        return extendedDelegate.init(context);
    }

    @Override
    public void release() {
        extendedDelegate.release();
    }


}
