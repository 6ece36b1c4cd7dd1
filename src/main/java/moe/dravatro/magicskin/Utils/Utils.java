/*
 * Masks and unmasks byte arrays by XOR-ing every byte with one fixed constant, so swapBytes and
 * restoreBytes do the same operation and each undoes the other.
 */
package moe.dravatro.magicskin.Utils;

public class Utils {
    /**
     * 交换字节数组中的每个字节与magic number(0xAA)异或
     * 对相同输入异或两次对应数据，实现字节翻转
     */
    public static byte[] swapBytes(byte[] data) {
        // Null or empty input is returned as the same reference, not as a new array.
        if (data == null || data.length == 0) {
            return data;
        }

        byte[] result = new byte[data.length];
        // Each output byte depends only on the input byte at the same index; for example 0x0F
        // becomes 0xA5, and XOR-ing 0xA5 again gives back 0x0F.
        for (int i = 0; i < data.length; i++) {
            // 使用0xAA作为magic number进行异或操作
            result[i] = (byte) (data[i] ^ 0xAA);
        }

        return result;
    }

    /**
     * 恢复字节数组中的每个字节
     * 对相同输入异或两次对应数据，实现字节翻转
     */
    public static byte[] restoreBytes(byte[] protectedData) {
        if (protectedData == null || protectedData.length == 0) {
            return protectedData;
        }

        byte[] result = new byte[protectedData.length];
        for (int i = 0; i < protectedData.length; i++) {
            // 使用0xAA作为magic number进行异或操作
            result[i] = (byte) (protectedData[i] ^ 0xAA);
        }

        return result;
    }
}
