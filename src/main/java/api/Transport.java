/*
 * Frame-level transport contract: it hands received bytes to a listener, lists channels, and
 * encodes and verifies frames.
 */
package api;

public interface Transport {

    interface DataListener {
        void onData(byte[] data);
    }

    void setDataListener(DataListener listener);

    int[] getSupportedChannels();

    // 编码数据帧
    byte[] encodeFrame(byte[] payload, int channel);

    // 校验数据帧
    boolean verify(byte[] frame);
}
