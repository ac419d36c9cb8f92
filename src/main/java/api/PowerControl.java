package api;

/**
 * Both setters take raw int values; this interface declares no range for either.
 */
public interface PowerControl {
    /**
     * 设置电源功率
     * @param val 电源功率值
     */
    void setPower(int val);
    /**
     * 设置灵敏度
     * @param val 灵敏度值
     */
    void setSensitivity(int val);
}
