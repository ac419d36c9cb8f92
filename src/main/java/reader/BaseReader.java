/*
 * Abstract ReaderApi that forwards each connection call to one ReaderApi delegate. It gets the
 * delegate from f_2.t() when constructed, and subclasses can replace it. The delegate is static,
 * so each construction or setDelegate call changes it for every instance.
 */
package reader;

import com.rscja.team.qcom.deviceapi.f_2;

import api.ConnectionState;
import api.ReaderApi;
import api.ScanCallback2;

public abstract class BaseReader implements ReaderApi {
    private static ReaderApi delegate;

    /**
     * This runs on each subclass construction and overwrites any delegate that was set earlier.
     */
    protected BaseReader() {
        delegate = f_2.t();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public synchronized int getCount() {
        return delegate.getCount();
    }

    @Override
    public void setScanCallback(ScanCallback2 callback) {
        delegate.setScanCallback(callback);
    }

    @Override
    public void connect() {
        delegate.connect();
    }

    @Override
    public ConnectionState getState() {
        return delegate.getState();
    }

    protected void setDelegate(ReaderApi delegate) {
        this.delegate = delegate;
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    public interface PacketListener {
        void onPacket(byte[] packet);
    }
}
