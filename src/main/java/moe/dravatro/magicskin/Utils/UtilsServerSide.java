package moe.dravatro.magicskin.Utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.SERVER)
public class UtilsServerSide {

    // XORs every byte with 0xAA; applying it twice restores the input
    public static byte[] swapBytes(byte[] data){
        // Null and empty input come back as the same reference; any other input gets a fresh
        // array.
        if (data == null || data.length == 0) return data;
        // Writes to a new array so the caller's bytes stay unchanged; for example, 0x0F becomes
        // 0xA5.
        byte[] result = new byte[data.length];
        for (int i=0;i<data.length;i++){
            result[i] = (byte) (data[i] ^ 0xAA);
        }
        return result;
    }

    // Reverses swapBytes with the same XOR
    public static byte[] restoreBytes(byte[] protectedData){
        if (protectedData == null || protectedData.length == 0) return protectedData;
        byte[] result = new byte[protectedData.length];
        for (int i=0;i<protectedData.length;i++){
            result[i] = (byte) (protectedData[i] ^ 0xAA);
        }
        return result;
    }
}
