package unnamed;

/**
 * 数据回调接口
 */
public interface StreamCallback {
    /**
     * 当有数据解析后回调
     * @param channel the real-play channel index that openChannel returned
     * @param data 数据缓冲区
     * @param length 数据长度
     */
    void onData(int channel, byte[] data, int length);

    /**
     * 当数据流结束时回调
     */
    void onEnd();
}
