package api;

import model.TagData;

import java.util.List;

/**
 * Builds command frames as byte arrays and turns raw reader bytes back into TagData. This
 * interface declares no ranges or lengths for any argument.
 */
public interface ProtocolCodec {

    /**
     * 获取校验和
     * @param data 需要计算校验和的数据
     * @return 计算得到的校验和
     */
    int getChecksum(byte[] data);

    /** 字节数组转换为十六进制字符串
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    String toHex(byte[] bytes);

    /** 字节数组转换为ASCII字符串
     * @param bytes
     * @return
     */
    String toAscii(byte[] bytes);

    /** 字节数组转换为文本字符串
     * @param bytes
     * @return
     */
    String toText(byte[] bytes);

    /**
     * 构建写标签命令
     * @param password 标签的密码
     * @param memoryBank 标签的内存区域
     * @param startAddr 开始地址
     * @param count 标签的字长
     * @param tagType 标签的EPC值
     * @param epcBank 标签的EPC内存区域
     * @param epcStartAddr 标签的EPC字地址（开始地址）
     * @param epcCount 标签的EPC字长（标签的长度）
     * @return 写标签命令
     */
    byte[] buildWriteCommand(String password, int memoryBank, int startAddr, int count, String tagType, int epcBank, int epcStartAddr, int epcCount);

    /**
     * 获取读取EPC命令
     * @return 读取EPC命令
     */
    byte[] getReadCommand();
    /**
     * 获取重置命令
     * @return 重置命令
     */
    byte[] getResetCommand();
    /**
     * 获取清除命令
     * @return 清除命令
     */
    byte[] getClearCommand();

    /**
     * 获取查询EPC命令
     * @return 查询EPC命令
     */
    byte[] getInventoryCommand();
    /**
     * 获取停止EPC命令
     * @return 停止EPC命令
     */
    byte[] getStopCommand();
    /**
     * 获取电源命令
     * @return 电源命令
     */
    byte[] getPowerCommand();
    /**
     * 获取选择模式命令
     * @return 选择模式命令
     */
    byte[] getSelectCommand();
    /**
     * 解析标签数据
     * @param raw 标签数据
     * @return 解析后的标签数据
     */
    // 将原始数据解析为标签列表
    List<TagData> parseTags(byte[] raw);
    /**
     * Single-record counterpart to parseTags, which returns a list for raw data holding several
     * tags.
     */
    TagData parseSingleTag(byte[] raw);
}
