package reader;

import android.content.Context;

import com.rscja.team.qcom.deviceapi.a;

import api.Callback;
import api.ExtendedReader;
import model.TagData;

import java.util.List;

/**
 * Process-wide reader. Its own calls go through delegate2, and BaseReader's calls reach the same
 * object.
 */
public class SingletonReader extends BaseReader implements ExtendedReader {
    private static SingletonReader instance;
    private static ExtendedReader delegate2;


    private SingletonReader() {
        // BaseReader's constructor has already set the delegate from f_2; this replaces it with
        // the same object stored in delegate2.
        setDelegate(delegate2 = a.F());
    }

    public static SingletonReader getInstance() {
        // The whole check runs under the class lock, so only one instance is ever created; the
        // inner lock re-enters the same monitor.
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
    public String writeTag(String password, int saveCount, int memBank, int startSaa, String content, int type1, int writeSaa, int writeTo) {
        return delegate2.writeTag(password, saveCount, memBank, startSaa, content, type1, writeSaa, writeTo);
    }

    @Override
    public boolean isOpen() {
        return delegate2.isOpen();
    }

    @Override
    public boolean isStarted() {
        return delegate2.isStarted();
    }

    @Override
    public synchronized boolean isReady() {
        return delegate2.isReady();
    }

    @Override
    public String getVersion() {
        return delegate2.getVersion();
    }

    @Override
    public String readTag(String password, int saveCount, int memBank, int startSaa) {
        return delegate2.readTag(password, saveCount, memBank, startSaa);
    }

    @Override
    public void registerCallback(String key, Callback<Object> callback) {
        delegate2.registerCallback(key, callback);
    }

    @Override
    public TagData getLastTag() {
        return delegate2.getLastTag();
    }

    @Override
    public synchronized List<TagData> getTagList() {
        return delegate2.getTagList();
    }

    @Override
    public boolean init(Context context) {
        return delegate2.init(context);
    }

    @Override
    public void release() {
        delegate2.release();
    }


}
