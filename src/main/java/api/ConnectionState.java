package api;

/**
 * Ordinals follow this order; reordering the constants changes their ordinal values.
 */
public enum ConnectionState {
    /** 已连接状态 */
    CONNECTED,
    /** 已断开状态 */
    DISCONNECTED,
    /** 连接中状态 */
    CONNECTING
}
