/*
 * Abstract ReaderOps base. Subclasses must supply reading and writing of tags, while the status
 * queries here throw a NullPointerException when called.
 */
package reader;

import api.ReaderOps;
import model.TagData;

public abstract class ReaderStub extends ReaderCore implements ReaderOps {
    @Override
    abstract public String writeTag(String password, int saveCount, int memBank, int startSaa, String content, int type, int writeSaa, int writeTo);

    public boolean isConnected() {
        throw null;
    }

    @Override
    public boolean isOpen() {
        throw null;
    }

    @Override
    public boolean isReady() {
        throw null;
    }

    @Override
    abstract public String readTag(String password, int memBank, int startSaa, int saveCount);

    @Override
    public TagData getLastTag() {
        throw null;
    }

    /**
     * This also throws a NullPointerException; no ReaderOps method declares it.
     */
    public boolean resetInventory() {
        throw null;
    }
}
